// Stands in for the app's own server, which can't be had here: posts, comments, lists and
// leaderboards.
package appserver;

import appserver.Store.*;
import com.google.gson.JsonObject;

import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static appserver.Req.fail;
import static appserver.Req.o;

/** The endpoints of posts, comments, lists and leaderboards. */
class Posts {
  static void add(Map<String, Function<Req, JsonObject>> e) {
    e.put("list_posts", r -> {
      Store s = r.store;
      List<Predicate<Post>> tests = new ArrayList<>();
      if (r.has("feed_for")) {
        int id = r.num("feed_for");
        Set<Integer> followees = s.followees(id);
        tests.add(p -> p.member == id || followees.contains(p.member));
      }
      int city = r.num("city_id", 0), by = r.num("posted_by", 0), wanter = r.num("wanted_by", 0);
      int restaurant = r.num("restaurant_id", 0), dish = r.num("dish_id", 0);
      if (city != 0)
        tests.add(p -> p.list == 0 ? s.inCity(s.restaurants.get(p.restaurant), city) : s.inCity(s.lists.get(p.list).city, city));
      if (by != 0) tests.add(p -> p.member == by);
      if (wanter != 0) tests.add(p -> p.wants.contains(wanter));
      if (restaurant != 0) tests.add(p -> p.restaurant == restaurant);
      if (dish != 0) tests.add(p -> p.dish == dish);
      String search = r.str("search", "").trim().toLowerCase();
      if (search.startsWith("#")) {
        String tag = search.substring(1);
        tests.add(p -> Store.words(p.text, '#').contains(tag)
            || s.commentsOf(p.id).stream().anyMatch(c -> Store.words(c.text, '#').contains(tag)));
      } else if (!search.isEmpty()) {
        tests.add(p -> p.dish != 0 && s.dishes.get(p.dish).name.toLowerCase().contains(search));
      }
      List<String> types = Arrays.asList(r.str("types", "0,1,2").split(","));
      tests.add(p -> types.contains(p.list == 0 ? "0" : "2") && (p.list == 0 || s.lists.get(p.list).status == 10));
      return posts(r, s.posts.values().stream().filter(p -> tests.stream().allMatch(t -> t.test(p))));
    });
    e.put("list_nearby_posts", r -> {
      double lat = r.dbl("lat", 0), lng = r.dbl("lng", 0), radius = r.dbl("radius", 10);
      return posts(r, r.store.posts.values().stream().filter(p -> p.list == 0
          && Store.km(lat, lng, r.store.restaurants.get(p.restaurant).lat, r.store.restaurants.get(p.restaurant).lng) <= radius));
    });
    e.put("get_post", r -> Views.post(r, Accounts.post(r, r.num("id"))));
    e.put("create_post", r -> {
      Post p = r.store.newPost(r.me().id, restaurant(r, r.num("restaurant_id")), r.str("name"),
          r.num("rating"), r.str("text", ""));
      p.width = r.num("width", 1080);
      p.height = r.num("height", 1080);
      if (r.files.containsKey("original")) p.image = r.store.saveImage(r.files.get("original"));
      return Views.post(r, r.store.addPost(p, System.currentTimeMillis()));
    });
    e.put("update_post", r -> {
      Post p = own(r, Accounts.post(r, r.num("id")));
      Restaurant x = r.has("restaurant_id") ? restaurant(r, r.num("restaurant_id")) : r.store.restaurants.get(p.restaurant);
      p.restaurant = x.id;
      p.dish = r.store.dishNamed(x, r.str("name", r.store.dishes.get(p.dish).name)).id;
      p.rating = r.num("rating", p.rating);
      if (r.has("text")) p.text = r.str("text", "");
      return Views.post(r, p);
    });
    e.put("delete_post", r -> {
      Post p = own(r, Accounts.post(r, r.num("id")));
      if (p.list != 0) r.store.deleteList(r.store.lists.get(p.list));
      else r.store.deletePost(p);
      return o("deleted", p.id);
    });
    e.put("like_post", r -> {
      Post p = Accounts.post(r, r.num("id"));
      r.store.like(r.me().id, p, System.currentTimeMillis());
      return o("num_likes", p.likes.size(), "already_liked", true);
    });
    e.put("unlike_post", r -> {
      Post p = Accounts.post(r, r.num("id"));
      r.store.unlike(r.me().id, p);
      return o("num_likes", p.likes.size(), "already_liked", false);
    });
    // The feed wants posts; the menu screens send a dish's id here. One id sequence keeps them apart.
    e.put("want_post", r -> {
      int me = r.me().id, id = r.num("id");
      Dish d = r.store.dishes.get(id);
      if (d != null) d.wants.add(me);
      else r.store.want(me, Accounts.post(r, id), System.currentTimeMillis());
      return o("wanted", true, "num_wants", d != null ? d.wants.size() : r.store.posts.get(id).wants.size());
    });
    e.put("unwant_post", r -> {
      int me = r.me().id, id = r.num("id");
      Dish d = r.store.dishes.get(id);
      if (d != null) d.wants.remove(me);
      else r.store.unwant(me, Accounts.post(r, id));
      return o("unwanted", true, "num_wants", d != null ? d.wants.size() : r.store.posts.get(id).wants.size());
    });

    e.put("list_comments", r -> o("comments", r.page(r.store.commentsOf(Accounts.post(r, r.num("post_id")).id))
        .stream().map(c -> Views.comment(r, c)).collect(Collectors.toList())));
    e.put("create_comment", r -> {
      Comment c = r.store.addComment(r.me().id, Accounts.post(r, r.num("post_id")), r.str("text"), System.currentTimeMillis());
      return o("id", c.id);
    });
    e.put("get_comment", r -> Views.comment(r, comment(r)));
    e.put("update_comment", r -> {
      Comment c = comment(r);
      if (c.member != r.me().id) throw fail(403, "Only its author can edit a comment");
      c.text = r.str("text");
      return Views.comment(r, c);
    });
    e.put("delete_comment", r -> {
      Comment c = comment(r);
      if (c.member != r.me().id) throw fail(403, "Only its author can delete a comment");
      r.store.comments.remove(c.id);
      r.store.activities.removeIf(a -> a.requestor == c.member && a.post == c.post && a.time == c.time);
      return o("deleted", c.id);
    });
    e.put("list_hashtags", r -> {
      String q = r.str("search", "").replace("#", "").toLowerCase();
      Set<String> tags = new TreeSet<>();
      Stream.concat(r.store.posts.values().stream().map(p -> p.text), r.store.comments.values().stream().map(c -> c.text))
          .forEach(t -> Store.words(t, '#').stream().filter(w -> w.startsWith(q)).forEach(tags::add));
      return o("hashtags", r.page(new ArrayList<>(tags)).stream().map(t -> o("tag", t)).collect(Collectors.toList()));
    });
    e.put("suggest_mentions", r -> {
      String q = r.str("search", "").replace("@", "").toLowerCase();
      Post p = r.store.posts.get(r.num("post_id", 0));
      Set<Integer> around = new HashSet<>();
      if (p != null) {
        around.add(p.member);
        r.store.commentsOf(p.id).forEach(c -> around.add(c.member));
      }
      List<Member> found = r.store.members.values().stream()
          .filter(m -> m.id != r.meId() && (m.username + " " + m.first_name).toLowerCase().startsWith(q))
          .sorted(Comparator.comparing((Member m) -> !around.contains(m.id))).collect(Collectors.toList());
      return o("members", r.page(found).stream().map(m -> Views.memberShort(r, m)).collect(Collectors.toList()));
    });

    e.put("list_lists", r -> {
      int by = r.num("created_by", 0), follower = r.num("followed_by", 0);
      List<String> statuses = Arrays.asList(r.str("statuses", "").split(","));
      return lists(r, r.store.lists.values().stream().filter(l -> (by == 0 || l.member == by)
          && (follower == 0 || l.followers.contains(follower))
          && (r.has("statuses") ? statuses.contains("" + l.status) : l.status == 10 || l.member == r.meId())));
    });
    e.put("search_lists", r -> {
      String q = r.str("search", "").toLowerCase();
      return lists(r, r.store.lists.values().stream().filter(l -> l.status == 10 && l.name.toLowerCase().contains(q)));
    });
    e.put("create_list", r -> o("id", r.store.createList(r.me().id, r.str("name"), System.currentTimeMillis()).id));
    e.put("get_list", r -> Views.list(r, list(r, r.num("id")), true));
    e.put("update_list", r -> {
      RList l = ownList(r, r.num("id"));
      l.name = r.str("name");
      return Views.list(r, l, true);
    });
    e.put("delete_list", r -> {
      RList l = ownList(r, r.num("id"));
      r.store.deleteList(l);
      return o("deleted", l.id);
    });
    e.put("publish_list", r -> {
      RList l = ownList(r, r.num("id"));
      r.store.publish(l, System.currentTimeMillis());
      return Views.list(r, l, true);
    });
    e.put("add_list_restaurants", r -> {
      RList l = ownList(r, r.num("list_id"));
      r.store.addToList(l, r.ids("restaurant_ids"), System.currentTimeMillis());
      return Views.list(r, l, true);
    });
    e.put("follow_lists", r -> {
      for (int id : r.ids("list_ids")) r.store.followList(r.me().id, list(r, id), System.currentTimeMillis());
      return o("list_ids", r.ids("list_ids"));
    });
    e.put("unfollow_lists", r -> {
      for (int id : r.ids("list_ids")) r.store.unfollowList(r.me().id, list(r, id));
      return o("list_ids", r.ids("list_ids"));
    });

    // This week's leaderboard, then last week's; or, with ranked_by, the weeks a member has points.
    e.put("list_leaderboards", r -> {
      int city = r.store.topCity(r.num("city_id")), week = Store.week(System.currentTimeMillis());
      if (!r.store.cities.containsKey(city)) throw fail(404, "No such city");
      List<Integer> ids = new ArrayList<>();
      int member = r.has("ranked_by") ? r.num("ranked_by") : r.meId();
      if (r.has("ranked_by")) {
        r.store.activities.stream().filter(a -> a.type == 20 && a.member == member).map(a -> r.store.leaderboard(city, Store.week(a.time)))
            .distinct().filter(id -> id / 10000 < week && r.store.rank(id, member) != 0).sorted(Comparator.reverseOrder()).forEach(ids::add);
      } else {
        ids.add(r.store.leaderboard(city, week));
        ids.add(r.store.leaderboard(city, week - 1));
      }
      return o("leaderboards", r.page(ids).stream().map(id -> Views.leaderboard(r, id, member)).collect(Collectors.toList()));
    });
    e.put("get_leaderboard", r -> Views.leaderboard(r, leaderboard(r, r.num("id")), r.meId()));
    e.put("list_leaderboard_members", r -> {
      int id = leaderboard(r, r.num("leaderboard_id")), rank = 1;
      List<JsonObject> members = new ArrayList<>();
      for (Map.Entry<Integer, Integer> m : r.store.standings(id).entrySet())
        members.add(Views.merge(Views.member(r, r.store.members.get(m.getKey())), o("points", m.getValue(), "rank", rank++)));
      return o("members", r.page(members));
    });
  }

