/*
 * Tests table booking through the three reservation providers, using ReservationsJobBase to open
 * the "R" screen from a Manhattan location and pick dates, party sizes, rows and time chips.
 * Bookings start either from a time chip on a list row or from a restaurant's reservation button,
 * which opens a dialog of times. Each test checks the confirmation dialog's text and its closing,
 * then checks the effect through the analytics events, the server's member data or the Resy venue
 * times. linkResy and resyTimes talk to the server and the Resy endpoint over HTTP directly,
 * without going through the app.
 */
package com.elmenia.main.reservations;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.main.globals.restaurant.RestaurantFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import appserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Book a table through SevenRooms, Resy or OpenTable. */
public class BookTableJobTest extends ReservationsJobBase {

    @Test
    public void sevenRoomsFromATimeChip() throws Exception {
        openReservations("ana", "secret11");
        pick(R.id.dateContainer, weekday());
        // Party index 3 gives the "4 people" the dialog text then shows.
        pick(R.id.numberContainer, 3);
        chips(row(0)).get(0).performClick();
        settle();
        Dialog booking = dialog();
        assertEquals("4 people at Tony's Corner Pizza on " + day(weekday()) + " at 12:00",
                ((TextView) booking.findViewById(R.id.tv_dialog_message)).getText().toString());

        EditText name = booking.findViewById(R.id.username_edit_text);
        name.setText("Ana");
        ((EditText) booking.findViewById(R.id.phone_edit_text)).setText("5555550101");
        ((EditText) booking.findViewById(R.id.mail_edit_text)).setText("ana@example.com");
        booking.findViewById(R.id.btn_book).performClick();
        settle();
        // A single word is rejected as a name; the booking dialog stays open with the error on the
        // name field.
        assertEquals("Must enter full name", name.getError().toString());

        name.setText("Ana Lopez");
        booking.findViewById(R.id.btn_book).performClick();
        settle();
        assertFalse(booking.isShowing());
        // The event's category is Reservations for a booking from the list, against Restaurant for
        // one from the restaurant page.
        assertTrue(events().contains("Reservations/7RoomsReservationSuccessfullyMade"));
        // the table is taken: the same day no longer offers it
        pick(R.id.dateContainer, weekday());
        // The 12:00 table just booked is gone, so the same day's first chip is now 12:30.
        assertEquals("12:30", chipTime(chips(row(0)).get(0)));
    }

