/*
 * Screen where the user types the code sent to their phone during signup and submits it to the
 * server, or asks for the code to be sent again. onCreate wires the verify button and the resend
 * text to onClick and opens the keyboard on the code field. onResume reports a screen view to
 * analytics each time the screen comes back. A verified code moves on to AskForLocationActivity
 * and closes this screen. Empty input, a wrong code, server errors and resend results are shown as
 * snackbar messages.
 */
package com.elmenia.login.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elmenia.R;
import com.elmenia.login.infrastructure.LoginBaseActivity;
import com.elmenia.login.infrastructure.Validate;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyNumberActivity extends LoginBaseActivity implements View.OnClickListener {

    private AnalyticsApplication analytics;
    private Tracker mTracker;

    private EditText codeET;
    private String verifyCode;
    private TextView resendTV;
    private Handler handler;


    @Override
    protected void onResume() {
        // The tracker is fetched and the screen view sent on every resume, not only on first
        // creation, so each return to this screen is counted.
        super.onResume();
        analytics = (AnalyticsApplication) getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("Onboarding - SignupEmail - VerifyNumber");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_number);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_verify_toolbar);
        // An empty title keeps the toolbar from showing the default activity label.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        codeET = (EditText) findViewById(R.id.activity_verify_code_verification_edit_text);
        findViewById(R.id.activity_verify_number_resend_text_view).setOnClickListener(this);
        findViewById(R.id.activity_verify_number_btn).setOnClickListener(this);
        handler = new Handler();

        // Forces the soft keyboard open and focuses the code field, so the user can type the code
        // straight away.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        codeET.requestFocus();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_verify_number_btn:

                // Whitespace-only input counts as empty: it stops here with a message and sends no
                // request.
                verifyCode = codeET.getText().toString().trim();
                if (verifyCode == null || verifyCode.isEmpty()) {
                    startAnimationWithError("please insert the code we've sent or try the resend button");
                    return;
                }

                String verificationCode = codeET.getText().toString().trim();

                // The trimmed code is posted to verify_member_phone together with the session
                // cookie.
                new WNDhttpRequest.Builder(this, "verify_member_phone", HttpMethod.POST)
                        .addParams("code", verificationCode)
                        .sendCookie()
                        .build(new OnServerResponseListener() {
                            @Override
                            public void onSuccess(JSONObject result, Handler handler) {
                                Log.d("TAG", "verifyNumber onSuccess");
                                try {
                                    // Only "verified": true moves on. A false value shows an error,
                                    // and a missing key is only logged in the catch below.
                                    if (result.getBoolean("verified")) {
                                        // UI work is posted through the handler passed to
                                        // onSuccess rather than run directly inside the callback.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(VerifyNumberActivity.this, AskForLocationActivity.class);
                                                // After starting the next step, finish() drops this
                                                // screen so Back does not return to code entry.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                    } else {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                startAnimationWithError("The code is incorrect, please try again or use the resend button");
                                            }
                                        });
                                    }


                                } catch (JSONException e) {
                                    Log.d("TAG", "verifyNumber onSuccess catch error: " + e);
                                }
                            }

                            @Override
                            public void onFailure(JSONObject error) {
                                Log.d("TAG", "verifyNumber onFailure error: " + error);
                                // The message comes from the "error" key when it is present; if
                                // reading it fails, the whole error JSON is shown instead.
                                String errorMsg = null;
                                try {
                                    errorMsg = error.getString("error");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    errorMsg = error.toString();
                                }
                                Validate.showSnackBar(errorMsg, findViewById(android.R.id.content));
                            }
                        });
                break;
            case R.id.activity_verify_number_resend_text_view:
                // Resending re-submits the "phone" extra from the launching intent through
                // update_member, for the member of the session cookie.
                new WNDhttpRequest.Builder(this, "update_member", HttpMethod.POST)
                        .addParams("phone", getIntent().getStringExtra("phone"))
                        .sendCookie()
                        .build(new OnServerResponseListener() {
                            @Override
                            public void onSuccess(JSONObject result, Handler handler) {
                                // Both outcomes of a resend only show a snackbar; the code field
                                // is left as it is.
                                startAnimationWithError("Sent!");
                            }

                            @Override
                            public void onFailure(JSONObject error) {
                                startAnimationWithError("Error occured while sending SMS");
                            }
                        });
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow simply closes this screen; any other menu item is reported as
            // not handled.
            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }

    /**
     * Only shows the message as a snackbar on the activity's content root; empty input, a wrong
     * code and resend results are all reported through it.
     */
    public void startAnimationWithError(String error) {
        Validate.showSnackBar(error, findViewById(android.R.id.content));
    }


}