  static JsonObject posts(Req r, Stream<Post> found) {
    List<Post> sorted = found.sorted(Views.NEWEST).collect(Collectors.toList());
    return o("posts", r.page(sorted).stream().map(p -> Views.post(r, p)).collect(Collectors.toList()));
  }

  static JsonObject lists(Req r, Stream<RList> found) {
    List<RList> sorted = found.sorted(Comparator.comparingLong((RList l) -> -l.time).thenComparingInt(l -> -l.id)).collect(Collectors.toList());
    return o("lists", r.page(sorted).stream().map(l -> Views.list(r, l, false)).collect(Collectors.toList()));
  }

  static Post own(Req r, Post p) {
    if (p.member != r.me().id) throw fail(403, "This post isn't yours");
    return p;
  }

  static Restaurant restaurant(Req r, int id) {
    Restaurant x = r.store.restaurants.get(id);
    if (x == null) throw fail(404, "No such restaurant");
    return x;
  }

  static Comment comment(Req r) {
    Comment c = r.store.comments.get(r.num("id"));
    if (c == null) throw fail(404, "No such comment");
    return c;
  }

  static RList list(Req r, int id) {
    RList l = r.store.listOf(id);
    if (l == null) throw fail(404, "No such list");
    return l;
  }

  static RList ownList(Req r, int id) {
    RList l = list(r, id);
    if (l.member != r.me().id) throw fail(403, "This list isn't yours");
    return l;
  }

  static int leaderboard(Req r, int id) {
    if (!r.store.cities.containsKey(id % 10000)) throw fail(404, "No such leaderboard");
    return id;
  }
}
