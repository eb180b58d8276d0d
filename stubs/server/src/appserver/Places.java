// Stands in for the app's own server, which can't be had here: restaurants, dishes, menus,
// cuisines, neighbourhoods, wants and reservations.
package appserver;

import appserver.Store.*;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static appserver.Req.fail;
import static appserver.Req.o;

/** The endpoints of restaurants, dishes, menus, cuisines, neighbourhoods, wants and reservations. */
class Places {
  static void add(Map<String, Function<Req, JsonObject>> e) {
    e.put("get_restaurant", r -> Views.restaurant(r, Posts.restaurant(r, r.num("id"))));
    e.put("search_restaurants", r -> {
      List<String> words = words(r.str("search", ""));
      int city = r.num("city_id", 0), min = r.num("min_posts", 0);
      return restaurants(r, r.store.restaurants.values().stream().filter(x -> visible(r, x) && (city == 0 || r.store.inCity(x, city))
          && posts(r, x) >= min && words.stream().allMatch(w -> text(r, x).contains(w))), byPlace(r));
    });
    e.put("list_restaurants", r -> {
      Predicate<Restaurant> test = filters(r);
      if (r.has("foursquare_ids")) {
        List<String> ids = Arrays.asList(r.params.get("foursquare_ids").split(","));
        test = test.and(x -> ids.contains(x.foursquare_id));
      }
      String q = r.str("search", "").toLowerCase();
      int min = r.num("min_posts", 0);
      boolean reservable = r.num("reservation_enabled", 0) == 1;
      Comparator<Restaurant> sort = r.str("sort", "").endsWith("name") ? Comparator.comparing(x -> x.name)
          : Comparator.comparing(x -> -Views.score(r, x));
      Predicate<Restaurant> all = test;
      return restaurants(r, r.store.restaurants.values().stream().filter(x -> all.test(x) && posts(r, x) >= min
          && x.name.toLowerCase().contains(q) && (!reservable || Views.reservable(x))), sort);
    });
    e.put("list_nearby_restaurants", r -> {
      Predicate<Restaurant> test = filters(r);
      if (r.has("ne_lat")) {
        double n = r.dbl("ne_lat", 0), east = r.dbl("ne_lng", 0), south = r.dbl("sw_lat", 0), w = r.dbl("sw_lng", 0);
        test = test.and(x -> x.lat <= n && x.lat >= south && x.lng <= east && x.lng >= w);
      }
      if (r.bool("wanted_only")) {
        Set<Integer> wanted = r.store.wantedRestaurants(r.me().id);
        test = test.and(x -> wanted.contains(x.id));
      }
      if (r.bool("reservation_enabled")) test = test.and(Views::reservable);
      List<String> prices = Arrays.asList(r.str("prices", "1,2,3,4").split(","));
      int by = r.num("posted_by", 0);
      Predicate<Restaurant> all = test;
      return restaurants(r, r.store.restaurants.values().stream().filter(x -> all.test(x) && prices.contains("" + x.price)
              && (by == 0 || r.store.posts.values().stream().anyMatch(p -> p.member == by && p.restaurant == x.id))),
          r.str("sort", "score").equals("distance") ? byPlace(r) : Comparator.comparing(x -> -Views.score(r, x)));
    });
    e.put("list_posted_restaurants", r -> {
      int by = r.num("posted_by");
      Map<Integer, Post> last = new HashMap<>();
      r.store.posts.values().stream().filter(p -> p.member == by && p.list == 0).forEach(p -> last.merge(p.restaurant, p, BinaryOperator.minBy(Views.NEWEST)));
      return restaurants(r, last.keySet().stream().map(r.store.restaurants::get), Comparator.comparing((Restaurant x) -> last.get(x.id), Views.NEWEST));
    });
    e.put("list_posted_members", r -> {
      Restaurant x = Posts.restaurant(r, r.num("restaurant_id"));
      Set<Integer> friends = r.me == null ? null : r.store.followees(r.me.id);
      List<Post> posts = Views.postsWhere(r, p -> p.restaurant == x.id && (friends == null || friends.contains(p.member)));
      List<Integer> ids = posts.stream().map(p -> p.member).distinct().collect(Collectors.toList());
      return o("members", r.page(ids).stream().map(id -> Views.merge(Views.member(r, r.store.members.get(id)),
          o("num_restaurant_posts", posts.stream().filter(p -> p.member == id).count(),
              "last_post", Views.post(r, posts.stream().filter(p -> p.member == id).findFirst().get()))))
          .collect(Collectors.toList()));
    });
    e.put("create_restaurant", r -> {
      Member me = r.me();
      String name = r.str("name"), foursquare = r.str("foursquare_id", null);
      for (Restaurant x : r.store.restaurants.values())
        if (foursquare != null ? foursquare.equals(x.foursquare_id) : x.owner_id == me.id && x.name.equalsIgnoreCase(name))
          return o("id", x.id);
      Restaurant x = new Restaurant();
      x.id = r.store.nextId++;
      x.name = name;
      x.foursquare_id = foursquare;
      x.owner_id = foursquare == null ? me.id : 0;
      City c = r.store.cities.values().stream().filter(k -> Objects.equals(k.place_id, me.place_id)).findFirst().orElse(null);
      if (c != null && foursquare != null) {
        x.city = c.id;
        x.lat = c.lat;
        x.lng = c.lng;
      }
      r.store.restaurants.put(x.id, x);
      return o("id", x.id);
    });
    e.put("want_restaurant", r -> {
      Posts.restaurant(r, r.num("id")).wants.put(r.me().id, System.currentTimeMillis());
      return o("already_wanted", true);
    });
    e.put("unwant_restaurant", r -> {
      Posts.restaurant(r, r.num("id")).wants.remove(r.me().id);
      return o("already_wanted", false);
    });
    e.put("create_checkin", r -> {
      List<Integer> here = r.store.checkins.computeIfAbsent(Posts.restaurant(r, r.num("restaurant_id")).id, k -> new ArrayList<>());
      here.add(r.me().id);
      return o("num_checkins", here.size());
    });
    e.put("list_dishes", r -> {
      int id = Posts.restaurant(r, r.num("restaurant_id")).id;
      Comparator<Dish> sort = r.str("sort", "").endsWith("score")
          ? Comparator.comparing(d -> -Views.postsWhere(r, p -> p.dish == d.id).stream().mapToInt(p -> p.rating).sum())
          : Comparator.comparing(d -> d.name);
      return dishes(r, r.store.dishes.values().stream().filter(d -> d.restaurant == id).sorted(sort));
    });
    e.put("list_Wanted_dishes", r -> {
      int me = r.me().id, id = r.num("restaurant_id", 0);
      return dishes(r, r.store.dishes.values().stream().filter(d -> d.wants.contains(me) && (id == 0 || d.restaurant == id)));
    });
    e.put("list_menus", r -> {
      int id = Posts.restaurant(r, r.num("restaurant_id")).id;
      return o("menus", r.store.menus.values().stream().filter(m -> m.restaurant == id).map(m -> o("id", m.id, "name", m.name,
          "sections", m.sections.stream().map(s -> o("id", s.id, "name", s.name, "section_dishes",
              Arrays.stream(s.dishes).mapToObj(d -> Views.dish(r, r.store.dishes.get(d))).collect(Collectors.toList())))
              .collect(Collectors.toList()))).collect(Collectors.toList()));
    });
    e.put("list_cuisines", r -> {
      String q = r.str("search", "").toLowerCase();
      int city = r.num("city_id", 0);
      return o("cuisines", r.page(r.store.cuisines.values().stream().filter(c -> c.name.toLowerCase().contains(q)
          && (city == 0 || r.store.restaurants.values().stream().anyMatch(x -> r.store.inCity(x, city) && has(x.cuisines, c.id))))
          .map(c -> Views.named(c.id, c.name)).collect(Collectors.toList())));
    });
    e.put("list_neighborhoods", r -> {
      String q = r.str("search", "").toLowerCase();
      int city = r.num("city_id", 0);
      return o("neighborhoods", r.page(r.store.neighborhoods.values().stream().filter(n -> n.name.toLowerCase().contains(q)
          && (city == 0 || r.store.inCity(n.city, city))).map(n -> Views.named(n.id, n.name)).collect(Collectors.toList())));
    });

    e.put("list_wanted_cities", r -> {
      Map<Integer, Integer> count = new LinkedHashMap<>();
      wanted(r).forEach(x -> count.merge(r.store.topCity(x.city), 1, Integer::sum));
      return o("cities", r.page(new ArrayList<>(count.keySet())).stream().filter(r.store.cities::containsKey)
          .map(id -> Views.merge(Views.city(r, r.store.cities.get(id)), o("num_wanted_restaurants", count.get(id))))
          .collect(Collectors.toList()));
    });
    e.put("list_wanted_restaurants", r -> {
      int me = r.me().id;
      String sort = r.str("sort", "num_wants");
      Comparator<Restaurant> order = sort.equals("name") ? Comparator.comparing(x -> x.name)
          : sort.equals("recency") ? Comparator.comparing(x -> -x.wants.getOrDefault(me, 0L))
          : Comparator.comparing(x -> -x.wants.size() - r.store.posts.values().stream().filter(p -> p.restaurant == x.id).mapToInt(p -> p.wants.size()).sum());
      return restaurants(r, wanted(r).filter(filters(r)), order);
    });
    e.put("list_wanted_cuisines", r -> {
      List<Restaurant> wanted = wanted(r).filter(filters(r)).collect(Collectors.toList());
      return o("cuisines", r.store.cuisines.values().stream().map(c -> Views.merge(Views.named(c.id, c.name),
          o("num_wanted_restaurants", wanted.stream().filter(x -> has(x.cuisines, c.id)).count())))
          .filter(j -> j.get("num_wanted_restaurants").getAsInt() > 0).collect(Collectors.toList()));
    });
    e.put("list_wanted_neighborhoods", r -> {
      List<Restaurant> wanted = wanted(r).filter(filters(r)).collect(Collectors.toList());
      return o("neighborhoods", r.store.neighborhoods.values().stream().map(n -> Views.merge(Views.named(n.id, n.name),
          o("num_wanted_restaurants", wanted.stream().filter(x -> x.neighborhood == n.id).count())))
          .filter(j -> j.get("num_wanted_restaurants").getAsInt() > 0).collect(Collectors.toList()));
    });

    // Times come from the restaurant's opening hours on that day, less the tables already booked.
    e.put("search_sevenrooms_availability", r -> {
      String date = date(r.str("date"));
      int one = r.num("restaurant_id", 0);
      Stream<Restaurant> found = one != 0 ? Stream.of(Posts.restaurant(r, one))
          : r.store.restaurants.values().stream().filter(filters(r));
      return o("restaurants", found.filter(x -> x.sevenrooms_id != null)
          .map(x -> Views.merge(Views.restaurant(r, x), o("timeslots", slots(r, x, date).stream().map(Places::slot)
              .collect(Collectors.toList()))))
          .filter(j -> one != 0 || j.getAsJsonArray("timeslots").size() > 0).collect(Collectors.toList()));
    });
    e.put("create_sevenrooms_reservation", r -> {
      Restaurant x = Posts.restaurant(r, r.num("restaurant_id"));
      String date = date(r.str("date")), time = r.str("time");
      if (x.sevenrooms_id == null || !slots(r, x, date).contains(time))
        throw fail(409, "This table is no longer available");
      Booking b = new Booking();
      b.id = r.store.nextId++;
      b.restaurant = x.id;
      b.party_size = r.num("party_size");
      b.date = date;
      b.time = time;
      b.first_name = r.str("first_name", "");
      b.last_name = r.str("last_name", "");
      b.phone = r.str("phone", "");
      b.email = r.str("email", "");
      r.store.bookings.add(b);
      return o("id", b.id, "restaurant_id", x.id, "date", date, "time", time, "party_size", b.party_size);
    });
  }

