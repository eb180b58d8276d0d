// Stands in for the app's own server, which can't be had here: this is the replacement's state.
package appserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.*;
import java.util.stream.Collectors;

/**
 * Everything the server knows, in memory. The seed file fills the plain entities and then replays
 * follows, posts, likes, wants, comments and lists through the same operations the endpoints use,
 * so the seeded activities, points and leaderboards are computed like live ones.
 */
public class Store {
  public static class City {
    public int id, tier, parent;
    public String name, country, cc, place_id;
    public double lat, lng;
    public boolean popular;
  }

  public static class Neighborhood {
    public int id, city;
    public String name;
  }

  public static class Cuisine {
    public int id;
    public String name;
  }

  public static class Restaurant {
    public int id, city, neighborhood, price, resy_id, opentable_id, owner_id;
    public String name, address, phone, url, foursquare_id, sevenrooms_id;
    /** Names a set of opening hours in the seed's "hours". */
    public String hours;
    public double lat, lng;
    public int[] cuisines = {};
    public String[] tags = {};
    public boolean verified, enable_menus;
    /** Member id to the time of the want, in the order they were made. */
    public Map<Integer, Long> wants = new LinkedHashMap<>();
  }

  public static class Dish {
    public int id, restaurant;
    public String name, price, description;
    public Set<Integer> wants = new LinkedHashSet<>();
  }

  public static class Menu {
    public int id, restaurant;
    public String name;
    public List<Section> sections = new ArrayList<>();
  }

  public static class Section {
    public int id;
    public String name;
    public int[] dishes = {};
  }

  public static class Member {
    public int id, referred_by;
    public String username, email, password, first_name, last_name, bio, phone, phone_cc, cc;
    public String facebook_id, twitter_token, twitter_secret, referral_code, resy_token, place_id;
    /** An uploaded photo's name, or null for a placeholder. */
    public String image;
    public boolean is_admin, is_suggested, phone_verified;
    /** The enable_*_notif settings the app sends, by name. */
    public Map<String, Integer> notifs = new HashMap<>();
    public List<String> devices = new ArrayList<>();
    public double hours_ago;
    public long time;
  }

  /** An account of the sign-in service; a member is linked to it by facebook_id. */
  public static class FacebookUser {
    public String id, token, first_name, last_name, email;
    public String[] friends = {};
  }

  public static class Post {
    public int id, member, restaurant, dish, rating, list, width = 1080, height = 1080;
    public String text, image;
    public Set<Integer> likes = new LinkedHashSet<>(), wants = new LinkedHashSet<>();
    public double hours_ago;
    public long time;
  }

  public static class Comment {
    public int id, post, member;
    public String text;
    public double hours_ago;
    public long time;
  }

  public static class RList {
    public int id, member, status, post, city;
    public String name;
    public List<Integer> restaurants = new ArrayList<>();
    public Set<Integer> followers = new LinkedHashSet<>();
    public double hours_ago;
    public long time;
  }

  public static class Activity {
    public int id, type, requestor, member, post, list, leaderboard, rank, points;
    public long time;
  }

  public static class Booking {
    public int id, restaurant, party_size;
    public String date, time, first_name, last_name, phone, email;
  }

  /** The seed file's shape. */
  static class Seed {
    List<City> cities = new ArrayList<>();
    List<Neighborhood> neighborhoods = new ArrayList<>();
    List<Cuisine> cuisines = new ArrayList<>();
    Map<String, Map<String, int[][]>> hours = new HashMap<>();
    List<Restaurant> restaurants = new ArrayList<>();
    List<Dish> dishes = new ArrayList<>();
    List<Menu> menus = new ArrayList<>();
    List<Member> members = new ArrayList<>();
    List<FacebookUser> facebook_users = new ArrayList<>();
    int[][] follows = {}, restaurant_wants = {};
    List<Post> posts = new ArrayList<>();
    List<Comment> comments = new ArrayList<>();
    List<RList> lists = new ArrayList<>();
  }

  static final ZoneId NEW_YORK = ZoneId.of("America/New_York");
  static final ZonedDateTime FIRST_WEEK = ZonedDateTime.of(2000, 1, 2, 19, 0, 0, 0, NEW_YORK);
  /** Reaching the top 1, 5, 10, ... 50 of a week's leaderboard records activity 100, 97, ... 91. */
  static final int[] RANK_STEPS = {1, 5, 10, 15, 20, 30, 40, 50};
  static final int[] RANK_TYPES = {100, 97, 96, 95, 94, 93, 92, 91};

