/*
 * Finishes signing up a new member who arrived through Facebook. The launching intent supplies the
 * Facebook token, the profile picture URL, first and last names and an email, and the email fills
 * the email field. When the user taps create, the chosen username and the email are validated and
 * posted with the token and names to the Facebook login endpoint. A successful reply becomes the
 * current Member and is written to the shared preferences. The user is then sent on to
 * SuggestedUsersActivity with the Facebook image.
 */
package com.elmenia.login.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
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

public class FacebookSignUpActivity extends LoginBaseActivity implements View.OnFocusChangeListener, View.OnClickListener {

    /**
     * Facebook access token passed in by the previous screen. It is posted unchanged, even though
     * the local SDK session is logged out before the request.
     */
    private String token;
    private String profilePicUrl;

    private ImageView  nameUnderLineIV;
    private ImageView emailUnderLineIV;

    private Button createBtn;

    private EditText userNameET;
    private EditText emailET;

    private AnalyticsApplication analytics;
    private Tracker mTracker;

    /**
     * Editor on the private "prefs" file. The member's id, username, full name and image URL are
     * committed through it after signup.
     */
    private SharedPreferences.Editor editor;

    private String userName;
    /**
     * Starts as the email from the intent and is replaced by the validated field value when create
     * is tapped.
     */
    private String email;

    private String firstName;
    private String lastName;

    private void findViews() {

        nameUnderLineIV = (ImageView) findViewById(R.id.activity_facebook_name_under_line_image);
        emailUnderLineIV = (ImageView) findViewById(R.id.activity_facebook_email_under_line_image);

        createBtn = (Button) findViewById(R.id.activity_facebook_create_btn);

        userNameET = (EditText) findViewById(R.id.activity_facebook_user_name_edit_text);
        emailET = (EditText) findViewById(R.id.activity_facebook_email_edit_text);

    }

    @Override
    protected void onResume() {
        super.onResume();
        analytics = (AnalyticsApplication) getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("Onboarding - SignupFacebook" + " - " + "UsernameEmail");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_facebook_sign_up);

        SharedPreferences preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        editor = preferences.edit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_facebook_sign_up_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViews();


        // Each extra is null if the previous screen did not supply it. The null values are passed
        // on to the request as they are.
        Intent intent = getIntent();
        token = intent.getStringExtra("token");
        profilePicUrl = intent.getStringExtra("profile_pic_url");
        firstName = intent.getStringExtra("firstname");
        lastName = intent.getStringExtra("lastname");
        email = intent.getStringExtra("email");
        // SET EMAIL
        emailET.setText(email);

        userNameET.setOnFocusChangeListener(this);
        emailET.setOnFocusChangeListener(this);

        createBtn.setOnClickListener(this);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        userNameET.requestFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home :
                // Home just finishes the activity, which returns to whatever screen launched it.
                finish();
                return true;
        }

        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        switch (v.getId()) {

            case R.id.activity_facebook_email_edit_text:

                if(hasFocus)
                    emailUnderLineIV.setVisibility(View.VISIBLE);

                else
                    emailUnderLineIV.setVisibility(View.INVISIBLE);

                break;

            case R.id.activity_facebook_user_name_edit_text:

                if(hasFocus)
                    nameUnderLineIV.setVisibility(View.VISIBLE);

                else
                    nameUnderLineIV.setVisibility(View.INVISIBLE);
                break;
        }

    }

    /**
     * Only createBtn registers this listener, so the view id is not checked. Validation stops at
     * the first failure, username before email, and the validators return null to signal that
     * failure.
     */
    @Override
    public void onClick(View v) {

        userName = Validate.validateUserName(userNameET, findViewById(android.R.id.content));
        if(userName == null)
            return;

        email = Validate.validateEmail(emailET, findViewById(android.R.id.content));
        if (email == null)
            return;

        // Ends the local Facebook SDK session before the request. The token captured from the
        // intent is still what gets sent.
        if (AccessToken.getCurrentAccessToken() != null)
            LoginManager.getInstance().logOut();

        loginFacebook();

        mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CreateProfile-FacebookEmail")
                        .setAction("SignupTapped")
                        .build()
        );
    }

    private void loginFacebook() {

        // LOGIN MEMBER FACEBOOK

        new WNDhttpRequest.Builder(this, "login_facebook", HttpMethod.POST)
                .addParams("token", token)
                .addParams("username", userName)
                .addParams("email", email)
                .addParams("first_name", firstName)
                .addParams("last_name", lastName)
                .saveCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject headers, Handler threadHandler) {
                        Log.d("TAG", "login success: " + headers.toString());

                        // Parsed once and used both as the current member and as the source of the
                        // values stored in preferences.
                        Member member = new Gson().fromJson(headers.toString(), Member.class);

                        Member.updateCurrentMember(member);

                        // WRITE SHARED PREFERENCES
                        editor.putInt("userID", member.getId())
                                .putString("userName", member.getUsername())
                                .putString("fullName", member.getFirst_name() + " " + member.getLast_name())
                                .putString("imageUrl", member.getImage_url())
                                .commit();

                        Intent intent = new Intent(FacebookSignUpActivity.this, SuggestedUsersActivity.class);
                        // isFromFacebook and facebook_image tell SuggestedUsersActivity how the
                        // user signed up and which picture to use.
                        intent.putExtra("isFromFacebook", true);
                        intent.putExtra("facebook_image", profilePicUrl);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onFailure(JSONObject headers) {
                        try {
                            // Shows the server's "error" message in a snackbar. If that key is
                            // absent, getString throws and only the stack trace is printed.
                            Validate.showSnackBar(headers.getString("error").toString(), findViewById(android.R.id.content));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
