// Stands in for Resy (https://platform.resy.com/1/...): availability from the seeded restaurants
// that have a resy_id and their opening hours, sign-in with a seeded member's account, and booking.
package appserver;

import appserver.Store.Member;
import appserver.Store.Restaurant;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.*;
import java.util.stream.Collectors;

import static appserver.Req.fail;
import static appserver.Req.o;

/**
 * A slot's id is resy_id * 10000 + its time as HHMM. Slots run every half hour from opening until
 * an hour before closing; a booked slot (day and id) is offered no more. A seeded member signs in
 * with the app's e-mail and password and gets the token "resy-" + username.
 */
class Resy {
  static final double NEAR_KM = 25;

  final AppServer app;
  /** "day/id" of each booked slot. */
  final Set<String> booked = new HashSet<>();

  Resy(AppServer app) {
    this.app = app;
  }

  JsonObject answer(String path, Map<String, String> p) {
    switch (path) {
      case "/1/reservation/find": {
        double lat = Double.parseDouble(p.get("lat")), lng = Double.parseDouble(p.get("long"));
        List<JsonObject> found = new ArrayList<>();
        for (Restaurant r : app.restaurants()) {
          if (r.resy_id == 0 || Store.km(lat, lng, r.lat, r.lng) > NEAR_KM) continue;
          List<JsonObject> slots = slots(r, p.get("day"), seats(p));
          if (!slots.isEmpty()) found.add(venue(r, slots));
        }
        return o("available", found);
      }
      case "/1/venue/find": {
        String id = p.get("id");
        return o("available", app.restaurants().stream().filter(r -> r.resy_id != 0 && r.foursquare_id.equals(id))
            .map(r -> venue(r, slots(r, p.get("day"), seats(p)))).collect(Collectors.toList()));
      }
      case "/1/auth/password": {
        String password = p.get("password");
        Member m = app.members().stream().filter(x -> x.email != null && x.email.equalsIgnoreCase(p.get("email"))
            && password != null && password.equals(x.password)).findFirst()
            .orElseThrow(() -> fail(401, "Wrong e-mail or password"));
        return o("token", token(m), "first_name", m.first_name, "last_name", m.last_name);
      }
      case "/1/reservation/book": {
        String token = p.get("auth_token");
        if (app.members().stream().noneMatch(m -> token(m).equals(token)))
          throw fail(401, "Please sign in to Resy");
        int id = Integer.parseInt(p.get("time_id"));
        String day = p.get("day");
        boolean offered = app.restaurants().stream().filter(r -> r.resy_id != 0 && r.resy_id == id / 10000)
            .anyMatch(r -> slots(r, day, seats(p)).stream().anyMatch(s -> s.get("id").getAsInt() == id));
        if (!offered) throw fail(412, "This time is no longer available");
        booked.add(day + "/" + id);
        return o("reservation_id", day + "/" + id);
      }
      default:
        throw fail(404, "No such endpoint: " + path);
    }
  }

  static String token(Member m) {
    return "resy-" + m.username;
  }

  static int seats(Map<String, String> p) {
    return Integer.parseInt(p.getOrDefault("num_seats", "2"));
  }

  static JsonObject venue(Restaurant r, List<JsonObject> slots) {
    return o("id", o("foursquare", r.foursquare_id, "resy", r.resy_id), "reservations", slots);
  }

  /** The free slots on a day (yyyy-MM-dd); a cancellation fee applies at the dearer places. */
  List<JsonObject> slots(Restaurant r, String day, int seats) {
    LocalDate date = LocalDate.parse(day);
    List<JsonObject> out = new ArrayList<>();
    for (int[] h : app.openingHours(r).get("" + (date.getDayOfWeek().getValue() % 7 + 1))) {
      int open = h[0] / 100 * 60 + h[0] % 100, close = h[1] / 100 * 60 + h[1] % 100;
      if (close <= open) close += 24 * 60;
      for (int t = open; t <= close - 60; t += 30) {
        int hhmm = t / 60 % 24 * 100 + t % 60, id = r.resy_id * 10000 + hhmm;
        if (booked.contains(day + "/" + id)) continue;
        String time = String.format("%02d:%02d", hhmm / 100, hhmm % 100);
        JsonObject fee = r.price < 3 ? null
            : o("amount", 25 * seats, "applies", true, "date_cut_off", date.minusDays(1) + "T" + time + ":00");
        out.add(o("id", id, "time_slot", time, "seat_type", "Dining Room", "cancellation", o("fee", fee)));
      }
    }
    return out;
  }
}