  public final Map<Integer, City> cities = new LinkedHashMap<>();
  public final Map<Integer, Neighborhood> neighborhoods = new LinkedHashMap<>();
  public final Map<Integer, Cuisine> cuisines = new LinkedHashMap<>();
  public final Map<String, Map<String, int[][]>> hours;
  public final Map<Integer, Restaurant> restaurants = new LinkedHashMap<>();
  public final Map<Integer, Dish> dishes = new LinkedHashMap<>();
  public final Map<Integer, Menu> menus = new LinkedHashMap<>();
  public final Map<Integer, Member> members = new LinkedHashMap<>();
  public final List<FacebookUser> facebookUsers;
  /** Follower id to the ids it follows. */
  public final Map<Integer, Set<Integer>> follows = new HashMap<>();
  public final Map<Integer, Post> posts = new LinkedHashMap<>();
  public final Map<Integer, Comment> comments = new LinkedHashMap<>();
  public final Map<Integer, RList> lists = new LinkedHashMap<>();
  public final List<Activity> activities = new ArrayList<>();
  public final List<Booking> bookings = new ArrayList<>();
  /** Restaurant id to the members who checked in there. */
  public final Map<Integer, List<Integer>> checkins = new HashMap<>();
  /** Session id to member id. */
  public final Map<String, Integer> sessions = new HashMap<>();
  /** Phone number to the verification code last issued for it. */
  public final Map<String, String> phoneCodes = new HashMap<>();
  /** Image name to its bytes: uploaded photos and generated placeholders. */
  public final Map<String, byte[]> images = new HashMap<>();
  public final long seededAt = System.currentTimeMillis();
  /** One id sequence for every new entity, so that an id names one post, dish or list only. */
  int nextId;

  static Store load() throws IOException {
    String path = System.getProperty("appserver.seed", "stubs/server/seed.json");
    try (Reader in = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
      return new Store(new Gson().fromJson(in, Seed.class));
    }
  }

  Store(Seed seed) {
    long now = System.currentTimeMillis();
    seed.cities.forEach(c -> cities.put(c.id, c));
    seed.neighborhoods.forEach(n -> neighborhoods.put(n.id, n));
    seed.cuisines.forEach(c -> cuisines.put(c.id, c));
    hours = seed.hours;
    seed.restaurants.forEach(r -> restaurants.put(r.id, r));
    seed.dishes.forEach(d -> dishes.put(d.id, d));
    seed.menus.forEach(m -> menus.put(m.id, m));
    facebookUsers = seed.facebook_users;
    for (Member m : seed.members) {
      m.time = now - hours(m.hours_ago);
      members.put(m.id, m);
    }
    nextId = 1 + seed.posts.stream().mapToInt(p -> p.id).max().orElse(0);
    for (Map<Integer, ?> map : List.of(restaurants, dishes, menus, members))
      nextId = Math.max(nextId, 1 + map.keySet().stream().mapToInt(i -> i).max().orElse(0));
    for (int[] f : seed.follows) follow(f[0], f[1], now - hours(24 * 30));
    for (int[] w : seed.restaurant_wants) restaurants.get(w[1]).wants.put(w[0], now - hours(24));
    seed.posts.sort(Comparator.comparingDouble((Post p) -> -p.hours_ago));
    for (Post p : seed.posts) {
      Set<Integer> likes = p.likes, wants = p.wants;
      p.likes = new LinkedHashSet<>();
      p.wants = new LinkedHashSet<>();
      long t = now - hours(p.hours_ago);
      addPost(p, t);
      likes.forEach(m -> like(m, p, t + hours(1)));
      wants.forEach(m -> want(m, p, t + hours(2)));
    }
    seed.comments.sort(Comparator.comparingDouble((Comment c) -> -c.hours_ago));
    for (Comment c : seed.comments) addComment(c.member, posts.get(c.post), c.text, now - hours(c.hours_ago));
    for (RList l : seed.lists) {
      long t = now - hours(l.hours_ago);
      RList made = createList(l.member, l.name, t);
      addToList(made, l.restaurants, t);
      if (l.status == 10) publish(made, t);
      l.followers.forEach(m -> followList(m, made, t + hours(1)));
    }
  }

