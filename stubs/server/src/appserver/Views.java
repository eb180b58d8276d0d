// Stands in for the app's own server, which can't be had here: how the replacement's state is
// shown as JSON, with the keys of the app's models (their Gson field names).
package appserver;

import appserver.Store.*;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.stream.Collectors;

import static appserver.Req.o;

/** JSON for each kind of entity, computed from the state for the request's member. */
class Views {
  static final DateTimeFormatter DATE =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

  static String date(long t) {
    return DATE.format(Instant.ofEpochMilli(t));
  }

  static String image(Req r, String name) {
    return r.base + "/img/" + name;
  }

  static String image(Req r, Member m) {
    return image(r, m.image != null ? m.image : "member" + m.id);
  }

  static String image(Req r, Post p) {
    if (p.list != 0) return listImage(r, r.store.lists.get(p.list));
    return image(r, p.image != null ? p.image : "post" + p.id);
  }

  /** Newest first; of two made in the same millisecond, the later-made one (the higher id). */
  static final Comparator<Post> NEWEST = Comparator.comparingLong((Post p) -> -p.time).thenComparingInt(p -> -p.id);

  /** The newest dish post first. */
  static List<Post> postsWhere(Req r, java.util.function.Predicate<Post> test) {
    return r.store.posts.values().stream().filter(p -> p.list == 0 && test.test(p))
        .sorted(NEWEST).collect(Collectors.toList());
  }

  // ---- members

  /** What a post, comment or mention shows of its member. */
  static JsonObject memberShort(Req r, Member m) {
    String url = image(r, m);
    return o("id", m.id, "username", m.username, "first_name", m.first_name, "last_name", m.last_name,
        "image_url", url, "thumbnail_url", url, "is_suggested", m.is_suggested);
  }

  static JsonObject member(Req r, Member m) {
    Store s = r.store;
    JsonObject j = memberShort(r, m);
    List<Post> posts = postsWhere(r, p -> p.member == m.id);
    List<RList> lists = s.lists.values().stream().filter(l -> l.member == m.id).collect(Collectors.toList());
    j = merge(j, o("bio", m.bio, "is_admin", m.is_admin, "referral_code", m.referral_code,
        "facebook_id", m.facebook_id, "points", s.points(m.id),
        "num_followers", s.followers(m.id).size(), "num_followees", s.followees(m.id).size(),
        "num_posts", posts.size(), "num_wants", postsWhere(r, p -> p.wants.contains(m.id)).size(),
        "num_restaurants", posts.stream().map(p -> p.restaurant).distinct().count(),
        "num_lists", lists.size(), "num_published_lists", lists.stream().filter(l -> l.status == 10).count()));
    if (r.me != null && r.me.id == m.id) {
      j = merge(j, o("email", m.email, "phone", m.phone, "phone_cc", m.phone_cc, "cc", m.cc,
          "resy_token", m.resy_token, "location_service", m.place_id != null));
      for (String n : List.of("follower", "nearby", "like", "want", "comment", "mention", "status"))
        j.addProperty("enable_" + n + "_notif", m.notifs.getOrDefault("enable_" + n + "_notif", 15));
    }
    if (r.me != null) j.addProperty("already_followed", r.store.followees(r.me.id).contains(m.id));
    return j;
  }

  static JsonObject merge(JsonObject a, JsonObject b) {
    b.entrySet().forEach(e -> a.add(e.getKey(), e.getValue()));
    return a;
  }

  // ---- cities, neighbourhoods, cuisines

  static JsonObject city(Req r, City c) {
    if (c == null) return null;
    City p = r.store.cities.get(c.parent);
    return o("id", c.id, "name", c.name, "tier", c.tier, "lat", c.lat, "lng", c.lng, "cc", c.cc,
        "country", c.country, "place_id", c.place_id,
        "parent", p == null ? null : o("id", p.id, "name", p.name, "tier", p.tier, "lat", p.lat, "lng", p.lng));
  }

  static JsonObject named(int id, String name) {
    return o("id", id, "name", name);
  }

  // ---- restaurants and dishes

  static String restaurantImage(Req r, Restaurant x) {
    List<Post> posts = postsWhere(r, p -> p.restaurant == x.id);
    return posts.isEmpty() ? image(r, "restaurant" + x.id) : image(r, posts.get(0));
  }

  static int score(Req r, Restaurant x) {
    return postsWhere(r, p -> p.restaurant == x.id).stream().mapToInt(p -> p.rating).sum();
  }

