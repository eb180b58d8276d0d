package com.elmenia.main.reservations;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elmenia.JobTest;
import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.util.AnalyticsApplication;

import org.junit.Before;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The reservation jobs' common steps: a member in Manhattan opens the feed's "R" screen. */
abstract class ReservationsJobBase extends JobTest {
    protected MainActivity main;

    /** A fresh process keeps no location, city or tracker from an earlier test (statics outlive one here). */
    @Before
    public void forgetLocation() throws Exception {
        RestaurantFragment.mTracker = null;
        NewReservationFragment.mTracker = null;
    }

    /** The phone's last GPS fix is in Manhattan; the member launches the app and taps "R". */
    protected void openReservations(String user, String password) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7831);
        fix.setLongitude(-73.9712);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        loggedInAs(user, password);
        main = (MainActivity) launch();
        settle(1500);
        main.findViewById(R.id.ivR).performClick();
        settle();
    }

    /** Picks the first city the Places search offers for the typed text. */
    protected void chooseCity(String typed) throws Exception {
        view(R.id.cityConatiner).performClick();
        settle();
        ((EditText) view(R.id.etSearch)).setText(typed);
        settle();
        rows(view(R.id.citiesRecycler)).get(0).performClick();
        settle();
    }

    /** The analytics events sent so far, as "category/action". */
    protected List<String> events() {
        List<String> events = new ArrayList<>();
        for (Map<String, String> hit : ((AnalyticsApplication) app).getDefaultTracker().getHits())
            if ("event".equals(hit.get("&t"))) events.add(hit.get("&ec") + "/" + hit.get("&ea"));
        return events;
    }

    protected Fragment shown() {
        return main.getFragmentManager().findFragmentById(R.id.activity_main_frame_layout);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) shown().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Every row of a list, laid out at once. */
    protected static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 8000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The restaurant names the reservation screen lists, in order. */
    protected List<String> names() {
        List<String> names = new ArrayList<>();
        for (View row : rows(view(R.id.restaurantsRecycler)))
            names.add(((TextView) row.findViewById(R.id.tvRestaurant)).getText().toString());
        return names;
    }

    protected View row(int index) {
        return rows(view(R.id.restaurantsRecycler)).get(index);
    }

    /** The time chips of a row or dialog. */
    protected static List<View> chips(View parent) {
        return rows((RecyclerView) parent.findViewById(R.id.hoursRecycler));
    }

    protected static String chipTime(View chip) {
        return ((TextView) chip.findViewById(R.id.tvTime)).getText().toString();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the date or party-size picker, turns it to the given index and confirms. */
    protected void pick(int container, int index) throws Exception {
        view(container).performClick();
        Dialog picker = dialog();
        ((NumberPicker) picker.findViewById(R.id.datesPicker)).setValue(index);
        picker.findViewById(R.id.btn_okay).performClick();
        settle();
    }

    /** Days from today to the next day the dinner places open (every day but Sunday). */
    protected static int weekday() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 1);
        return day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 2 : 1;
    }
}
