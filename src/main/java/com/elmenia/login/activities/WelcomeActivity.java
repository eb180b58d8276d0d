/*
 * Runs the welcome screen: it goes fullscreen and fades in the login buttons while a fork icon
 * slides up, and the end of that slide starts a looping background video. Clicks on the email
 * button, the Facebook button and the already-member text each check connectivity first, then open
 * another screen or start Facebook login. The Facebook result comes back through onActivityResult
 * into callbackManager and on to the callback set up in facebookCallback, where a Graph request
 * fills the email, name, token and picture-URL fields. loginFacebook then posts the token, and if
 * no member comes back, signUpWithFacebook posts the stored profile fields. If that fails too, the
 * same fields go to FacebookSignUpActivity.
 */
package com.elmenia.login.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.elmenia.R;
import com.elmenia.login.infrastructure.LoginBaseActivity;
import com.elmenia.login.infrastructure.Validate;
import com.elmenia.main.MainActivity;
import com.elmenia.util.http.HttpFileRequest;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.ConnectivityManger;
import com.elmenia.util.models.Member;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The welcome screen activity with buttons to navigate to all registration and login screen
 */
public class WelcomeActivity extends LoginBaseActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener, View.OnTouchListener, Animation.AnimationListener {

    // facebook variables
    private String email, firstName, lastName, token, profilePicUrl;
    /**
     * Created in findViews; onActivityResult passes every activity result to it, which is how the
     * Facebook login result reaches the callback registered in facebookCallback.
     */
    private CallbackManager callbackManager;
    private SharedPreferences.Editor editor;

    /**
     * Loaded together in loadAnimations; the activity listens to all five, but onAnimationEnd acts
     * only on slideUp, matched by identity.
     */
    private Animation fadeInmaileBtn, fadeInfaceBtn, slideUp, fadeInBrowseText, fadeInalreadyMemberText;

    private VideoView videoView;

    private ImageView forkIV;

    /**
     * Video position in milliseconds, saved in onPause and used in onResume; it is 0 until the
     * first pause.
     */
    private int stopPosition;

    private Button mailBtn, facebookBtn;

    private TextView alreadyMemberTV, joinLaterTV;

    private Handler handler;

    /**
     * Must run after setContentView in onCreate, since findViewById searches the layout set there;
     * it also creates the callback manager and the handler.
     */
    private void findViews() {
        videoView = (VideoView) findViewById(R.id.video_view);
        forkIV = (ImageView) findViewById(R.id.fork_icon);
        mailBtn = (Button) findViewById(R.id.activity_welcome_email_login_button);
        facebookBtn = (Button) findViewById(R.id.activity_welcome_facebook_login_button);
        alreadyMemberTV = (TextView) findViewById(R.id.already_member_text_view);
        joinLaterTV = (TextView) findViewById(R.id.join_later_text_view);
        callbackManager = CallbackManager.Factory.create();
        handler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Initializes the Facebook SDK here so it is ready before any click reaches LoginManager.
        FacebookSdk.sdkInitialize(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        editor = getSharedPreferences("prefs", MODE_PRIVATE).edit();

        // The views must be found before startAnimations, which reads the buttons, and the
        // animations must be loaded before the fork animation starts and before the listeners
        // below are attached.
        findViews();

        // get animations
        loadAnimations();
        // The fork slides up while the other views fade in; the video starts only when this slide
        // ends (see onAnimationEnd).
        forkIV.startAnimation(slideUp);
        startAnimations();

        fadeInBrowseText.setAnimationListener(this);
        fadeInalreadyMemberText.setAnimationListener(this);
        slideUp.setAnimationListener(this);
        fadeInfaceBtn.setAnimationListener(this);
        fadeInmaileBtn.setAnimationListener(this);

        // All four views share this activity as their click and touch listener; both handlers
        // branch on the view id.
        mailBtn.setOnClickListener(this);
        mailBtn.setOnTouchListener(this);
        facebookBtn.setOnClickListener(this);
        facebookBtn.setOnTouchListener(this);
        alreadyMemberTV.setOnClickListener(this);
        alreadyMemberTV.setOnTouchListener(this);
        joinLaterTV.setOnClickListener(this);
        joinLaterTV.setOnTouchListener(this);
    }

    /**
     * facebook callback
     */
    private void facebookCallback() {
        // Registers on the shared callbackManager; onClick calls this after launching the login,
        // and the result is delivered later through onActivityResult, so the callback is in place
        // by then.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("TAG", "facebbokCallback: " + loginResult.toString());
                // Kept in a field because signUpWithFacebook and the FacebookSignUpActivity intent
                // read it after this callback returns.
                token = loginResult.getAccessToken().getToken();

                Log.d("FACEBOOK", loginResult.getAccessToken() + "onSuccess");
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.d("TAG", "facebbokCallback onComplete object: " + object);

                        // If the Graph request gives no object, nothing more happens and neither
                        // login nor sign-up is attempted.
                        if (object != null) {
                            try {
                                // getString throws JSONException when a key is missing, for
                                // example when no email was granted; the catch skips the rest of
                                // the parsing, but loginFacebook still runs with the token.
                                email = object.getString("email");
                                String name = object.getString("name");
                                // A limit of 2 splits only at the first space: "Ana Maria Lopez"
                                // gives firstName "Ana" and lastName "Maria Lopez", while "Ana"
                                // alone leaves lastName as the four-letter text "null".
                                String[] nameArr = name.split(" ", 2);
                                firstName = nameArr[0];
                                if (nameArr.length > 1) {
                                    lastName = nameArr[1];
                                } else {
                                    lastName = "null";
                                }
                                String facebookId = object.getString("id");
                                // Built from the Facebook id; the sign-up upload downloads from
                                // it, and it is passed on to FacebookSignUpActivity.
                                profilePicUrl = "https://graph.facebook.com/" + facebookId + "/picture?type=large";
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            loginFacebook(token);
                        }
                    }
                });
                Bundle parameters = new Bundle();
                // Several fields are requested, but the callback reads only email, name and id.
                parameters.putString("fields", "id, name, email, gender, birthday");
                request.setParameters(parameters);