  /** The filters several lists share: city_id, cuisine_ids, neighborhood_ids and wanted_by. */
  static Predicate<Restaurant> filters(Req r) {
    int city = r.num("city_id", 0), wanter = r.num("wanted_by", 0);
    List<Integer> cuisines = r.ids("cuisine_ids"), hoods = r.ids("neighborhood_ids");
    Set<Integer> wanted = wanter == 0 ? null : r.store.wantedRestaurants(wanter);
    return x -> (city == 0 || r.store.inCity(x, city)) && (hoods.isEmpty() || hoods.contains(x.neighborhood))
        && (cuisines.isEmpty() || cuisines.stream().anyMatch(c -> has(x.cuisines, c)))
        && (wanted == null || wanted.contains(x.id)) && visible(r, x);
  }

  /** A home-made kitchen shows only to its owner. */
  static boolean visible(Req r, Restaurant x) {
    return x.owner_id == 0 || x.owner_id == r.meId();
  }

  static Stream<Restaurant> wanted(Req r) {
    return r.store.wantedRestaurants(r.me().id).stream().map(r.store.restaurants::get);
  }

  static long posts(Req r, Restaurant x) {
    return r.store.posts.values().stream().filter(p -> p.restaurant == x.id && p.list == 0).count();
  }

  static String text(Req r, Restaurant x) {
    Neighborhood n = r.store.neighborhoods.get(x.neighborhood);
    return (x.name + " " + (n == null ? "" : n.name) + " " + Arrays.stream(x.cuisines)
        .mapToObj(c -> r.store.cuisines.get(c).name).collect(Collectors.joining(" "))).toLowerCase();
  }