  static long hours(double h) {
    return (long) (h * 3600_000);
  }

  // ---- follows

  public Set<Integer> followees(int member) {
    return follows.computeIfAbsent(member, k -> new LinkedHashSet<>());
  }

  public List<Integer> followers(int member) {
    return follows.entrySet().stream().filter(e -> e.getValue().contains(member))
        .map(Map.Entry::getKey).sorted().collect(Collectors.toList());
  }

  void follow(int follower, int followee, long t) {
    if (follower != followee && members.containsKey(followee) && followees(follower).add(followee))
      record(13, follower, followee, 0, 0, 0, 0, 0, t);
  }

  void unfollow(int follower, int followee) {
    if (followees(follower).remove(followee)) unrecord(13, follower, followee, 0, 0);
  }

  // ---- activities

  Activity record(int type, int requestor, int member, int post, int list, int leaderboard, int rank,
      int points, long t) {
    Activity a = new Activity();
    a.id = nextId++;
    a.type = type;
    a.requestor = requestor;
    a.member = member;
    a.post = post;
    a.list = list;
    a.leaderboard = leaderboard;
    a.rank = rank;
    a.points = points;
    a.time = t;
    activities.add(a);
    return a;
  }

  /** Takes back what an undone action recorded (0 matches any post or list). */
  void unrecord(int type, int requestor, int member, int post, int list) {
    activities.removeIf(a -> a.type == type && a.requestor == requestor && a.member == member
        && (post == 0 || a.post == post) && (list == 0 || a.list == list));
  }

  public int points(int member) {
    return activities.stream().filter(a -> a.member == member).mapToInt(a -> a.points).sum();
  }

  // ---- posts

  /** The points a post earns: 10, and 10 more for the first post at its restaurant. */
  Post addPost(Post p, long t) {
    boolean first = posts.values().stream().noneMatch(o -> o.restaurant == p.restaurant);
    boolean firstOfMember = posts.values().stream().noneMatch(o -> o.member == p.member && o.list == 0);
    p.time = t;
    posts.put(p.id, p);
    if (p.list != 0) return p;
    int lb = leaderboardOf(restaurants.get(p.restaurant), t);
    int before = rank(lb, p.member);
    record(20, p.member, p.member, p.id, 0, 0, 0, first ? 20 : 10, t);
    for (Member m : mentioned(p.text))
      if (m.id != p.member) record(15, p.member, m.id, p.id, 0, 0, 0, 0, t);
    int after = rank(lb, p.member);
    for (int i = 0; i < RANK_STEPS.length && lb != 0; i++)
      if (after != 0 && after <= RANK_STEPS[i] && (before == 0 || before > RANK_STEPS[i])) {
        record(RANK_TYPES[i], p.member, p.member, 0, 0, lb, after, 0, t);
        break;
      }
    Member m = members.get(p.member);
    if (firstOfMember && m.referred_by != 0)
      record(99, p.member, m.referred_by, p.id, 0, 0, 0, 40, t);
    return p;
  }

  Post newPost(int member, Restaurant r, String dishName, int rating, String text) {
    Post p = new Post();
    p.id = nextId++;
    p.member = member;
    p.restaurant = r.id;
    p.dish = dishNamed(r, dishName).id;
    p.rating = rating;
    p.text = text;
    return p;
  }

  Dish dishNamed(Restaurant r, String name) {
    for (Dish d : dishes.values())
      if (d.restaurant == r.id && d.name.equalsIgnoreCase(name.trim())) return d;
    Dish d = new Dish();
    d.id = nextId++;
    d.restaurant = r.id;
    d.name = name.trim();
    dishes.put(d.id, d);
    return d;
  }

  void deletePost(Post p) {
    posts.remove(p.id);
    comments.values().removeIf(c -> c.post == p.id);
    activities.removeIf(a -> a.post == p.id);
  }

  void like(int member, Post p, long t) {
    if (p.likes.add(member) && member != p.member) record(23, member, p.member, p.id, 0, 0, 0, 0, t);
  }

  void unlike(int member, Post p) {
    if (p.likes.remove(member)) unrecord(23, member, p.member, p.id, 0);
  }

