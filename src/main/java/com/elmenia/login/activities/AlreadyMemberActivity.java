/*
 * Signs an existing member in by one of three routes and, when the server accepts, opens
 * MainActivity. The routes are a typed username or email with a password, Facebook, and Twitter.
 * Facebook and Twitter first authorize through their SDKs. Their results come back through
 * onActivityResult, which sends them to the handler that loginType names. The Facebook token or
 * the Twitter token and secret are then posted to the server. Each route stores the returned JSON
 * as the current Member and asks the request to save its cookie. The tracker set in onResume
 * records screen views and button taps.
 */
package com.elmenia.login.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.elmenia.R;
import com.elmenia.login.infrastructure.LoginBaseActivity;
import com.elmenia.login.infrastructure.Validate;
import com.elmenia.main.MainActivity;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class AlreadyMemberActivity extends LoginBaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Created in findViews before facebookCallback registers with it, and fed activity results
     * when loginType is "facebook".
     */
    private CallbackManager callbackManager;

    private View largeProgressBar;
    /**
     * Main-thread handler, used only to hide the progress bar after a fixed delay. It must exist
     * before displayLoadingIndicator runs.
     */
    private Handler handler;

    private EditText userET;
    private EditText passET;

    private ImageView passUnderLineIV;
    private ImageView userUnderLineIV;
    private ImageView forgotPassIV;

    private Button doneBtn;
    private ImageButton facebookBtn;
    private ImageButton twitterkBtn;

    private AnalyticsApplication analytics;
    /**
     * Assigned in onResume, which always runs before any click handler can send events through it.
     */
    private Tracker mTracker;

    private SharedPreferences.Editor editor;

    private String name;
    private String pass;

    private TwitterAuthClient twitterAuthClient;
    /**
     * Set to "facebook" or "twitter" just before each SDK flow starts, so onActivityResult knows
     * which client gets the result. It stays null until either button is tapped.
     */
    private String loginType;

    /**
     * Besides looking up views, it wires the social buttons, creates the callback manager and then
     * registers the Facebook callback on it, and initializes Twitter. It also forces the soft
     * keyboard open with focus on the user field. The done and forgot-password listeners are
     * attached afterwards in onCreate.
     */
    private void findViews() {


        userET = (EditText) findViewById(R.id.activity_already_member_user_edit_text);
        passET = (EditText) findViewById(R.id.activity_already_member_pass_edit_text);

        passUnderLineIV = (ImageView) findViewById(R.id.already_member_pass_under_line);
        forgotPassIV = (ImageView) findViewById(R.id.activity_already_member_forgot_pass_image_view);
        userUnderLineIV = (ImageView) findViewById(R.id.activity_already_member_user_under_line);

        doneBtn = (Button) findViewById(R.id.activity_already_member_done_btn);
        facebookBtn = (ImageButton) findViewById(R.id.activity_already_member_facebook_btn);
        twitterkBtn = (ImageButton) findViewById(R.id.activity_already_member_twiter_btn);

        facebookBtn.setOnClickListener(this);
        twitterkBtn.setOnClickListener(this);

        // Must come before facebookCallback(), which registers against this manager.
        callbackManager = CallbackManager.Factory.create();

        facebookCallback();

        Twitter.initialize(this);

        handler = new Handler();
        largeProgressBar = findViewById(R.id.large_progress_bar);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard straight away so the user can type into the focused user
        // field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        userET.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        analytics = (AnalyticsApplication) getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("Onboarding");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_already_member);

        // Runs before findViews, because findViews reaches LoginManager through
        // facebookCallback().
        FacebookSdk.sdkInitialize(this);

        SharedPreferences preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        editor = preferences.edit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_already_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViews();
        forgotPassIV.setOnClickListener(this);
        doneBtn.setOnClickListener(this);
        userET.setOnFocusChangeListener(this);
        passET.setOnFocusChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home :
                onBackPressed();
                return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.activity_already_member_done_btn:

                // Each validator returns null on bad input, and the click stops there. Only when
                // both the name and the password pass does it go on to hide the keyboard and log
                // in.
                name = Validate.validateUserName(userET, findViewById(android.R.id.content));
                if (name == null)
                    return;

                pass = Validate.validatePassword(passET, findViewById(android.R.id.content));
                if (pass == null)
                    return;

                hideKeyboard();

                login();

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Onboarding-LoginScreen")
                        .setAction("LoginTapped")
                        .build());

                break;

            case R.id.activity_already_member_forgot_pass_image_view:
                changeActivity(ForgotPassActivity.class, false);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Onboarding-Login")
                        .setAction("ForgotEmailButtonTapped")
                        .build());
                break;

            case R.id.activity_already_member_facebook_btn:
                hideKeyboard();

                // Logs out any existing Facebook session so the SDK runs a fresh login instead of
                // reusing the old token.
                if (AccessToken.getCurrentAccessToken() != null)
                    LoginManager.getInstance().logOut();

                // Set before the login call so the result that comes back through onActivityResult
                // reaches callbackManager.
                loginType = "facebook";
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends", "email"));

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Onboarding-LoginScreen")
                        .setAction("FacebookTapped")
                        .build());
                break;

            case R.id.activity_already_member_twiter_btn:
                hideKeyboard();
                loginType = "twitter";
                // A new client is made on each tap and kept in the field, because onActivityResult
                // must forward the authorization result to this same instance.
                twitterAuthClient = new TwitterAuthClient();
                twitterAuthClient.authorize(this, new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {

                        Log.e("TWITTERR", result.data.toString());

                        // The token and secret come from the SDK's active session, not from
                        // result.data. If there is no active session, nothing is sent and no
                        // message is shown.
                        TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
                        if (twitterSession != null) {
                            TwitterAuthToken authToken = twitterSession.getAuthToken();
                            String token = authToken.token;
                            String secret = authToken.secret;

                            Log.e("TWITTERR", twitterSession.getUserName());

                            new WNDhttpRequest.Builder(AlreadyMemberActivity.this, "login_twitter", HttpMethod.POST)
                                    .addParams("token", token)
                                    .addParams("secret", secret)
                                    .saveCookie()
                                    .build(new OnServerResponseListener() {
                                        @Override
                                        public void onSuccess(JSONObject headers, Handler threadHandler) {

                                            // The response JSON is mapped straight onto Member
                                            // with Gson and becomes the current member before any
                                            // navigation.
                                            Member.updateCurrentMember(new Gson().fromJson(headers.toString(), Member.class));
                                            // The keyboard hiding and navigation are posted to the
                                            // handler the request supplies, not run inline.
                                            threadHandler.post(new Runnable() {
                                                @Override
                                                public void run() {

                                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
                                                    Intent intent = new Intent(AlreadyMemberActivity.this, MainActivity.class);
                                                    // CLEAR_TOP with NEW_TASK, followed by finish(),
                                                    // leaves MainActivity without this screen behind it.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure(JSONObject headers) {
                                            Log.d("TAG", "login twitter not  success: " + headers.toString());
                                            try {
                                                // Shows the server's "error" text. If that key is
                                                // missing, getString throws and only the stack trace
                                                // is printed.
                                                showSnackBar(headers.getString("error"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        exception.printStackTrace();
                        Log.e("TWITTER", exception.toString());
                    }
                });

                mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Onboarding-LoginScreen")
                                .setAction("TwitterTapped")
                                .build()
                );
                break;

            default:
                break;

        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        switch (v.getId()) {
            case R.id.activity_already_member_user_edit_text :
                // The underline is visible only while its field has focus. INVISIBLE keeps its
                // layout space, so the form does not shift.
                if(hasFocus)
                    userUnderLineIV.setVisibility(View.VISIBLE);

                else
                    userUnderLineIV.setVisibility(View.INVISIBLE);

                break;

            case R.id.activity_already_member_pass_edit_text :
                if(hasFocus)
                    passUnderLineIV.setVisibility(View.VISIBLE);

                else
                    passUnderLineIV.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Uses the name and pass fields that onClick has just validated. The spinner shows for a fixed
     * time, not until the server answers.
     */
    private void login() {

        displayLoadingIndicator(largeProgressBar);

        new WNDhttpRequest.Builder(this, "login", HttpMethod.POST)
                .addParams(name.contains("@") ? "email" : "username", name)
                .addParams("password", pass)
                .saveCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(final JSONObject headers, Handler threadHandler) {

                        Member.updateCurrentMember(new Gson().fromJson(headers.toString(), Member.class));
                        threadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                changeActivity(MainActivity.class, true);
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject headers) {
                        Log.d("TAG", "login failure: " + headers.toString());
                        // On any failure it shows one fixed message and does not read the server's
                        // error.
                        showSnackBar("couldn't find account with those details... please try again");

                    }
                });
    }

    /**
     * Does nothing when no view has focus, because there is then no window token to hide the
     * keyboard from.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

        @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the client for the last flow started. A result that arrives while
        // loginType is null goes to neither.
        super.onActivityResult(requestCode, resultCode, data);
        if (loginType == "facebook")
            callbackManager.onActivityResult(requestCode, resultCode, data);

        else if (loginType == "twitter")
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After a Facebook login succeeds, it runs a Graph "me" request for the listed fields. When
     * that request completes, it calls loginFacebook with the access token captured from the login
     * result. Cancel and error leave the screen as it is.
     */
    private void facebookCallback() {

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // Captured as a final local so the Graph callback can post it to the server once
                // the request completes.
                final String s = loginResult.getAccessToken().getToken();

                Log.wtf("FACEBOOK", loginResult.getAccessToken() + "onSuccess");
                Log.d("TAG", "on success facebookCallBack");

                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                loginFacebook(s);
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id, name, email, gender, birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }
        });
    }

    /**
     * Sends only the Facebook token. It opens MainActivity on success and shows the server's error
     * text on failure.
     */
    private void loginFacebook(String token) {
        displayLoadingIndicator(largeProgressBar);
        // LOGIN MEMBER FACEBOOK
        new WNDhttpRequest.Builder(this, "login_facebook", HttpMethod.POST)
                .addParams("token", token)
                .saveCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject headers, Handler threadHandler) {
                        Log.d("TAG", "facebook login on success");

                        Member.updateCurrentMember(new Gson().fromJson(headers.toString(), Member.class));
                        threadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(AlreadyMemberActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // finishAffinity closes this activity and those under it in the
                                // same task before MainActivity is started.
                                ActivityCompat.finishAffinity(AlreadyMemberActivity.this);
                                startActivity(intent);
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject headers) {
                        Log.d("TAG", "login error: " + headers.toString());
                        try {
                            // The server error is appended straight after the prefix with no space
                            // between them. A missing "error" key only prints a stack trace.
                            showSnackBar("facebook login error" + headers.getString("error"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Shows the view and hides it again after 2000 ms, that is 2 seconds, however long the request
     * actually takes. Each call posts its own hide.
     */
    private void displayLoadingIndicator(final View loadingView) {
        loadingView.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        }, 2000);
    }

    @Override
    public void onBackPressed() {
        // Back, from the key or the toolbar's home item, always goes to WelcomeActivity through
        // changeActivity instead of the default back behaviour.
        changeActivity(WelcomeActivity.class, true);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