                // Returns at once; onCompleted runs later with the profile.
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.d("TAG", "facebbokCallback onCancel");
            }

            @Override
            public void onError(FacebookException err) {
                Log.d("TAG", "facebbokCallback onError err: " + err);
            }
        });
    }

    /**
     * loading all animations for welcome screen
     */
    private void loadAnimations() {
        fadeInmaileBtn = AnimationUtils.loadAnimation(this, R.anim.fade_in_mail_btn);
        fadeInfaceBtn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_facebook_btn);
        slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_start_icon);
        fadeInBrowseText = AnimationUtils.loadAnimation(this, R.anim.fade_in_browse_text);
        fadeInalreadyMemberText = AnimationUtils.loadAnimation(this, R.anim.fade_in_already_member_text);
    }

    /**
     * starting all animations
     */
    private void startAnimations() {
        // Each view is set fully opaque before its fade starts, so after the animation it stays
        // visible at alpha 1.
        facebookBtn.setAlpha(1);
        facebookBtn.startAnimation(fadeInfaceBtn);
        mailBtn.setAlpha(1);
        mailBtn.startAnimation(fadeInmaileBtn);
        alreadyMemberTV.setAlpha(1);
        alreadyMemberTV.startAnimation(fadeInalreadyMemberText);
    }

    /**
     * generating new video view from app raw files
     */
    private void generateBackgroundMovie() {
        // An android.resource URI built from the package name and the raw resource id points the
        // VideoView at the bundled clip.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.welcome_background));
        // onCompletion restarts playback, so the clip loops for as long as the screen is shown.
        videoView.setOnCompletionListener(this);
        videoView.setVisibility(View.VISIBLE);
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is saved before pausing so onResume can continue from the same point
        // instead of the start.
        stopPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.seekTo(stopPosition);
        videoView.start();
        // Keeps the soft keyboard hidden when the screen comes back into view.
        WelcomeActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onClick(View view) {
        Log.d("TAG", "WelcomeActivity onClick");
        // Each navigation branch checks the network first; when there is none, the same message is
        // shown both as a toast and as a snackbar.
        switch (view.getId()) {
            case R.id.activity_welcome_email_login_button:
                if (ConnectivityManger.isNetworkAvalible(this)) {
                    this.changeActivity(MailLoginActivity.class, false);
                } else {
                    Toast toast = Toast.makeText(this, "NO internet connection", Toast.LENGTH_SHORT);
                    toast.show();
                    startAnimationWithError("NO internet connection");
                }
                break;
            case R.id.activity_welcome_facebook_login_button:
                Log.d("TAG", "fb btn clicked");
                // Any existing Facebook session is logged out first, so each press starts a new
                // login asking for the permissions listed below.
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                if (ConnectivityManger.isNetworkAvalible(this)) {
                    facebookBtn.setClickable(false);
                    // Opens the Facebook login flow; its outcome reaches the callback registered
                    // on the next line only through onActivityResult.
                    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends", "email"));
                    facebookCallback();
                    facebookBtn.setClickable(true);
                } else {
                    Toast toast = Toast.makeText(this, "NO internet connection", Toast.LENGTH_SHORT);
                    toast.show();
                    startAnimationWithError("NO internet connection");
                }

                break;
            case R.id.already_member_text_view:
                if (ConnectivityManger.isNetworkAvalible(this)) {
                    this.changeActivity(AlreadyMemberActivity.class, true);
                } else {
                    Toast toast = Toast.makeText(this, "NO internet connection", Toast.LENGTH_SHORT);
                    toast.show();
                    startAnimationWithError("NO internet connection");
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        videoView.start();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Gives press feedback: the buttons switch text color on DOWN and back to white on UP, and
        // the two text views dim to alpha 0.25 while held.
        switch (view.getId()) {
            case R.id.activity_welcome_email_login_button:
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mailBtn.setTextColor(getResources().getColor(R.color.button_pressed));
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mailBtn.setTextColor(getResources().getColor(R.color.white));
                }
                break;

            case R.id.activity_welcome_facebook_login_button:
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    facebookBtn.setTextColor(getResources().getColor(R.color.button_pressed));
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    facebookBtn.setTextColor(getResources().getColor(R.color.white));
                }
                break;
            case R.id.already_member_text_view:
            case R.id.join_later_text_view:
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setAlpha(0.25f);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.setAlpha(1);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == slideUp) {
            generateBackgroundMovie();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding to callbackManager is needed for the Facebook login result to reach the
        // registered FacebookCallback.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * trying to sign in to the server with facebook
     *
     * @param token the facebook access token
     */
    private void loginFacebook(String token) {
        // Posts only the token to the "login_facebook" endpoint, keeping the cookie; a parsed
        // member goes to the main screen, and a null member or a failure falls back to
        // signUpWithFacebook.
        new WNDhttpRequest.Builder(this, "login_facebook", HttpMethod.POST)
                .addParams("token", token)
                .saveCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject data, Handler handler) {
                        Log.d("TAG", "loginFacebook onSuccess data: " + data);
                        // Gson maps the response JSON onto Member, and the result becomes the
                        // current member.
                        Member member = new Gson().fromJson(data.toString(), Member.class);
                        if (member != null) {
                            Member.updateCurrentMember(member);
                            changeActivity(MainActivity.class, true);
                        } else {
                            signUpWithFacebook();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject data) {
                        Log.d("TAG", "loginFacebook onFailure data: " + data);
                        signUpWithFacebook();
                    }
                });
    }

    /**
     * sign up to the server with facebook
     */
    private void signUpWithFacebook() {
        // Posts to the same endpoint as loginFacebook, adding the email and name fields that the
        // Graph callback stored.
        new WNDhttpRequest.Builder(this, "login_facebook", HttpMethod.POST)
                .addParams("token", token)
                .addParams("username", null)
                .addParams("email", email)
                .addParams("first_name", firstName)
                .addParams("last_name", lastName)
                .saveCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject data, Handler handler) {
                        Log.d("TAG", "signUpWithFacebook succsess: " + data.toString());
                        Member member = new Gson().fromJson(data.toString(), Member.class);

                        Member.updateCurrentMember(member);
                        // The picture is downloaded and uploaded on a separate thread because
                        // network I/O is not allowed on the main thread; the activity change below
                        // does not wait for it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputStream picStream = new URL(profilePicUrl).openStream();
                                    Bitmap bitmapImage;
                                    try {
                                        // The stream is closed in finally even if decoding throws.
                                        bitmapImage = BitmapFactory.decodeStream(picStream);
                                    } finally {
                                        picStream.close();
                                    }
                                    HttpFileRequest httpRequest = new HttpFileRequest(WelcomeActivity.this, "update_member");
                                    httpRequest.connectForMultipart();
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    // Re-encodes the decoded picture as JPEG at quality 100 and
                                    // sends it as a multipart "image" part to "update_member".
                                    bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                    httpRequest.addFilePart("image", "image.jpg", stream.toByteArray());
                                    httpRequest.finishMultipart();
                                    Log.d("TAG", "response: " + httpRequest.getResponse());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d("TAG", "profilePicUrl: " + profilePicUrl);
                            }
                        }).start();
                        // Runs straight after the upload thread starts, so the location screen
                        // opens while the picture may still be uploading.
                        changeActivity(AskForLocationActivity.class, false);
                    }

                    @Override
                    public void onFailure(JSONObject data) {
                        Log.d("TAG", "signUpWithFacebook failure: " + data.toString());
                        // Passes the collected Facebook data as extras under these keys so the
                        // sign-up screen can finish the registration.
                        Intent intent = new Intent(WelcomeActivity.this, FacebookSignUpActivity.class);
                        intent.putExtra("token", token);
                        intent.putExtra("email", email);
                        intent.putExtra("profile_pic_url", profilePicUrl);
                        intent.putExtra("firstname", firstName);
                        intent.putExtra("lastname", lastName);
                        WelcomeActivity.this.startActivity(intent);
                    }
                });
    }

    public void startAnimationWithError(String error) {
        // Shows the message as a snackbar attached to the activity's root content view; onClick
        // uses it when there is no network.
        Validate.showSnackBar(error, findViewById(android.R.id.content));
    }
}
