// Stands in for the hosts the code names besides its own server: ip-api.com and Google Places
// here, Resy (Resy.java) and Facebook Graph (Graph.java), on this machine's ports 80 and 443.
package appserver;

import appserver.Store.City;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.*;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static appserver.Req.fail;
import static appserver.Req.o;

/**
 * The replacement for the named hosts, answering from the app server's state. The hosts file
 * stubs/server/hosts (-Djdk.net.hosts.file) points the names at the loopback address; https uses a
 * self-signed certificate for them, made with keytool under target/hosts/ when none is there, and
 * trusted by the client through -Djavax.net.ssl.trustStore=target/hosts/trust.p12.
 */
public class Hosts {
  static final Path DIR = Paths.get("target", "hosts");
  static final String PASSWORD = "changeit";
  static final List<String> NAMES =
      List.of("localhost", "ip-api.com", "maps.googleapis.com", "platform.resy.com", "graph.facebook.com");

  final AppServer app;
  final Resy resy;
  final Graph graph;
  final List<AppServer> servers = new ArrayList<>();

  Hosts(AppServer app) {
    this.app = app;
    resy = new Resy(app);
    graph = new Graph(app);
  }

  /** Serves the hosts on the loopback address, port 80 (http) and 443 (https), until stop(). */
  public static Hosts start(AppServer app) throws IOException, GeneralSecurityException {
    Hosts hosts = new Hosts(app);
    InetAddress loopback = InetAddress.getLoopbackAddress();
    hosts.listen(new ServerSocket(80, 50, loopback));
    hosts.listen(sslContext().getServerSocketFactory().createServerSocket(443, 50, loopback));
    return hosts;
  }

  public void stop() {
    servers.forEach(AppServer::stop);
  }

  /** The photo URLs shared to Facebook by a user, in order. */
  public List<String> photos(String facebookId) {
    synchronized (this) {
      return new ArrayList<>(graph.photos.getOrDefault(facebookId, List.of()));
    }
  }

  /** The app server's HTTP loop on another socket, with the hosts' answers. */
  void listen(ServerSocket socket) {
    AppServer server = new AppServer(app.store, socket) {
      @Override
      Answer handle(String target, Map<String, String> headers, byte[] body) {
        return Hosts.this.handle(target, headers, body);
      }
    };
    server.pool.execute(server::accept);
    servers.add(server);
  }

  /** The Facebook SDK gzips its form bodies and URL-encodes them; the app's own calls don't. */
  synchronized AppServer.Answer handle(String target, Map<String, String> headers, byte[] body) {
    if (body.length > 0 && "gzip".equals(headers.get("content-encoding")))
      try {
        body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    String host = headers.getOrDefault("host", "").replaceFirst(":\\d+$", "");
    String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
    Map<String, String> params = new HashMap<>();
    AppServer.form(target.contains("?") ? target.substring(target.indexOf('?') + 1) : null, true, params);
    String contentType = headers.getOrDefault("content-type", "");
    boolean encoded = host.equals("graph.facebook.com");
    if (contentType.startsWith("multipart/form-data"))
      AppServer.multipart(body, contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), params, new HashMap<>());
    else AppServer.form(new String(body, StandardCharsets.UTF_8), encoded, params);
    try {
      switch (host) {
        case "ip-api.com":
          return new AppServer.Answer(200, ipApi());
        case "maps.googleapis.com":
          return new AppServer.Answer(200, places(path, params));
        case "platform.resy.com":
          return new AppServer.Answer(200, resy.answer(path, params));
        case "graph.facebook.com":
          return graph.answer(path, params);
        default:
          throw fail(404, "No such host: " + host);
      }
    } catch (Req.Fail f) {
      return new AppServer.Answer(f.code, o("error", f.getMessage()));
    } catch (RuntimeException e) {
      e.printStackTrace();
      return new AppServer.Answer(500, o("error", String.valueOf(e)));
    }
  }

  /** This machine's place: the city named by -Dhosts.city, or the first seeded city. */
  JsonObject ipApi() {
    String name = System.getProperty("hosts.city");
    City c = app.cities().stream().filter(x -> name == null || x.name.equalsIgnoreCase(name)).findFirst()
        .orElseThrow(() -> fail(404, "No seeded city is named " + name));
    return o("status", "success", "lat", c.lat, "lon", c.lng);
  }

  /** Nearby search (the seeded city nearest to location, if within 50 km) and autocomplete (cities by name). */
  JsonObject places(String path, Map<String, String> p) {
    if (p.getOrDefault("key", "").isEmpty())
      return o("status", "REQUEST_DENIED", "error_message", "A key is required", "results", List.of(), "predictions", List.of());
    if (path.equals("/maps/api/place/nearbysearch/json")) {
      String[] at = p.getOrDefault("location", "").split(",");
      if (at.length != 2) throw fail(400, "location must be lat,lng");
      double lat = Double.parseDouble(at[0].trim()), lng = Double.parseDouble(at[1].trim());
      City c = app.cities().stream().min(Comparator.comparingDouble(x -> Store.km(lat, lng, x.lat, x.lng))).get();
      if (Store.km(lat, lng, c.lat, c.lng) > 50) return o("status", "ZERO_RESULTS", "results", List.of());
      return o("status", "OK", "results", List.of(o("place_id", c.place_id, "name", c.name)));
    }
    if (path.equals("/maps/api/place/autocomplete/json")) {
      String input = p.getOrDefault("input", "").trim().toLowerCase();
      List<JsonObject> found = app.cities().stream().filter(c -> c.name.toLowerCase().startsWith(input))
          .map(c -> o("description", c.name + ", " + c.country, "place_id", c.place_id)).collect(Collectors.toList());
      return o("status", found.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", found);
    }
    throw fail(404, "No such endpoint: " + path);
  }

  /** The server's key, made with its trust store when target/hosts has none. */
  static SSLContext sslContext() throws IOException, GeneralSecurityException {
    Path keys = DIR.resolve("server.p12"), trust = DIR.resolve("trust.p12"), cert = DIR.resolve("hosts.cer");
    if (!Files.exists(trust)) {
      Files.createDirectories(DIR);
      Files.deleteIfExists(keys);
      keytool("-genkeypair", "-alias", "hosts", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=hosts", "-ext", "SAN=dns:" + String.join(",dns:", NAMES), "-storetype", "PKCS12",
          "-keystore", keys.toString(), "-storepass", PASSWORD);
      keytool("-exportcert", "-alias", "hosts", "-keystore", keys.toString(), "-storepass", PASSWORD,
          "-file", cert.toString());
      keytool("-importcert", "-noprompt", "-alias", "hosts", "-file", cert.toString(), "-storetype", "PKCS12",
          "-keystore", trust.toString(), "-storepass", PASSWORD);
    }
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keys)) {
      store.load(in, PASSWORD.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, PASSWORD.toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, null);
    return context;
  }

  static void keytool(String... args) throws IOException {
    List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
    command.addAll(List.of(args));
    try {
      Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }
}
