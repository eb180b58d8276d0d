// Stands in for the app's own server, which can't be had here: accounts, members, devices, cities
// and activities.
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

/** The endpoints of accounts, members, devices, cities and activities. */
class Accounts {
  static final Set<Integer> ABOUT_ONESELF = Set.of(20, 91, 92, 93, 94, 95, 96, 97, 98, 100);
  static final Set<Integer> LIST_TYPES = Set.of(53, 55, 57);

  static void add(Map<String, Function<Req, JsonObject>> e) {
    e.put("create_member", r -> {
      Member m = newMember(r, r.str("username"), r.str("email"));
      // A sign-up through a member's shared link names that member's referral code.
      r.store.members.values().stream().filter(x -> x != m && r.str("referral_code", "").equals(x.referral_code))
          .findFirst().ifPresent(x -> m.referred_by = x.id);
      m.password = r.str("password");
      m.phone = r.str("phone", null);
      m.phone_cc = r.str("phone_cc", null);
      if (m.phone != null) r.store.issuePhoneCode(m.phone);
      r.login(m);
      return Views.member(r, m);
    });
    e.put("login", r -> {
      Member m = r.has("email") ? r.store.memberWithEmail(r.str("email")) : r.store.memberNamed(r.str("username"));
      if (m == null || !r.str("password").equals(m.password)) throw fail(401, "Wrong username or password");
      r.login(m);
      return Views.member(r, m);
    });
    e.put("login_facebook", r -> {
      String token = r.str("token");
      FacebookUser fb = r.store.facebookUsers.stream().filter(f -> f.token.equals(token)).findFirst()
          .orElseThrow(() -> fail(401, "Unknown Facebook token"));
      Member m = r.store.members.values().stream().filter(x -> fb.id.equals(x.facebook_id)).findFirst().orElse(null);
      if (m == null) {
        if (!r.has("username") || r.str("username", null) == null)
          throw fail(404, "No member for this Facebook account yet: choose a username");
        m = newMember(r, r.str("username"), r.str("email"));
        m.facebook_id = fb.id;
        for (Member friend : r.store.members.values())
          if (friend.facebook_id != null && friend != m && friends(r.store, fb.id, friend.facebook_id))
            r.store.record(40, m.id, friend.id, 0, 0, 0, 0, 0, m.time);
      }
      r.login(m);
      return Views.member(r, m);
    });
    e.put("login_twitter", r -> {
      String token = r.str("token"), secret = r.str("secret");
      Member m = r.store.members.values().stream()
          .filter(x -> token.equals(x.twitter_token) && secret.equals(x.twitter_secret)).findFirst()
          .orElseThrow(() -> fail(401, "Unknown Twitter account"));
      r.login(m);
      return Views.member(r, m);
    });
    e.put("initiate_session", r -> o("member", Views.member(r, r.me())));
    e.put("logout", r -> o("logged_out", r.store.sessions.remove(String.valueOf(r.session)) != null));
    e.put("send_password_reset", r -> {
      Member m = r.store.memberWithEmail(r.str("email"));
      if (m == null) throw fail(404, "No member has this e-mail");
      System.out.println("appserver: password reset sent to " + m.email);
      return o("email", m.email);
    });
    e.put("verify_member_phone", r -> {
      Member m = r.me();
      if (m.phone == null || !r.str("code").equals(r.store.phoneCodes.get(m.phone)))
        throw fail(400, "Wrong verification code");
      m.phone_verified = true;
      return o("verified", true);
    });
    e.put("update_member", Accounts::updateMember);
    e.put("get_member", r -> Views.member(r, member(r, r.num("id"))));
    e.put("follow_members", r -> {
      for (int id : r.ids("followee_ids")) r.store.follow(r.me().id, member(r, id).id, System.currentTimeMillis());
      return o("num_followees", r.store.followees(r.me().id).size());
    });
    e.put("unfollow_members", r -> {
      for (int id : r.ids("followee_ids")) r.store.unfollow(r.me().id, id);
      return o("num_followees", r.store.followees(r.me().id).size());
    });
    e.put("suggest_members", r -> {
      int me = r.me().id, city = r.num("city_id", 0);
      Set<Integer> followees = r.store.followees(me);
      Set<Integer> postedHere = r.store.posts.values().stream()
          .filter(p -> city != 0 && p.list == 0 && r.store.inCity(r.store.restaurants.get(p.restaurant), city))
          .map(p -> p.member).collect(Collectors.toSet());
      List<Member> found = r.store.members.values().stream().filter(m -> m.id != me && !followees.contains(m.id))
          .sorted(Comparator.comparing((Member m) -> !postedHere.contains(m.id))
              .thenComparing(m -> !m.is_suggested).thenComparing(m -> -r.store.points(m.id))).collect(Collectors.toList());
      // The feed's strip shows each suggestion over its newest posts.
      return o("members", r.page(found).stream().map(m -> Views.merge(Views.member(r, m), o("top_posts",
          Views.postsWhere(r, p -> p.member == m.id).stream().limit(3).map(p -> Views.post(r, p)).collect(Collectors.toList()))))
          .collect(Collectors.toList()));
    });
    e.put("search_members", r -> {
      String q = r.str("search", "").toLowerCase();
      return members(r, r.store.members.values().stream().filter(m -> (m.username + " " + m.first_name + " "
          + m.last_name).toLowerCase().contains(q)));
    });
    e.put("find_members", r -> {
      Set<String> fb = new HashSet<>(Arrays.asList(r.str("facebook_ids", "").split(",")));
      Set<String> phones = new HashSet<>(Arrays.asList(r.str("phones", "").split(",")));
      return members(r, r.store.members.values().stream().filter(m -> r.meId() != m.id
          && (fb.contains(m.facebook_id) || phones.contains(m.phone))));
    });
    e.put("list_members", r -> {
      int by = r.num("referred_by");
      return members(r, r.store.members.values().stream().filter(m -> m.referred_by == by));
    });
    e.put("list_activity_members", r -> {
      Collection<Integer> ids;
      if (r.has("followed_member")) ids = r.store.followers(r.num("followed_member"));
      else if (r.has("followed_by")) ids = r.store.followees(r.num("followed_by"));
      else if (r.has("liked_post")) ids = post(r, r.num("liked_post")).likes;
      else ids = post(r, r.num("wanted_post")).wants;
      return members(r, ids.stream().map(r.store.members::get).filter(Objects::nonNull));
    });
    e.put("add_device", r -> {
      Member m = r.me();
      String token = r.str("token");
      if (!m.devices.contains(token)) m.devices.add(token);
      return o("num_devices", m.devices.size());
    });
    e.put("get_city", r -> {
      Predicate<City> match = r.has("place_id") ? c -> r.str("place_id").equals(c.place_id) : c -> c.id == r.num("id");
      return Views.city(r, r.store.cities.values().stream().filter(match).findFirst()
          .orElseThrow(() -> fail(404, "No city is known for this place")));
    });
    e.put("list_cities", r -> {
      String q = r.str("search", "").toLowerCase();
      return cities(r, r.store.cities.values().stream().filter(c -> c.name.toLowerCase().contains(q))
          .sorted(Comparator.comparing((City c) -> !c.name.toLowerCase().startsWith(q)).thenComparing(c -> c.name)));
    });
    e.put("list_popular_cities", r -> cities(r, r.store.cities.values().stream().filter(c -> c.popular)));
    e.put("list_activities", r -> {
      r.store.settleLastWeek();
      Set<String> types = new HashSet<>(Arrays.asList(r.str("types", "").split(",")));
      Predicate<Activity> who;
      if (r.has("notifications_for")) {
        int id = r.num("notifications_for");
        who = a -> a.member == id && (a.requestor != id || ABOUT_ONESELF.contains(a.type));
      } else {
        Set<Integer> followees = r.store.followees(r.num("followees_of"));
        boolean lists = r.bool("show_lists");
        who = a -> followees.contains(a.requestor) && (lists || !LIST_TYPES.contains(a.type));
      }
      List<Activity> found = r.store.activities.stream()
          .filter(a -> who.test(a) && (types.contains("") || types.contains("" + a.type)))
          .sorted(Comparator.comparingLong((Activity a) -> -a.time).thenComparingInt(a -> -a.id)).collect(Collectors.toList());
      return o("activities", r.page(found).stream().map(a -> Views.activity(r, a)).collect(Collectors.toList()));
    });
  }

