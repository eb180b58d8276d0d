// Stands in for the app's own server, which can't be had here: one request to the replacement.
package appserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.*;
import java.util.stream.Collectors;

/** One call: its params, uploaded files, session member and the extras it asks to include. */
public class Req {
  /** A failure answered as a non-200 with {"error": message}. */
  public static class Fail extends RuntimeException {
    final int code;

    Fail(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  final Store store;
  final Map<String, String> params;
  final Map<String, byte[]> files;
  /** The session's member, or null. */
  Store.Member me;
  /** The session id the call came with, or null. */
  final String session;
  /** "http://host:port", for the image URLs. */
  final String base;
  final Set<String> includes;
  /** Set by an endpoint that starts a session; the server answers it with Set-Cookie. */
  String newSession;

  Req(Store store, Map<String, String> params, Map<String, byte[]> files, String session, String base) {
    this.store = store;
    this.params = params;
    this.files = files;
    this.session = session;
    Integer member = session == null ? null : store.sessions.get(session);
    me = member == null ? null : store.members.get(member);
    this.base = base;
    includes = new HashSet<>(Arrays.asList(str("includes", "").split(",")));
  }

  /** Starts a session for the member; the answer carries its cookie. */
  void login(Store.Member m) {
    me = m;
    newSession = store.newSession(m);
  }

  static Fail fail(int code, String message) {
    return new Fail(code, message);
  }

  boolean has(String name) {
    return params.containsKey(name);
  }

  boolean asks(String include) {
    return includes.contains(include);
  }

  /** The app sends a missing value as "null" or "": both count as absent. */
  String str(String name, String otherwise) {
    String v = params.get(name);
    return v == null || v.isEmpty() || v.equals("null") ? otherwise : v;
  }

  String str(String name) {
    String v = str(name, null);
    if (v == null) throw fail(400, name + " is required");
    return v;
  }

  int num(String name, int otherwise) {
    String v = str(name, null);
    if (v == null) return otherwise;
    if (v.equals("me")) return me().id;
    if (v.equals("true")) return 1;
    if (v.equals("false")) return 0;
    try {
      return (int) Double.parseDouble(v);
    } catch (NumberFormatException e) {
      throw fail(400, name + " must be a number");
    }
  }

  int num(String name) {
    str(name);
    return num(name, 0);
  }

  double dbl(String name, double otherwise) {
    String v = str(name, null);
    try {
      return v == null ? otherwise : Double.parseDouble(v);
    } catch (NumberFormatException e) {
      throw fail(400, name + " must be a number");
    }
  }

  boolean bool(String name) {
    String v = str(name, "false");
    return v.equals("true") || v.equals("1");
  }

  /** A comma-separated list of ids ("3", "3," and "3,4" all work); empty when absent. */
  List<Integer> ids(String name) {
    List<Integer> out = new ArrayList<>();
    for (String v : str(name, "").split(","))
      if (!v.trim().isEmpty()) out.add(v.trim().equals("me") ? me().id : (int) Double.parseDouble(v.trim()));
    return out;
  }

  /** The session's member; a call that needs one fails without it. */
  Store.Member me() {
    if (me == null) throw fail(401, "Please log in first");
    return me;
  }

  int meId() {
    return me == null ? 0 : me.id;
  }

  /** The page that offset and limit ask for. */
  <T> List<T> page(List<T> all) {
    int offset = Math.max(0, num("offset", 0)), limit = num("limit", 25);
    return all.stream().skip(offset).limit(Math.max(0, limit)).collect(Collectors.toList());
  }

  /** Builds a JSON object from name, value pairs; a null value is left out. */
  static JsonObject o(Object... pairs) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < pairs.length; i += 2) {
      String k = (String) pairs[i];
      Object v = pairs[i + 1];
      if (v instanceof JsonElement) o.add(k, (JsonElement) v);
      else if (v instanceof Number) o.addProperty(k, (Number) v);
      else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
      else if (v instanceof Collection) o.add(k, arr((Collection<?>) v));
      else if (v instanceof Map) o.add(k, new Gson().toJsonTree(v));
      else if (v != null) o.addProperty(k, v.toString());
    }
    return o;
  }

  static JsonArray arr(Collection<?> items) {
    JsonArray a = new JsonArray();
    for (Object v : items) {
      if (v instanceof JsonElement) a.add((JsonElement) v);
      else if (v instanceof Number) a.add((Number) v);
      else a.add(String.valueOf(v));
    }
    return a;
  }
}
