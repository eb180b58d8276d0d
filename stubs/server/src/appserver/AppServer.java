// Stands in for the app's own server (R.string.wnd_server), which can't be had here: a small
// working replacement, with its state in memory, seeded from seed.json.
package appserver;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The app server's replacement. Every call is wnd_server + endpoint name, with the API-TOKEN
 * header; params come in the query (GET), a form body (POST) or a multipart body. Answers are 200
 * with a JSON object, or a non-200 with {"error": "..."}. Images are served at /img/NAME.
 */
public class AppServer {
  /** The app's R.string.wnd_api_token. */
  public static final String API_TOKEN = "local-api-token";
  static final Pattern SESSION = Pattern.compile("sessionid=([^;\\s]+)");
  static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

  final Store store;
  final ServerSocket socket;
  final ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "appserver");
    t.setDaemon(true);
    return t;
  });
  final Map<String, Function<Req, JsonObject>> endpoints = new HashMap<>();

  AppServer(Store store, ServerSocket socket) {
    this.store = store;
    this.socket = socket;
    Accounts.add(endpoints);
    Posts.add(endpoints);
    Places.add(endpoints);
  }

  /** Starts a server on localhost:port with state seeded fresh from the data file. */
  public static AppServer start(int port) throws IOException {
    AppServer server = new AppServer(Store.load(), new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
    server.pool.execute(server::accept);
    return server;
  }

  public void stop() {
    try {
      socket.close();
    } catch (IOException e) {
      // already closed
    }
    pool.shutdownNow();
    try {
      // A thread blocked in accept() finishes closing the socket; the port is free once it ends.
      pool.awaitTermination(2, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** Runs on wnd_server's port (8780), or on args[0], until killed. */
  public static void main(String[] args) throws Exception {
    AppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8780);
    Hosts.start(server);
    System.out.println("appserver: listening on http://localhost:" + server.port() + "/");
    new CountDownLatch(1).await();
  }

  // ---- what a run or the hosts' replacement can read

  public int port() {
    return socket.getLocalPort();
  }

  /** The verification code last issued for a phone number (as the app sent it), or null. */
  public String phoneCode(String phone) {
    synchronized (store) {
      return store.phoneCodes.get(phone);
    }
  }

  public List<Store.City> cities() {
    return new ArrayList<>(store.cities.values());
  }

  public List<Store.Restaurant> restaurants() {
    return new ArrayList<>(store.restaurants.values());
  }

  /** Opening hours by day, "1" (Sunday) to "7", each a list of [open, close] in HHMM. */
  public Map<String, int[][]> openingHours(Store.Restaurant r) {
    return store.hoursOf(r);
  }

  public List<Store.Member> members() {
    synchronized (store) {
      return new ArrayList<>(store.members.values());
    }
  }

  /** The sign-in service's accounts: id, token, names, e-mail and friends' ids. */
  public List<Store.FacebookUser> facebookUsers() {
    return store.facebookUsers;
  }

  // ---- HTTP
  // A plain HTTP/1.1 loop on a socket, one request per connection. (The JDK's HttpServer writes
  // "Set-cookie", and the JDK's HttpURLConnection, which the app runs on here, finds only a header
  // named exactly "Set-Cookie".)

  void accept() {
    while (!socket.isClosed()) {
      try {
        Socket c = socket.accept();
        pool.execute(() -> serve(c));
      } catch (IOException e) {
        // closed by stop()
      }
    }
  }

  void serve(Socket c) {
    try (c) {
      InputStream in = new BufferedInputStream(c.getInputStream());
      String line = readLine(in);
      if (line.indexOf(' ') < 0) return;
      String target = line.substring(line.indexOf(' ') + 1, Math.max(line.indexOf(' '), line.lastIndexOf(" HTTP/")));
      Map<String, String> headers = new HashMap<>();
      for (String h = readLine(in); !h.isEmpty(); h = readLine(in))
        if (h.indexOf(':') > 0) headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
      byte[] body;
      if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
          all.write(in.readNBytes(n));
        body = all.toByteArray();
      } else body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
      Answer a = handle(target, headers, body);
      String head = "HTTP/1.1 " + a.code + (a.code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + a.type
          + "\r\nContent-Length: " + a.body.length + "\r\nConnection: close\r\n"
          + (a.session == null ? "" : "Set-Cookie: sessionid=" + a.session + "; Path=/\r\n") + "\r\n";
      OutputStream out = c.getOutputStream();
      out.write(head.getBytes(StandardCharsets.UTF_8));
      out.write(a.body);
      out.flush();
    } catch (IOException | RuntimeException e) {
      // the client went away, or sent something that isn't HTTP
    }
  }

  static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
      if (b != '\r') line.write(b);
    return line.toString(StandardCharsets.UTF_8);
  }

  /** What a call answers: status, content type, body, and a session to set as the cookie. */
  static class Answer {
    int code = 200;
    String type = "application/json; charset=utf-8", session;
    byte[] body;

    Answer(int code, JsonObject json) {
      this.code = code;
      body = json.toString().getBytes(StandardCharsets.UTF_8);
    }

    Answer(String type, byte[] body) {
      this.type = type;
      this.body = body;
    }
  }

  Answer handle(String target, Map<String, String> headers, byte[] body) {
    try {
      String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
      if (path.startsWith("/img/")) {
        byte[] img;
        synchronized (store) {
          img = store.images.computeIfAbsent(path.substring(5), AppServer::placeholder);
        }
        return new Answer(img.length > 0 && img[0] == (byte) 0x89 ? "image/png" : "image/jpeg", img);
      }
      Function<Req, JsonObject> endpoint = endpoints.get(path.substring(1));
      if (endpoint == null) throw Req.fail(404, "No such endpoint: " + path);
      if (!API_TOKEN.equals(headers.get("api-token"))) throw Req.fail(403, "Invalid API token");
      Map<String, String> params = new HashMap<>();
      Map<String, byte[]> files = new HashMap<>();
      form(target.contains("?") ? target.substring(target.indexOf('?') + 1) : null, true, params);
      String contentType = headers.getOrDefault("content-type", "");
      if (contentType.startsWith("multipart/form-data"))
        multipart(body, contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), params, files);
      else form(new String(body, StandardCharsets.UTF_8), false, params);
      Matcher m = SESSION.matcher(headers.getOrDefault("cookie", ""));
      synchronized (store) {
        Req r = new Req(store, params, files, m.find() ? m.group(1) : null, "http://" + headers.get("host"));
        Answer a = new Answer(200, endpoint.apply(r));
        a.session = r.newSession;
        return a;
      }
    } catch (Req.Fail f) {
      return new Answer(f.code, Req.o("error", f.getMessage()));
    } catch (RuntimeException e) {
      e.printStackTrace();
      return new Answer(500, Req.o("error", String.valueOf(e)));
    }
  }

  /**
   * a=b&c=d pairs. The app doesn't URL-encode, but a query may carry %23 for # and + for spaces
   * (as the hashtag and search screens send them), so the query is decoded; a form body keeps its
   * + signs. A value that isn't valid %-encoding is taken as sent.
   */
  static void form(String text, boolean query, Map<String, String> params) {
    if (text == null || text.isEmpty()) return;
    for (String pair : text.split("&")) {
      int eq = pair.indexOf('=');
      if (eq <= 0) continue;
      String v = pair.substring(eq + 1);
      try {
        v = URLDecoder.decode(query ? v : v.replace("+", "%2B"), StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
        // kept as sent
      }
      params.put(pair.substring(0, eq), v);
    }
  }

  /** multipart/form-data: parts with a filename are files, the others form fields. */
  static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
    String all = new String(body, StandardCharsets.ISO_8859_1);
    for (String part : all.split(Pattern.quote("--" + boundary))) {
      String sep = part.contains("\r\n\r\n") ? "\r\n\r\n" : "\n\n";
      int head = part.indexOf(sep);
      if (head < 0) continue;
      String headers = part.substring(0, head), content = part.substring(head + sep.length());
      content = content.replaceFirst("\r?\n$", "");
      Matcher name = PART_NAME.matcher(headers);
      if (!name.find()) continue;
      byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
      if (headers.contains("filename=")) files.put(name.group(1), bytes);
      else params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
    }
  }

  /** A 240x240 PNG: a plate on a background whose colour comes from the image's name. */
  static byte[] placeholder(String name) {
    int size = 240, h = name.hashCode();
    int[] bg = {90 + (h & 0x7f), 90 + (h >> 8 & 0x7f), 90 + (h >> 16 & 0x7f)};
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    for (int y = 0; y < size; y++) {
      raw.write(0);
      for (int x = 0; x < size; x++) {
        double d = Math.hypot(x - size / 2.0, y - size / 2.0);
        for (int c : bg) raw.write(d < 80 ? 245 : d < 90 ? c / 2 : c);
      }
    }
    try {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
      chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
      ByteArrayOutputStream z = new ByteArrayOutputStream();
      try (DeflaterOutputStream out = new DeflaterOutputStream(z)) {
        raw.writeTo(out);
      }
      chunk(png, "IDAT", z.toByteArray());
      chunk(png, "IEND", new byte[0]);
      return png.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
    byte[] t = type.getBytes(StandardCharsets.US_ASCII);
    CRC32 crc = new CRC32();
    crc.update(t);
    crc.update(data);
    png.write(ByteBuffer.allocate(4).putInt(data.length).array());
    png.write(t);
    png.write(data);
    png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
  }
}