    @Test
    public void sevenRoomsFromTheRestaurantsReservationButton() throws Exception {
        openReservations("ana", "secret11");
        // Row 1 is Harbor Oyster Bar in the Manhattan order that ReservationsJobTest expects.
        row(1).performClick();
        settle();
        assertTrue(shown() instanceof RestaurantFragment);
        view(R.id.reservationBtn).performClick();
        settle();
        Dialog times = dialog();
        main.recreate(); // the phone is turned while the dialog is shown
        settle();
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown.isShowing() && shown.findViewById(R.id.ivNextDate) != null) times = shown;
        // Pressing next-date weekday() times moves the dialog to the same open day that weekday()
        // gives the pickers.
        for (int i = 0; i < weekday(); i++) times.findViewById(R.id.ivNextDate).performClick();
        settle();
        assertEquals("17:30", chipTime(chips(times.getWindow().getDecorView()).get(0)));
        chips(times.getWindow().getDecorView()).get(0).performClick();
        times.findViewById(R.id.btn_book).performClick();
        settle();
        Dialog booking = dialog();
        ((EditText) booking.findViewById(R.id.username_edit_text)).setText("Ana Lopez");
        ((EditText) booking.findViewById(R.id.phone_edit_text)).setText("5555550101");
        ((EditText) booking.findViewById(R.id.mail_edit_text)).setText("ana@example.com");
        booking.findViewById(R.id.btn_book).performClick();
        settle();
        assertFalse(booking.isShowing());
        assertTrue(events().contains("Restaurant/7RoomsReservationSuccessfullyMade"));
        times.findViewById(R.id.ivPlusPeople).performClick();
        settle();
        // After the 17:30 booking and one more person added, the first chip offered is 18:00.
        assertEquals("18:00", chipTime(chips(times.getWindow().getDecorView()).get(0)));
    }

    @Test
    public void resyWithoutATokenSignsInFirst() throws Exception {
        openReservations("ana", "secret11");
        // Row 3 is Sakura Street, the Resy place, whose button here opens the Resy sign-in because
        // ana has no Resy token.
        row(3).performClick();
        settle();
        view(R.id.reservationBtn).performClick();
        settle();
        assertTrue(shown() instanceof ResyFragment);
        ((EditText) view(R.id.etResyEmail)).setText("ana@example.com");
        ((EditText) view(R.id.etResyPassword)).setText("secret12");
        view(R.id.resySignInBtn).performClick();
        settle();
        // A wrong password puts the error on the password field and keeps the Resy sign-in screen.
        assertEquals("Wrong e-mail or password", ((EditText) view(R.id.etResyPassword)).getError().toString());

        ((EditText) view(R.id.etResyPassword)).setText("secret11");
        view(R.id.resySignInBtn).performClick();
        settle();
        // A successful sign-in stores the token on ana's server record, then returns to the
        // restaurant page.
        assertEquals("resy-ana", member("ana").resy_token);
        assertTrue(shown() instanceof RestaurantFragment);
        bookFirstResyTime();
    }

    @Test
    public void resyWithATokenFromATimeChip() throws Exception {
        linkResy("ben", "secret22");
        openReservations("ben", "secret22");
        pick(R.id.dateContainer, weekday());
        chips(row(3)).get(0).performClick();
        settle();
        Dialog confirm = dialog();
        assertEquals("2 people at Sakura Street on " + day(weekday()) + " at 17:30",
                ((TextView) confirm.findViewById(R.id.tv_dialog_message)).getText().toString());
        confirm.findViewById(R.id.btn_book).performClick();
        settle();
        assertFalse(confirm.isShowing());
        // The times are searched in the raw response text with quotes, so "\"17:30\"" only matches
        // 17:30 as a whole value.
        assertFalse(resyTimes("fsq-102", day(weekday())).contains("\"17:30\""));
    }

    @Test
    public void openTableShowsTheRestaurantsPage() throws Exception {
        openReservations("ana", "secret11");
        chooseCity("Tel");
        // In Tel Aviv the first row is the OpenTable place, whose check button opens its page in a
        // WebView.
        row(0).findViewById(R.id.checkBtn).performClick();
        settle();
        assertTrue(shown() instanceof OpenTableFragment);
        assertEquals("https://www.opentable.com/restaurant/profile/1502,16780",
                shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl());
    }

    /** From the restaurant's reservation button: the first Resy time of the next open day. */
    private void bookFirstResyTime() throws Exception {
        Dialog times = dialog();
        for (int i = 0; i < weekday(); i++) times.findViewById(R.id.ivNextDate).performClick();
        settle();
        chips(times.getWindow().getDecorView()).get(0).performClick();
        times.findViewById(R.id.btn_book).performClick();
        settle();
        Dialog confirm = dialog();
        assertTrue(((TextView) confirm.findViewById(R.id.tv_dialog_message)).getText().toString()
                .startsWith("2 people at Sakura Street"));
        confirm.findViewById(R.id.btn_book).performClick();
        settle();
        assertFalse(confirm.isShowing());
        assertFalse(times.isShowing());
        // Both the confirmation dialog and the times dialog close once the booking is made.
        assertFalse(resyTimes("fsq-102", day(weekday())).contains("\"17:30\""));
    }

    private static String day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, fromToday);
        // Formats the device's local date, offset by the given days, as year-month-day, the same
        // form the dialogs and resyTimes use.
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    private Store.Member member(String username) {
        // Scans the server's members and fails with the username when none matches.
        for (Store.Member m : server.members()) if (m.username.equals(username)) return m;
        throw new AssertionError(username);
    }

    /** The member linked a Resy account in an earlier session. */
    private void linkResy(String username, String password) throws Exception {
        loggedInAs(username, password);
        // loggedInAs leaves the session cookie in the app's preferences, and it is reused so the
        // request acts as that member.
        String cookie = app.getSharedPreferences(app.getString(R.string.prefs_file_name), 0).getString("Cookie", null);
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.wnd_server) + "update_member").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("API-TOKEN", app.getString(R.string.wnd_api_token));
        c.setRequestProperty("Cookie", cookie);
        try (OutputStream out = c.getOutputStream()) {
            // The form body sets resy_token to "resy-" plus the username, the same shape the
            // sign-in test expects ("resy-ana").
            out.write(("resy_token=resy-" + username).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** What the Resy replacement offers at a venue on a day. */
    private static String resyTimes(String foursquareId, String day) throws Exception {
        // The seat count is fixed at 2, so only two-person availability is checked.
        URL url = new URL("https://platform.resy.com/1/venue/find?id=" + foursquareId
                + "&provider=foursquare&day=" + day + "&num_seats=2");
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
