/*
 * Shared helpers for the drawer tests. start() signs in and launches MainActivity into main, which
 * every other helper reads, so a subclass must call start or launchMain first. The view helpers
 * look inside whichever fragment currently fills the main frame. openDrawer and slide drive the
 * DrawerLayout by touching the profile tab and then forcing its scroll to finish. call() posts to
 * the server with the stored session cookie, as the member's other device would.
 */
package com.elmenia.main;

import android.app.Dialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmenia.JobTest;
import com.elmenia.R;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Base of the drawer's jobs: a member's session, and the drawer opened from the profile tab. */
public abstract class DrawerJob extends JobTest {
    /**
     * Null until launchMain runs.
     */
    protected MainActivity main;

    protected void start(String user, String password) throws Exception {
        loggedInAs(user, password);
        launchMain();
    }

    protected void launchMain() throws Exception {
        main = (MainActivity) launch();
        settle(1500);
    }

    /** A POST to the app server with the stored session (the member's other device). */
    protected JSONObject call(String endpoint, String params) throws Exception {
        // Mode 0 is MODE_PRIVATE; these are the same preferences the app keeps its session cookie
        // in.
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.prefs_file_name), 0);
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.wnd_server) + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("API-TOKEN", app.getString(R.string.wnd_api_token));
        // With no stored cookie an empty Cookie header is sent.
        c.setRequestProperty("Cookie", prefs.getString("Cookie", ""));
        try (OutputStream out = c.getOutputStream()) {
            out.write(params.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        if (c.getHeaderField("Set-Cookie") != null)
            prefs.edit().putString("Cookie", c.getHeaderField("Set-Cookie")).commit();
        try (InputStream in = c.getInputStream()) {
            // The body must be a JSON object; any other body throws.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Taps the profile tab (a touch down, and up 100 ms later) and lets the drawer slide open. */
    protected void openDrawer() throws Exception {
        // The tab layout's first child holds the tabs, and the fifth one (index 4) is the profile
        // tab.
        View tab = ((ViewGroup) main.<ViewGroup>findViewById(R.id.activity_main_bottom_tabs).getChildAt(0)).getChildAt(4);
        long t = SystemClock.uptimeMillis();
        // A down and an up at (1, 1), the up 100 ms after the down, so the tab sees a complete
        // touch.
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
        slide();
    }

    /**
     * row is the view id of a drawer entry; the drawer is opened first so the entry can be tapped.
     */
    protected void openRow(int row) throws Exception {
        openDrawer();
        main.findViewById(row).performClick();
        slide();
    }

    /** Lets the drawer's slide run out: it moves in computeScroll, which only drawing calls, and nothing draws here. */
    protected void slide() throws Exception {
        settle(1000);
        // Called directly because nothing draws in these tests, so the slide would otherwise never
        // move.
        main.<DrawerLayout>findViewById(R.id.activity_main_drawer_layout).computeScroll();
        settle();
    }

    protected Fragment shown() {
        return main.getFragmentManager().findFragmentById(R.id.activity_main_frame_layout);
    }

    /**
     * The cast is unchecked; a wrong type fails where the caller uses the view.
     */
    protected <T extends View> T view(int id) {
        return shown().getView().findViewById(id);
    }

    protected void back() throws Exception {
        main.onBackPressed();
        slide();
    }

    protected void tap(int id) throws Exception {
        view(id).performClick();
        settle(500);
    }

    protected void type(int id, String text) throws Exception {
        this.<TextView>view(id).setText(text);
        settle(500);
    }

    protected String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    /** Types into the text field of the dialog on top and taps its okay button. */
    protected Dialog answer(int field, String text) throws Exception {
        // The field id is looked up inside the dialog, not the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.<TextView>findViewById(field).setText(text);
        dialog.findViewById(R.id.btn_okay).performClick();
        settle(500);
        return dialog;
    }

    protected String snackbar() {
        TextView bar = main.findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar is in the tree.
        return bar == null ? null : bar.getText().toString();
    }

    protected View row(int list, int position) throws Exception {
        settle(100);
        // The short settle lets the list lay out; an unlaid position gives a null holder and fails
        // here.
        return this.<RecyclerView>view(list).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row at this position: its list_item_container, which holds the row's listener. */
    protected void tapRow(int list, int position) throws Exception {
        View row = row(list, position);
        View container = row.findViewById(R.id.list_item_container);
        (container != null ? container : row).performClick();
        settle(500);
    }

    /** The visible texts of each row that the list shows, joined by " | ". */
    protected List<String> rows(int list) throws Exception {
        settle(100);
        RecyclerView recycler = view(list);
        List<String> out = new ArrayList<>();
        // Walks only the attached children, so rows scrolled out of view are not listed.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(recycler.getChildAt(i), texts);
            out.add(String.join(" | ", texts));
        }
        return out;
    }

    private static void texts(View v, List<String> out) {
        // Hidden and blank texts are skipped. A row holding "ana", an empty label and "Ana Lopez"
        // becomes "ana | Ana Lopez".
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().trim().length() > 0)
            out.add(((TextView) v).getText().toString().trim());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