  static boolean reservable(Restaurant x) {
    return x.resy_id != 0 || x.opentable_id != 0 || x.sevenrooms_id != null;
  }

  static JsonObject restaurant(Req r, Restaurant x) {
    Store s = r.store;
    List<Post> posts = postsWhere(r, p -> p.restaurant == x.id);
    Neighborhood n = s.neighborhoods.get(x.neighborhood);
    String lead = restaurantImage(r, x);
    int me = r.meId();
    JsonObject j = o("id", x.id, "name", x.name, "short_name", x.name, "address", x.address,
        "lat", "" + x.lat, "lng", "" + x.lng, "city", city(r, s.cities.get(x.city)),
        "neighborhood_id", x.neighborhood, "neighborhood_name", n == null ? null : n.name,
        "neighborhoods", n == null ? List.of() : List.of(named(n.id, n.name)),
        "cuisines", Arrays.stream(x.cuisines).mapToObj(s.cuisines::get).map(c -> named(c.id, c.name))
            .collect(Collectors.toList()),
        "price", x.price, "num_posts", posts.size(), "num_wants", x.wants.size(), "score", score(r, x),
        "num_dishes", s.dishes.values().stream().filter(d -> d.restaurant == x.id).count(),
        "num_lists", s.lists.values().stream().filter(l -> l.restaurants.contains(x.id)).count(),
        "lead_image_url", lead, "lead_thumbnail_url", lead, "lead_image_750_url", lead,
        "lead_image_1080_url", lead, "image_url", lead, "thumbnail_url", lead,
        "top_thumbnails", posts.stream().limit(3).map(p -> image(r, p)).collect(Collectors.toList()),
        "foursquare_id", x.foursquare_id, "resy_id", x.resy_id, "opentable_id", x.opentable_id,
        "sevenrooms_id", x.sevenrooms_id, "verified", x.verified, "enable_menus", x.enable_menus,
        "home_made", x.owner_id != 0, "num_wanted_posts", posts.stream().filter(p -> p.wants.contains(me)).count());
    if (r.me != null) j.addProperty("already_wanted", x.wants.containsKey(me));
    if (r.asks("details")) {
      j = merge(j, o("phone", x.phone, "url", x.url, "hours", r.store.hoursOf(x),
          "hours_last_synced", x.hours == null ? null : date(r.store.seededAt),
          "tags", Arrays.stream(x.tags).map(t -> o("tag", t)).collect(Collectors.toList())));
    }
    if (r.asks("personalization")) {
      Set<Integer> followees = r.me == null ? Set.of() : s.followees(me);
      List<Post> byFollowees = posts.stream().filter(p -> followees.contains(p.member)).collect(Collectors.toList());
      long mine = posts.stream().filter(p -> p.member == me).count();
      long wanted = posts.stream().filter(p -> p.wants.contains(me)).count() + (x.wants.containsKey(me) ? 1 : 0);
      j.add("personalization", o("num_posted_followees", byFollowees.stream().map(p -> p.member).distinct().count(),
          "num_posts", mine, "num_wants", wanted,
          "last_posted_followee", byFollowees.isEmpty() ? null : memberShort(r, s.members.get(byFollowees.get(0).member))));
      j = merge(j, o("user_num_posts", mine, "user_num_wants", wanted));
    }
    return j;
  }

  static JsonObject dish(Req r, Dish d) {
    List<Post> posts = postsWhere(r, p -> p.dish == d.id);
    String lead = posts.isEmpty() ? image(r, "dish" + d.id) : image(r, posts.get(0));
    double rating = posts.stream().mapToInt(p -> p.rating).average().orElse(0);
    JsonObject j = o("id", d.id, "name", d.name, "price", d.price, "description", d.description,
        "num_posts", posts.size(), "rating", String.format(Locale.ROOT, "%.1f", rating),
        "score", posts.stream().mapToInt(p -> p.rating).sum(), "lead_image_url", lead,
        "lead_thumbnail_url", lead, "lead_image_750_url", lead, "lead_image_1080_url", lead);
    if (r.me != null) j.addProperty("already_wanted", d.wants.contains(r.me.id));
    return j;
  }

  // ---- posts, comments, lists