  void want(int member, Post p, long t) {
    if (p.wants.add(member) && member != p.member) record(25, member, p.member, p.id, 0, 0, 0, 0, t);
  }

  void unwant(int member, Post p) {
    if (p.wants.remove(member)) unrecord(25, member, p.member, p.id, 0);
  }

  // ---- comments, mentions, hashtags

  Comment addComment(int member, Post p, String text, long t) {
    Comment c = new Comment();
    c.id = nextId++;
    c.post = p.id;
    c.member = member;
    c.text = text;
    c.time = t;
    comments.put(c.id, c);
    if (member != p.member) record(30, member, p.member, p.id, 0, 0, 0, 0, t);
    for (Member m : mentioned(text))
      if (m.id != member) record(15, member, m.id, p.id, 0, 0, 0, 0, t);
    return c;
  }

  /** The members named by @username in a text. */
  public List<Member> mentioned(String text) {
    Set<String> names = words(text, '@');
    return members.values().stream().filter(m -> names.contains(m.username.toLowerCase()))
        .collect(Collectors.toList());
  }

  /** The words that follow a mark (# or @) in a text, lower-cased, without the mark. */
  public static Set<String> words(String text, char mark) {
    Set<String> out = new LinkedHashSet<>();
    if (text == null) return out;
    for (String w : text.split("[^\\p{L}\\p{N}_.@#]+"))
      if (w.length() > 1 && w.charAt(0) == mark) out.add(w.substring(1).toLowerCase());
    return out;
  }

  public List<Comment> commentsOf(int post) {
    return comments.values().stream().filter(c -> c.post == post).collect(Collectors.toList());
  }

  // ---- lists

  RList createList(int member, String name, long t) {
    RList l = new RList();
    l.id = nextId++;
    l.member = member;
    l.name = name;
    l.time = t;
    lists.put(l.id, l);
    Post p = new Post();
    p.id = nextId++;
    p.member = member;
    p.list = l.id;
    l.post = p.id;
    addPost(p, t);
    return l;
  }

  void addToList(RList l, Collection<Integer> ids, long t) {
    for (int id : ids)
      if (restaurants.containsKey(id) && !l.restaurants.contains(id)) {
        l.restaurants.add(id);
        if (l.city == 0) l.city = restaurants.get(id).city;
        record(57, l.member, l.member, 0, l.id, 0, 0, 0, t);
      }
  }

  void publish(RList l, long t) {
    if (l.status == 10) return;
    l.status = 10;
    posts.get(l.post).time = t;
    record(55, l.member, l.member, 0, l.id, 0, 0, 0, t);
  }

  void followList(int member, RList l, long t) {
    if (member != l.member && l.followers.add(member)) record(53, member, l.member, 0, l.id, 0, 0, 0, t);
  }

  void unfollowList(int member, RList l) {
    if (l.followers.remove(member)) unrecord(53, member, l.member, 0, l.id);
  }

  void deleteList(RList l) {
    lists.remove(l.id);
    deletePost(posts.get(l.post));
    activities.removeIf(a -> a.list == l.id);
  }

  /** A list id, or the id of a list's post (the feed sends that one). */
  public RList listOf(int id) {
    Post p = posts.get(id);
    return p != null && p.list != 0 ? lists.get(p.list) : lists.get(id);
  }

  // ---- cities and leaderboards

  /** The city a leaderboard is kept for: a child city's parent, or the city itself. */
  public int topCity(int city) {
    City c = cities.get(city);
    return c != null && c.parent != 0 ? c.parent : city;
  }

  /** Whether a city is the given one or one of its children. */
  public boolean inCity(int cityOf, int city) {
    City c = cities.get(cityOf);
    return cityOf == city || c != null && c.parent == city;
  }

  public boolean inCity(Restaurant r, int city) {
    return r != null && inCity(r.city, city);
  }

  /** The restaurants a member wants: wanted themselves, or where the member wants a post. */
  public Set<Integer> wantedRestaurants(int member) {
    Set<Integer> out = new LinkedHashSet<>();
    restaurants.values().forEach(r -> {
      if (r.wants.containsKey(member)) out.add(r.id);
    });
    posts.values().forEach(p -> {
      if (p.list == 0 && p.wants.contains(member)) out.add(p.restaurant);
    });
    return out;
  }