  /** Search words come joined by "," or "+" (spaces). */
  static List<String> words(String search) {
    return Arrays.stream(search.toLowerCase().split("[,+\\s]+")).filter(w -> !w.isEmpty()).collect(Collectors.toList());
  }

  static boolean has(int[] ids, int id) {
    return Arrays.stream(ids).anyMatch(i -> i == id);
  }

  /** Nearest to lat, lng first, when they're given; else the best scored. */
  static Comparator<Restaurant> byPlace(Req r) {
    if (!r.has("lat")) return Comparator.comparing(x -> -Views.score(r, x));
    double lat = r.dbl("lat", 0), lng = r.dbl("lng", 0);
    return Comparator.comparing(x -> Store.km(lat, lng, x.lat, x.lng));
  }

  static JsonObject restaurants(Req r, Stream<Restaurant> found, Comparator<Restaurant> sort) {
    return o("restaurants", r.page(found.sorted(sort).collect(Collectors.toList())).stream()
        .map(x -> Views.restaurant(r, x)).collect(Collectors.toList()));
  }

  static JsonObject dishes(Req r, Stream<Dish> found) {
    return o("dishes", r.page(found.collect(Collectors.toList())).stream().map(d -> Views.dish(r, d))
        .collect(Collectors.toList()));
  }

