package com.elmenia.login.activities;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elmenia.JobTest;
import com.elmenia.R;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** What the sign-in and onboarding job tests share: typing, tapping and reading what a screen shows. */
abstract class LoginJobBase extends JobTest {

    WelcomeActivity welcome() throws Exception {
        launch();
        return next(WelcomeActivity.class);
    }

    /** Types each text into the field of the id before it: (id, text, id, text, ...). */
    static void type(Activity activity, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    void tap(Activity activity, int id) throws InterruptedException {
        tap(activity.findViewById(id));
    }

    void tap(View view) throws InterruptedException {
        view.performClick();
        settle(100);
    }

    /** The texts of the message bars on the screen, oldest first. */
    static List<String> messages(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getId() == R.id.snackbar_text)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** The message bar shown last. */
    static String message(Activity activity) {
        List<String> texts = messages(activity);
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    /** Asks the app server, with the session the app stored, for what a screen would show. */
    JSONObject ask(String endpointAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.wnd_server) + endpointAndQuery).openConnection();
        c.setRequestProperty("API-TOKEN", app.getString(R.string.wnd_api_token));
        c.setRequestProperty("Cookie", app.getSharedPreferences(app.getString(R.string.prefs_file_name), 0).getString("Cookie", ""));
        try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
