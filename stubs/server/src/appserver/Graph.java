// Stands in for Facebook Graph (https://graph.facebook.com, called by the Facebook SDK): /me,
// /me/friends and the photo post of a share for the seeded user whose token a call carries, the
// profile pictures, and harmless answers to the SDK's own calls (app settings, gatekeepers, events).
package appserver;

import appserver.Store.FacebookUser;
import com.google.gson.JsonObject;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static appserver.Req.o;

/** Paths may carry the SDK's version prefix and a doubled slash (/v3.2//me); the token comes as access_token. */
class Graph {
  static final Pattern PATH = Pattern.compile("(?:/v\\d+(?:\\.\\d+)?)?(/.*)");
  static final Pattern PICTURE = Pattern.compile("/([^/]+)/picture");

  final AppServer app;
  /** Facebook user id to the photo URLs shared, in order. */
  final Map<String, List<String>> photos = new HashMap<>();

  Graph(AppServer app) {
    this.app = app;
  }

  AppServer.Answer answer(String target, Map<String, String> p) {
    Matcher m = PATH.matcher(target.replaceAll("/+", "/"));
    String path = m.matches() ? m.group(1) : target;
    Matcher picture = PICTURE.matcher(path);
    if (picture.matches()) return new AppServer.Answer("image/png", AppServer.placeholder("fb" + picture.group(1)));
    if (!path.equals("/me") && !path.startsWith("/me/"))
      return new AppServer.Answer(200, o("data", List.of(), "success", true));
    FacebookUser u = user(p.get("access_token"));
    if (u == null)
      return new AppServer.Answer(400, o("error", o("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190)));
    switch (path) {
      case "/me":
        return new AppServer.Answer(200, me(u, p.getOrDefault("fields", "id,name")));
      case "/me/friends": {
        List<String> ids = Arrays.asList(u.friends);
        List<JsonObject> friends = app.facebookUsers().stream().filter(f -> ids.contains(f.id))
            .map(f -> o("id", f.id, "name", f.first_name + " " + f.last_name)).collect(Collectors.toList());
        return new AppServer.Answer(200, o("data", friends, "summary", o("total_count", friends.size())));
      }
      case "/me/photos": {
        List<String> mine = photos.computeIfAbsent(u.id, k -> new ArrayList<>());
        mine.add(p.get("url"));
        String id = u.id.replaceAll("\\D", "") + mine.size();
        return new AppServer.Answer(200, o("id", id, "post_id", u.id + "_" + id));
      }
      default:
        return new AppServer.Answer(404, o("error", o("message", "Unknown path " + path, "type", "GraphMethodException", "code", 100)));
    }
  }

  /** The seeded user whose token this is, or null. */
  FacebookUser user(String token) {
    return app.facebookUsers().stream().filter(u -> u.token.equals(token)).findFirst().orElse(null);
  }

  /** The fields asked for ("id, name, email, ..."); those the seed doesn't hold are left out. */
  static JsonObject me(FacebookUser u, String fields) {
    JsonObject all = o("id", u.id, "name", u.first_name + " " + u.last_name, "email", u.email,
        "first_name", u.first_name, "last_name", u.last_name, "picture",
        o("data", o("url", "https://graph.facebook.com/" + u.id + "/picture?type=normal", "is_silhouette", false)));
    JsonObject out = new JsonObject();
    for (String f : fields.split(",")) {
      String name = f.trim().split("\\.")[0];
      if (all.has(name)) out.add(name, all.get(name));
    }
    return out;
  }
}