  /** Weeks end on Sunday at 19:00 New York time; week 0 began on 2 January 2000. */
  public static int week(long t) {
    ZonedDateTime z = Instant.ofEpochMilli(t).atZone(NEW_YORK);
    ZonedDateTime start = z.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)).withHour(19)
        .truncatedTo(ChronoUnit.HOURS);
    if (start.isAfter(z)) start = start.minusWeeks(1);
    return (int) ChronoUnit.WEEKS.between(FIRST_WEEK, start);
  }

  public static ZonedDateTime weekEnd(int week) {
    return FIRST_WEEK.plusWeeks(week + 1L);
  }

  /** A leaderboard's id holds its week and its city: week * 10000 + city. */
  public int leaderboard(int city, int week) {
    return cities.containsKey(city) ? week * 10000 + topCity(city) : 0;
  }

  int leaderboardOf(Restaurant r, long t) {
    return r == null ? 0 : leaderboard(r.city, week(t));
  }

  /** Member id to the points earned on a leaderboard, best first. */
  public LinkedHashMap<Integer, Integer> standings(int leaderboard) {
    int city = leaderboard % 10000, week = leaderboard / 10000;
    Map<Integer, Integer> sum = new HashMap<>();
    for (Activity a : activities) {
      Post p = posts.get(a.post);
      if (a.type == 20 && p != null && week(a.time) == week && inCity(restaurants.get(p.restaurant), city))
        sum.merge(a.member, a.points, Integer::sum);
    }
    LinkedHashMap<Integer, Integer> out = new LinkedHashMap<>();
    sum.entrySet().stream()
        .sorted(Comparator.comparing((Map.Entry<Integer, Integer> e) -> -e.getValue()).thenComparing(Map.Entry::getKey))
        .forEach(e -> out.put(e.getKey(), e.getValue()));
    return out;
  }

  /** 1 for first place; 0 when the member has no points there. */
  public int rank(int leaderboard, int member) {
    int i = 1;
    for (int m : standings(leaderboard).keySet()) {
      if (m == member) return i;
      i++;
    }
    return 0;
  }

  /** Records "you finished N last week" (98) once per member, after last week has ended. */
  void settleLastWeek() {
    int week = week(System.currentTimeMillis()) - 1;
    for (City c : cities.values()) {
      if (c.parent != 0) continue;
      int lb = leaderboard(c.id, week), rank = 1;
      for (int m : standings(lb).keySet()) {
        boolean done = false;
        for (Activity a : activities) done |= a.type == 98 && a.leaderboard == lb && a.member == m;
        if (!done) record(98, m, m, 0, 0, lb, rank, 0, weekEnd(week).toInstant().toEpochMilli());
        rank++;
      }
    }
  }

  // ---- members and sessions

  public Member memberNamed(String username) {
    for (Member m : members.values())
      if (m.username.equalsIgnoreCase(username)) return m;
    return null;
  }

  public Member memberWithEmail(String email) {
    for (Member m : members.values())
      if (m.email != null && m.email.equalsIgnoreCase(email)) return m;
    return null;
  }

  String newSession(Member m) {
    String id = UUID.randomUUID().toString().replace("-", "");
    sessions.put(id, m.id);
    return id;
  }

  String issuePhoneCode(String phone) {
    String code = String.format("%04d", new Random().nextInt(10000));
    phoneCodes.put(phone, code);
    System.out.println("appserver: verification code for phone " + phone + " is " + code);
    return code;
  }

  String saveImage(byte[] bytes) {
    String name = "up" + nextId++;
    images.put(name, bytes);
    return name;
  }

  /** A restaurant's opening hours by day, "1" (Sunday) to "7", as [open, close] pairs in HHMM. */
  public Map<String, int[][]> hoursOf(Restaurant r) {
    Map<String, int[][]> set = r.hours == null ? null : hours.get(r.hours);
    Map<String, int[][]> out = new LinkedHashMap<>();
    for (int d = 1; d <= 7; d++)
      out.put("" + d, set != null && set.containsKey("" + d) ? set.get("" + d) : new int[0][]);
    return out;
  }

  public static double km(double lat1, double lng1, double lat2, double lng2) {
    double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
    double a = Math.pow(Math.sin(dLat / 2), 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
    return 12742 * Math.asin(Math.sqrt(a));
  }
}
