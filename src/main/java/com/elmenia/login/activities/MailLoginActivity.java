/*
 * Email sign-up screen that collects a username, full name, email, optional mobile number with a
 * country code from a picker, and a password, then POSTs "create_member". onCreate calls findViews
 * first, so the toolbar and fields exist before the action bar is set up and focus is requested.
 * Each field's focus changes show or hide its own underline image. onClick checks the fields in
 * order and stops at the first one that fails. It then shows a progress view and sends the
 * request, which saves the cookie. On success the returned Member is stored and the screen moves
 * to VerifyNumberActivity if a phone was entered, or to AskForLocationActivity otherwise. onResume
 * fetches the analytics tracker that onClick uses for the signup event.
 */
package com.elmenia.login.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.rilixtech.CountryCodePicker;
import com.elmenia.R;
import com.elmenia.login.infrastructure.LoginBaseActivity;
import com.elmenia.login.infrastructure.Validate;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;

import org.json.JSONException;
import org.json.JSONObject;

public class MailLoginActivity extends LoginBaseActivity implements View.OnFocusChangeListener, View.OnClickListener{

    private EditText userNameET, fullNameET, emailET, mobileET, passET;
    private ImageView userUnderLineIV, nameUnderLineIV, emailUnderLineIV, mobileUnderLineIV, passUnderLineIV;
    private Toolbar toolbar;
    /**
     * Created in findViews on the thread that runs onCreate. It is used only to hide the progress
     * view after a delay.
     */
    private Handler handler;
    private View largeProgressBar;
    private Button createBtn;
    /**
     * Assigned in onResume, which Android runs before the user can tap, so onClick can use it for
     * its event hit.
     */
    private Tracker mTracker;
    private AnalyticsApplication analytics;
    /**
     * The country code followed by the mobile digits, or "" when no mobile was typed. It is sent
     * as "phone" and handed to VerifyNumberActivity.
     */
    private String finalPhone;
    private CountryCodePicker codePicker;

    private void findViews(){
        toolbar = (Toolbar) findViewById(R.id.activity_mail_login_toolbar);
        userNameET = (EditText)findViewById(R.id.activity_mail_login_username_edit_text);
        fullNameET = (EditText)findViewById(R.id.activity_mail_login_name_edit_text);
        emailET = (EditText)findViewById(R.id.activity_mail_login_email_edit_text);
        mobileET = (EditText)findViewById(R.id.activity_mail_login_mobile_edit_text);
        passET = (EditText)findViewById(R.id.activity_mail_login_pass_edit_text);
        codePicker = (CountryCodePicker) findViewById(R.id.ccp);
        String fontLocation = "fonts/";
        String[] fonts = getResources().getStringArray(R.array.fonts_types);
        // Takes the entry at index 2 of fonts_types, so the array needs at least three entries or
        // this throws ArrayIndexOutOfBoundsException. The typeface is then loaded from the asset
        // path "fonts/" plus that name.
        String fontName = fonts[Integer.parseInt("2")];
        Typeface typeface = Typeface.createFromAsset(getAssets(), fontLocation + fontName);
        codePicker.setTypeFace(typeface);
        createBtn = (Button)findViewById(R.id.activity_mail_login_create_btn);
        createBtn.setOnClickListener(this);
        // This activity is the single focus listener for all five fields, and onFocusChange tells
        // them apart by view id.
        userNameET.setOnFocusChangeListener(this);
        fullNameET.setOnFocusChangeListener(this);
        emailET.setOnFocusChangeListener(this);
        mobileET.setOnFocusChangeListener(this);
        passET.setOnFocusChangeListener(this);
        userUnderLineIV = (ImageView)findViewById(R.id.activity_mail_username_under_line_image);
        nameUnderLineIV = (ImageView)findViewById(R.id.activity_mail_name_under_line_image);
        emailUnderLineIV = (ImageView)findViewById(R.id.activity_mail_email_under_line_image);
        mobileUnderLineIV = (ImageView)findViewById(R.id.activity_mail_mobile_under_line_image);
        passUnderLineIV = (ImageView)findViewById(R.id.activity_mail_pass_under_line_image);
        handler = new Handler();
        largeProgressBar = findViewById(R.id.large_progress_bar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // [START screen_view_hit]
        analytics = (AnalyticsApplication) getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("Onboarding - SignupEmail - CreateAccount");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // [END screen_view_hit]
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_login_activity);
        findViews();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);      // for up button
        getSupportActionBar().setTitle("");