  static Member newMember(Req r, String username, String email) {
    if (r.store.memberNamed(username) != null) throw fail(400, "This username is taken");
    if (r.store.memberWithEmail(email) != null) throw fail(400, "This e-mail already has an account");
    Member m = new Member();
    m.id = r.store.nextId++;
    m.username = username;
    m.email = email;
    m.first_name = r.str("first_name", "");
    m.last_name = r.str("last_name", "");
    m.referral_code = (username.replaceAll("[^A-Za-z]", "") + "XXXX").substring(0, 4).toUpperCase() + m.id;
    m.time = System.currentTimeMillis();
    r.store.members.put(m.id, m);
    return m;
  }

  static boolean friends(Store s, String a, String b) {
    return s.facebookUsers.stream().anyMatch(f -> f.id.equals(a) && Arrays.asList(f.friends).contains(b)
        || f.id.equals(b) && Arrays.asList(f.friends).contains(a));
  }

  /** Any field the app sends, and a profile image in the multipart part "image". */
  static JsonObject updateMember(Req r) {
    Member m = r.me();
    String username = r.str("username", null), email = r.str("email", null);
    if (username != null && !username.equalsIgnoreCase(m.username) && r.store.memberNamed(username) != null)
      throw fail(400, "This username is taken");
    if (email != null && !email.equalsIgnoreCase(m.email) && r.store.memberWithEmail(email) != null)
      throw fail(400, "This e-mail already has an account");
    if (username != null) m.username = username;
    if (email != null) m.email = email;
    if (r.has("first_name")) m.first_name = r.str("first_name", "");
    if (r.has("last_name")) m.last_name = r.str("last_name", "");
    if (r.has("bio")) m.bio = r.str("bio", "");
    if (r.has("phone_cc")) m.phone_cc = r.str("phone_cc", null);
    if (r.has("place_id")) m.place_id = r.str("place_id", null);
    if (r.has("resy_token")) m.resy_token = r.str("resy_token", null);
    // A phone already verified and sent again unchanged (a profile save) stays verified.
    if (r.has("phone") && !(m.phone_verified && Objects.equals(r.str("phone", null), m.phone))) {
      m.phone = r.str("phone", null);
      m.phone_verified = false;
      if (m.phone != null) r.store.issuePhoneCode(m.phone);
    }
    r.params.forEach((k, v) -> {
      if (k.startsWith("enable_") && k.endsWith("_notif")) m.notifs.put(k, r.num(k, 0));
    });
    if (r.files.containsKey("image")) m.image = r.store.saveImage(r.files.get("image"));
    if (r.has("password")) {
      m.password = r.str("password");
      r.store.sessions.values().removeIf(id -> id == m.id);
      r.login(m);
    }
    return Views.member(r, m);
  }

  static Member member(Req r, int id) {
    Member m = r.store.members.get(id);
    if (m == null) throw fail(404, "No such member");
    return m;
  }

  static Post post(Req r, int id) {
    Post p = r.store.posts.get(id);
    if (p == null) throw fail(404, "No such post");
    return p;
  }

  static JsonObject members(Req r, Stream<Member> found) {
    return o("members", r.page(found.collect(Collectors.toList())).stream().map(m -> Views.member(r, m))
        .collect(Collectors.toList()));
  }

  static JsonObject cities(Req r, Stream<City> found) {
    return o("cities", r.page(found.collect(Collectors.toList())).stream().map(c -> Views.city(r, c))
        .collect(Collectors.toList()));
  }
}