  static String date(String date) {
    try {
      return LocalDate.parse(date).toString();
    } catch (DateTimeParseException e) {
      throw fail(400, "date must be yyyy-MM-dd");
    }
  }

  /** Free times ("19:30") on a date: every half hour while open, up to an hour before closing. */
  static List<String> slots(Req r, Restaurant x, String date) {
    int day = LocalDate.parse(date).getDayOfWeek().getValue() % 7 + 1;
    List<String> out = new ArrayList<>();
    for (int[] open : r.store.hoursOf(x).get("" + day)) {
      int from = open[0] / 100 * 60 + open[0] % 100, to = open[1] / 100 * 60 + open[1] % 100;
      if (to <= from) to += 24 * 60;
      for (int t = from; t <= to - 60 && t < 24 * 60; t += 30) {
        String time = String.format("%02d:%02d", t / 60, t % 60);
        if (r.store.bookings.stream().noneMatch(b -> b.restaurant == x.id && b.date.equals(date) && b.time.equals(time)))
          out.add(time);
      }
    }
    return out;
  }

  static JsonObject slot(String time) {
    int h = Integer.parseInt(time.substring(0, 2));
    return o("time_slot", time, "time_display", (h % 12 == 0 ? 12 : h % 12) + time.substring(2) + (h < 12 ? " AM" : " PM"),
        "shift_category", h < 16 ? "LUNCH" : "DINNER", "is_held", false);
  }
}