        // Make keyboard pops out
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
        userNameET.requestFocus();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The focused field's underline becomes VISIBLE. When focus leaves, it becomes INVISIBLE,
        // which keeps its layout space so the form does not shift. Views with other ids change
        // nothing.
        switch (v.getId()){
            case R.id.activity_mail_login_username_edit_text:
                if (hasFocus)
                    userUnderLineIV.setVisibility(View.VISIBLE);
                else
                    userUnderLineIV.setVisibility(View.INVISIBLE);
                break;
            case R.id.activity_mail_login_name_edit_text:
                if (hasFocus)
                    nameUnderLineIV.setVisibility(View.VISIBLE);
                else
                    nameUnderLineIV.setVisibility(View.INVISIBLE);
                break;
            case R.id.activity_mail_login_email_edit_text:
                if (hasFocus)
                    emailUnderLineIV.setVisibility(View.VISIBLE);
                else
                    emailUnderLineIV.setVisibility(View.INVISIBLE);
                break;
            case R.id.activity_mail_login_mobile_edit_text:
                if (hasFocus)
                    mobileUnderLineIV.setVisibility(View.VISIBLE);
                else
                    mobileUnderLineIV.setVisibility(View.INVISIBLE);
                break;
            case R.id.activity_mail_login_pass_edit_text:
                if (hasFocus)
                    passUnderLineIV.setVisibility(View.VISIBLE);
                else
                    passUnderLineIV.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Log.d("TAG", "clicked!");
        // Validation runs as username, full name, email, then password. The first validator that
        // returns null ends the click before any request or analytics event.
        String uName = Validate.validateUserName(userNameET, findViewById(android.R.id.content));
        if (uName == null)
            return;
        final String fName = Validate.validateName(fullNameET, findViewById(android.R.id.content));
        if (fName == null)
            return;
        final String mail = Validate.validateEmail(emailET, findViewById(android.R.id.content));
        if (mail == null)
            return;
        // Both values sit in one-element final arrays so the anonymous response listener can read
        // them, and can write phone[0].
        final String[] phone = {mobileET.getText().toString().trim()};
        // The picker's int code becomes text by concatenation, e.g. 20 becomes "20". Such a string
        // is never empty, so countryCodeF below always holds the code.
        final String[] countryCode = {"" + codePicker.getSelectedCountryCodeAsInt()};
        String pass = Validate.validatePassword(passET, findViewById(android.R.id.content));
        if (pass == null)
            return;
        // The name is split at the first space: token 0 is the first name and token 1, the rest,
        // the last name. For example, "Ana Maria Lopez" sends "Ana" and "Maria Lopez". A single
        // word sends an empty last name.
        final String[] name = fName.split(" ", 2);
        // The mobile number is optional: empty passes, but any non-empty entry shorter than 9
        // characters is rejected. For example, "12345678" fails and "123456789" passes. The check
        // counts characters, not only digits.
        if (!phone[0].isEmpty() && phone[0].length() < 9) {
            startAnimationWithError("Phone number must be at least 9 digits.");
            return;
        }
        String countryCodeF = countryCode[0].isEmpty() ? null : countryCode[0];
        String mobileF = phone[0].isEmpty() ? null : phone[0];
        // Example: code "20" and mobile "1001234567" give "201001234567". With no mobile the value
        // stays "", and the later "phone" parameter is "".
        finalPhone = "";
        if (mobileF != null)
            finalPhone = countryCodeF + mobileF;
        else
            finalPhone = "";
        // The progress view is hidden 2000 ms later whatever the server does, so it does not track
        // the request's real duration.
        displayLoadingIndicator(largeProgressBar);
        new WNDhttpRequest.Builder(this, "create_member", HttpMethod.POST)
            .addParams("username", uName)
            .addParams("password", pass)
            .addParams("first_name", name[0])
            .addParams("last_name", (name.length > 1)? name[1] : "")
            .addParams("email", mail)
            .addParams("phone", finalPhone)
            .addParams("phone_cc", countryCodeF)
            .saveCookie()
            .build(new OnServerResponseListener() {
                @Override
                public void onSuccess(JSONObject response, Handler handler) {
                    // The whole response is mapped onto Member with Gson and stored as the current
                    // member before any screen change.
                    Member.updateCurrentMember(new Gson().fromJson(response.toString(), Member.class));
                    if (!phone[0].isEmpty()){
                        phone[0] = countryCode[0] + phone[0];
                        Intent i = new Intent(MailLoginActivity.this,
                                VerifyNumberActivity.class);
                        i.putExtra("phone", finalPhone);
                        // finish() after startActivity takes the sign-up screen off the back
                        // stack, so back does not return to the form.
                        startActivity(i);
                        finish();
                    } else {
                        Intent i = new Intent(MailLoginActivity.this, AskForLocationActivity.class);
                        startActivity(i);
                        finish();
                    }
                }

                @Override
                public void onFailure(JSONObject response) {
                    Log.d("TAG", "failure: " + response);
                    try {
                        // As on the reset screen, a failure body without "error" only prints a
                        // stack trace.
                        showSnackBar(response.getString("error"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        // Sent for every click that passes validation, right after the request starts and before
        // any reply arrives.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Onboarding-CreateProfile-Email")
                .setAction("SignupTapped")
                .build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home){
            // Up goes through onBackPressed, so it behaves the same as the system back key.
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Displays the given error string in a snack bar.
     * @param error string will display on the Snackbar.
     */
    public void startAnimationWithError(String error){
        showSnackBar(error);
    }

    /**
     * Display Large progress bar (saving) indicator.
     * Hide it after 2000 ms
     * @param largeProgressBar progress bar that needed to be displayed.
     */
    private void displayLoadingIndicator(final View largeProgressBar){
        // Each call posts its own hide and nothing cancels earlier posts. With overlapping calls,
        // the view disappears 2000 ms after the first call.
        largeProgressBar.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                largeProgressBar.setVisibility(View.GONE);
            }
        }, 2000);
    }
}