  static JsonObject post(Req r, Post p) {
    Store s = r.store;
    Restaurant x = s.restaurants.get(p.restaurant);
    Dish d = s.dishes.get(p.dish);
    RList l = s.lists.get(p.list);
    String url = image(r, p);
    List<Comment> comments = s.commentsOf(p.id);
    int me = r.meId();
    JsonObject j = o("id", p.id, "type", l == null ? 0 : 2, "name", d == null ? null : d.name,
        "rating", p.rating, "text", p.text, "create_date", date(p.time), "width", p.width, "height", p.height,
        "image_url", url, "image_750_url", url, "image_1080_url", url, "thumbnail_url", url,
        "num_likes", p.likes.size(), "num_wants", p.wants.size(), "num_comments", comments.size(),
        "member", memberShort(r, s.members.get(p.member)),
        "restaurant", x == null ? null : o("id", x.id, "name", x.name, "city", city(r, s.cities.get(x.city)),
            "lat", "" + x.lat, "lng", "" + x.lng),
        "dish", d == null ? null : o("id", d.id, "name", d.name), "list", l == null ? null : list(r, l, false));
    if (r.me != null)
      j = merge(j, o("already_liked", p.likes.contains(me), "already_wanted", p.wants.contains(me),
          "already_commented", comments.stream().anyMatch(c -> c.member == me),
          "already_followed", l != null ? l.followers.contains(me) : s.followees(me).contains(p.member)));
    if (r.asks("comments"))
      j.add("comments", Req.arr(comments.stream().map(c -> comment(r, c)).collect(Collectors.toList())));
    return j;
  }

  static JsonObject comment(Req r, Comment c) {
    JsonObject j = o("id", c.id, "post_id", c.post, "text", c.text, "create_date", date(c.time),
        "member", memberShort(r, r.store.members.get(c.member)));
    if (r.asks("mentions"))
      j.add("mentions", Req.arr(r.store.mentioned(c.text).stream().map(m -> o("id", m.id, "username", m.username))
          .collect(Collectors.toList())));
    if (r.asks("hashtags"))
      j.add("hashtags", Req.arr(Store.words(c.text, '#').stream().map(t -> o("tag", t)).collect(Collectors.toList())));
    return j;
  }

  static String listImage(Req r, RList l) {
    return l.restaurants.isEmpty() ? image(r, "list" + l.id)
        : restaurantImage(r, r.store.restaurants.get(l.restaurants.get(0)));
  }

  /** A list; "full" adds its restaurants and the post its likes and comments hang on. */
  static JsonObject list(Req r, RList l, boolean full) {
    Member m = r.store.members.get(l.member);
    JsonObject j = o("id", l.id, "name", l.name, "status", l.status, "create_date", date(l.time),
        "member", o("id", m.id, "username", m.username, "image_url", image(r, m)),
        "city", city(r, r.store.cities.get(l.city)), "num_restaurants", l.restaurants.size(),
        "num_followers", l.followers.size(), "thumbnail_url", listImage(r, l));
    if (r.me != null) j.addProperty("already_followed_list", l.followers.contains(r.me.id));
    if (full) {
      j.add("restaurants", Req.arr(l.restaurants.stream().map(id -> restaurant(r, r.store.restaurants.get(id)))
          .collect(Collectors.toList())));
      JsonObject post = o("id", l.post);
      if (r.me != null) post.addProperty("already_liked", r.store.posts.get(l.post).likes.contains(r.me.id));
      j.add("posts", Req.arr(List.of(post)));
    }
    return j;
  }

  // ---- activities and leaderboards

  /** A leaderboard, with a member's rank (0 for none) and points on it. */
  static JsonObject leaderboard(Req r, int id, int member) {
    Integer points = r.store.standings(id).get(member);
    return o("id", id, "date", Store.weekEnd(id / 10000).toLocalDate().toString(),
        "city", city(r, r.store.cities.get(id % 10000)), "rank", r.store.rank(id, member),
        "points", points == null ? 0 : points);
  }

  static JsonObject activity(Req r, Activity a) {
    Store s = r.store;
    Post p = s.posts.get(a.post);
    RList l = s.lists.get(a.list);
    JsonObject lb = null;
    if (a.leaderboard != 0)
      lb = o("id", a.leaderboard, "rank", a.rank, "date", Store.weekEnd(a.leaderboard / 10000).toLocalDate().toString(),
          "city", city(r, s.cities.get(a.leaderboard % 10000)));
    return o("id", a.id, "type", a.type, "create_date", date(a.time), "points", a.points,
        "requestor", member(r, s.members.get(a.requestor)), "member", memberShort(r, s.members.get(a.member)),
        "post", p == null ? null : post(r, p), "list", l == null ? null : list(r, l, false), "leaderboard", lb);
  }
}
