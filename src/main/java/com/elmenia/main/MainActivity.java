/*
 * Hosts the app's main screen once a stored session cookie exists; without one it opens the
 * welcome screen and finishes. On create it starts a server session, and on success it loads the
 * member, starts location lookup, and, after short delays, shows the first tab, the drawer and any
 * deep-linked screen. Bottom tabs swap fragments from a fixed array into one container. Screens
 * opened from deep links or other callers are pushed on the back stack instead. Location fixes are
 * turned into a server-side city via a places lookup. Share requests keep their URL, link and
 * image file in fields across a storage-permission round trip, download the image on a background
 * thread, then pick a share path by request code on the main thread.
 */
package com.elmenia.main;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.elmenia.R;
import com.elmenia.login.activities.WelcomeActivity;
import com.elmenia.main.camera.CreatePostActivity;
import com.elmenia.main.feed.FeedFragment;
import com.elmenia.main.feed.FollowFragment;
import com.elmenia.main.feed.NearbyFragment;
import com.elmenia.main.globals.UsersFragmentLinear;
import com.elmenia.main.globals.profile.ProfileFragment;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.main.leaderboard.LeaderboardFragment;
import com.elmenia.main.map.MapFragment;
import com.elmenia.main.my_profile.wanna_try.WannaTryFragment;
import com.elmenia.util.base.BaseContainerFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpFileRequest;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.HttpRequest;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.City;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Post;
import com.elmenia.util.permissions.PermissionManager;
import com.elmenia.util.push.RegistrationIntentService;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
{

    /**
     * Permission results with this code are forwarded to the nearby fragment found inside the feed
     * container at fragments[0].
     */
    public static final int MAIN_ACTIVITY_GPS_PERMISSION_REQUEST_CODE = 2;
    /**
     * Used both when the camera tab is tapped with permissions already held and when those
     * permissions are granted later in onRequestPermissionsResult.
     */
    public static final int CREATE_POST_REQUEST_CODE = 6;
    private final String[] CREATE_POST_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Created in onCreate and fed from the default branch of onActivityResult, so the login
     * started in shareWithFackbook can report its result to the registered callback.
     */
    private CallbackManager callbackManager;

    private DrawerLayout drawerLayout;
    private TabLayout bottomTabs;
    /**
     * Position of the last tab that changed the screen; the tab selection listener reselects it
     * when a tab with no screen of its own gets selected.
     */
    private int lastClickedTab;
    /**
     * Shared by the camera and profile touch listeners: each ACTION_DOWN stores the event here,
     * and the following ACTION_UP measures its hold time against this event's down time.
     */
    private MotionEvent lastMotionEvent;
    /**
     * Re-entry guard: selecting lastClickedTab from inside onTabSelected calls the listener again
     * synchronously, and this flag turns that nested call into a no-op.
     */
    private boolean bottomTabsBeenTapped = false;
    private boolean cameraBtnBeenTapped = false;
    private View activity_main_camera_btn;
    private View cameraTabView;
    private int tabIconColor;
    /**
     * Static, so other classes can read them; they are set in onCreate only on the path where a
     * session cookie exists.
     */
    public static int screenHeight, screenWidth;
    /**
     * Created on the main thread in findViewsAndSetListeners, so runnables posted from the image
     * download thread run on the main thread.
     */
    private Handler handler;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationManager locationManager;

    /**
     * imageFile, urlToShare and textForShare are fields rather than locals because a share can
     * pause for a permission dialog and resume from onRequestPermissionsResult.
     */
    private File imageFile;
    private String urlToShare;
    private String textForShare;

    /**
     * True only between startFetchingLocation registering live updates and their removal, so
     * onPause removes updates only when some were requested.
     */
    private boolean searchingForLocation;

    /**
     * Indexed by bottom tab position; positions 2 (camera) and 4 (profile) stay null because those
     * tabs are driven by their own touch listeners instead of fragments.
     */
    private BaseFragment[] fragments = new BaseFragment[]{
            new FeedFragment(),
            new MapFragment(),
            null,
            new LeaderboardFragment(),
            null
    };
    /**
     * Fragment currently shown in the main container; updated by both changeFragment overloads and
     * by onBackPressed after a pop.
     */
    private BaseFragment visibleFragment;
    /**
     * Index of the last tab fragment shown; changeFragment(int, boolean) compares against it to
     * choose the slide direction.
     */
    private int visibleFragmentIndex;

    /**
     * Receives live fixes from both the GPS and network providers.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Unlike the last-known fixes, a live fix is passed with isUpdateNeeded true, which
            // also saves the city to the member and stops further updates.
            getWndCity(location, true);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private String profilePicUrl;
    /**
     * Read from the launching intent; when true, profilePicUrl is downloaded and uploaded after
     * the session starts.
     */
    private boolean isFromFacebook;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must exist before any Facebook login result can arrive through onActivityResult.
        callbackManager = CallbackManager.Factory.create();

        Fabric.with(this, new Crashlytics());

        // A missing "Cookie" entry in the app's private preferences means there is no session. The
        // activity then hands over to the welcome screen and skips all view setup, so
        // locationManager and the views stay null.
        if(getSharedPreferences(getString(R.string.prefs_file_name), Context.MODE_PRIVATE).getString("Cookie", null) == null)
        {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        } else {

            // The Facebook image extra is read only when the flag is set; otherwise profilePicUrl
            // stays null and is never used.
            isFromFacebook = getIntent().getBooleanExtra("isFromFacebook", false);
            if (isFromFacebook) {
                profilePicUrl = getIntent().getStringExtra("facebook_image");
            }

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            // Views must be looked up before initiateSession, whose delayed callbacks use
            // bottomTabs and the drawer.
            findViewsAndSetListeners();
            initiateSession();

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            screenWidth = displaymetrics.widthPixels;
            screenHeight = displaymetrics.heightPixels;

            // The tab selection listener is attached only later, in setBottomTabs, so the first
            // tab's icon is tinted by hand here.
            bottomTabs.getTabAt(0).getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns true when the launching intent named a restaurant, post or profile and a screen for
     * it was opened. Malformed links return false: a missing "?" or a non-numeric id throws, and
     * the exception is swallowed below.
     */
    private boolean lookForDeepLinks()
    {
        Intent intent = getIntent();
        String action = intent.getAction();
        String data = intent.getDataString();
        try {
            // The first branch handles a plain VIEW link. The id is the text between the last "/"
            // and the last "?". For example, a string ending "restaurant/42?ref=a" gives 42.
            if (Intent.ACTION_VIEW.equals(action) && data != null)
            {
                if(data.contains("restaurant"))
                {
                    // The restaurant check comes first, so a link whose text contains both
                    // "restaurant" and "post" opens a restaurant.
                    int restaurantId = Integer.parseInt(data.substring(data.lastIndexOf("/") + 1, data.lastIndexOf("?")));
                    changeFragment(RestaurantFragment.getInstance(restaurantId), true);
                    return true;
                }
                else if(data.contains("post")){
                    performPostDeepLink(data.substring(data.lastIndexOf("/") + 1, data.lastIndexOf("?")));
                    return true;
                } else if(data.contains("profile")){
                    int userId = Integer.parseInt(data.substring(data.lastIndexOf("/") + 1, data.lastIndexOf("?")));
                    changeFragment(ProfileFragment.getInstance(userId), true);
                    return true;
                }
            } else if(intent.getData() != null && intent.getData().getEncodedPath() != null)
            {
                // Handles links whose path is still percent-encoded. "%2F" and "%3F" are encoded
                // "/" and "?". The +3 skips the three characters of "%2F", so a path ending
                // "post%2F17%3Fx" yields "17".
                String encodedPath = intent.getData().getEncodedPath();
                if(encodedPath.contains("post")) {
                    performPostDeepLink(encodedPath.substring(encodedPath.lastIndexOf("%2F") + 3, encodedPath.lastIndexOf("%3F")));
                    return true;
                } else if (encodedPath.contains("profile")) {
                    int userId = Integer.parseInt(encodedPath.substring(encodedPath.lastIndexOf("%2F") + 3, encodedPath.lastIndexOf("%3F")));
                    changeFragment(ProfileFragment.getInstance(userId), true);
                    return true;
                }
            }
        } catch (StringIndexOutOfBoundsException ex){
        } catch (NumberFormatException ex){}
        return false;
    }

    /**
     * Builds a one-post list from the server response and shows it in a UsersFragmentLinear pushed
     * on the back stack. The postId string is parsed here, before any request is made, so a bad id
     * throws NumberFormatException back into lookForDeepLinks' catch.
     */
    private void performPostDeepLink(String postId)
    {
        new WNDhttpRequest.Builder(MainActivity.this, "get_post", HttpMethod.GET)
                .addParams("id", Integer.parseInt(postId))
                .addParams("includes", "comments,mentions,already_liked,already_wanted,already_commented,already_followed,already_followed_list,table")
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject data, Handler handler) {
                        Log.d("TAG", "postDeepLink onSuccess");
                        Post post = (new Gson()).fromJson(data.toString(), Post.class);
                        final ArrayList<Post> posts = new ArrayList<>();
                        posts.add(post);
                        // UI work is posted to the handler passed to the callback rather than done
                        // in onSuccess directly.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UsersFragmentLinear usersFragmentLinear = new UsersFragmentLinear();
                                // An empty Bundle is required because changeFragment(BaseFragment,
                                // boolean) calls getArguments() on the fragment directly.
                                usersFragmentLinear.setArguments(new Bundle());
                                usersFragmentLinear.setPosts(posts, 0, posts.size());
                                changeFragment(usersFragmentLinear, true);
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject error) {
                        Log.d("TAG", "postDeepLink onFailure error: " + error);
                    }
                });
    }

    /**
     * Starts the server session with the stored cookie. Success drives the rest of startup. Any
     * failure, including a missing "member" key, sends the user to WelcomeActivity and finishes
     * this activity.
     */
    private void initiateSession() {
        new WNDhttpRequest.Builder(MainActivity.this, "initiate_session", HttpMethod.POST)
                .sendCookie()
                .build(new OnServerResponseListener() {

                    @Override
                    public void onSuccess(final JSONObject data, Handler handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // getJSONObject throws JSONException when "member" is absent,
                                    // which the catch below turns into onFailure.
                                    Member member = (new Gson()).fromJson(data.getJSONObject("member").toString(), Member.class);
                                    if (member == null)
                                        onFailure(null);
                                    Member.updateCurrentMember(member);
                                    if (Member.getCurrentMember() == null)
                                        onFailure(null);
                                    // These follow-up steps run only after the current member is
                                    // stored, since the Crashlytics call below reads its id, email
                                    // and username.
                                    startService(new Intent(MainActivity.this, RegistrationIntentService.class));
                                    getUserLocation();
                                    sendBroadcast(new Intent("update_member"));
                                    logUserToCrashlytics(Member.getCurrentMember().getId(),
                                            Member.getCurrentMember().getEmail(),
                                            Member.getCurrentMember().getUsername());

                                    // The 1300 ms delay runs after the 200 ms task below has shown
                                    // the feed. A deep-linked screen then replaces the feed
                                    // instead of being replaced by it, and changeFragment finds
                                    // visibleFragment already set.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isFromFacebook) {
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            Bitmap bmp = null;
                                                            // Runs off the main thread because it performs
                                                            // network I/O. Any exception, including a null URL
                                                            // or an undecodable image, is caught and only
                                                            // logged.
                                                            URL url = new URL(profilePicUrl);
                                                            InputStream in = (InputStream) url.getContent();
                                                            try {
                                                                bmp = BitmapFactory.decodeStream(in);
                                                            } finally {
                                                                in.close();
                                                            }
                                                            // Sends the downloaded picture to update_member as a
                                                            // multipart "image" part named image.jpg,
                                                            // JPEG-encoded at quality 100.
                                                            HttpFileRequest request = new HttpFileRequest(MainActivity.this, "update_member");
                                                            request.connectForMultipart();
                                                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                                            request.addFilePart("image", "image.jpg", bos.toByteArray());
                                                            request.finishMultipart();
                                                            Log.d("TAG", "response: " + request.getResponse());
                                                            // Written after the upload: without the storage permission this throws.
                                                            File file = new File(Environment.getExternalStorageDirectory(), "facebook.jpg");
                                                            FileOutputStream out = new FileOutputStream(file);
                                                            try {
                                                                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                                            } finally {
                                                                out.close();
                                                            }
                                                        } catch (Exception e) {
                                                            Log.d("TAG", "facebook profile pic upload catch: " + e);
                                                        }
                                                        Log.d("TAG", "profilePicUrl: " + profilePicUrl);
                                                    }
                                                }).start();
                                            }
                                            // Skips fragment work when the activity was destroyed
                                            // during the delay, for example after onFailure
                                            // finished it.
                                            if (!isDestroyed())
                                                lookForDeepLinks();
                                        }
                                    }, 1300);

                                    // Shows the feed tab first, then the drawer, and only then
                                    // attaches the tab listener. Setting up the tabs in this order
                                    // means the initial fragment change does not pass through
                                    // onTabSelected.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isDestroyed()) {
                                                changeFragment(0, false);
                                                loadDrawer();
                                                setBottomTabs();
                                                changeCameraTabBehavior();
                                            }
                                        }
                                    }, 200);
                                } catch (JSONException ex) {
                                    // Any JSON problem in the response gets the same handling as a
                                    // server failure.
                                    onFailure(null);
                                }
                            }

                        });
                    }

                    @Override
                    public void onFailure(JSONObject error) {
                        startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
                        finish();
                    }
                });
    }

    /**
     * Does nothing when the GPS provider is off. Without fine-location permission it asks with
     * request code 4, and onRequestPermissionsResult starts fetching once that is granted.
     */
    private void getUserLocation()
    {
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    4);
        } else {
            startFetchingLocation();
        }
    }

    /**
     * Up to three cached fixes (fused, network, GPS) are each sent to getWndCity without saving.
     * Live updates then start, and the first live fix saves the city and stops them.
     */
    private void startFetchingLocation()
    {
        // Asynchronous; its result may arrive after the synchronous last-known lookups below have
        // already started their own city requests.
        mFusedLocationClient.getLastLocation()
                .addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        if (task != null && task.isSuccessful() && task.getResult() != null) {
                            Location location = task.getResult();
                            getWndCity(location, false);
                        }
                    }
                });

        Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if(lastLocation != null)
            getWndCity(lastLocation, false);

        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(lastLocation != null)
            getWndCity(lastLocation, false);

        searchingForLocation = true;
        // Both providers deliver fixes at most every 1000 ms and only after a move of at least 1
        // m, all to the same locationListener.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The flag check also keeps onPause from touching locationManager when onCreate returned
        // early and never created it.
        if(searchingForLocation) {
            locationManager.removeUpdates(locationListener);
            searchingForLocation = false;
        }
    }

    /**
     * Stores the raw location on Member at once, then finds the nearest city place id through a
     * places search and resolves it into a City with the app server's get_city call. When
     * isUpdateNeeded is true, it also saves the place to the member, broadcasts UPDATE_LOCATION
     * and stops live updates.
     */
    private void getWndCity(final Location location, final boolean isUpdateNeeded) {
        Member.setMemberLocation(location);
        // Asks for results of type cities within 500 m of the given latitude,longitude pair,
        // authenticated with the key from resources.
        new HttpRequest.Builder(getString(R.string.google_places_server_url), HttpMethod.GET)
                .addParams("location", location.getLatitude() + "," + location.getLongitude())
                .addParams("types", "cities")
                .addParams("radius", 500)
                .addParams("key", getString(R.string.google_places_api_key))
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject data, Handler handler) {
                        try {
                            // Only the first result is used. An empty results array makes
                            // getJSONObject(0) throw JSONException, which is caught and logged, so
                            // no city lookup follows.
                            final String finalPlaceId = data.getJSONArray("results").getJSONObject(0).getString("place_id");
                            if (finalPlaceId != null) {
                                new WNDhttpRequest.Builder(MainActivity.this, "get_city", HttpMethod.GET)
                                        .addParams("place_id", finalPlaceId)
                                        .sendCookie()
                                        .build(new OnServerResponseListener() {
                                            @Override
                                            public void onSuccess(JSONObject data, Handler handler) {
                                                // The whole get_city response is mapped onto City by
                                                // Gson before being stored on Member.
                                                City wndCity = (new Gson()).fromJson(data.toString(), City.class);
                                                Member.updateMemberLocation(wndCity);

                                                if (isUpdateNeeded) {
                                                    // Fire-and-forget: both callbacks are empty, so a
                                                    // failed save is neither retried nor reported.
                                                    new WNDhttpRequest.Builder(MainActivity.this, "update_member", HttpMethod.POST)
                                                            .addParams("place_id", finalPlaceId)
                                                            .sendCookie()
                                                            .build(new OnServerResponseListener() {
                                                                @Override
                                                                public void onSuccess(JSONObject data, Handler handler) {
                                                                }

                                                                @Override
                                                                public void onFailure(JSONObject error) {
                                                                }
                                                            });

                                                    sendBroadcast(new Intent("UPDATE_LOCATION"));

                                                    // Stopping here means one successful live fix ends
                                                    // the search; cached fixes pass false and leave
                                                    // updates running.
                                                    searchingForLocation = false;
                                                    locationManager.removeUpdates(locationListener);
                                                }
                                            }

                                            @Override
                                            public void onFailure(JSONObject error) {

                                            }
                                        });
                            } else {
                                Log.d("TAG", "place id in null");
                            }

                        } catch (JSONException e) {
                            Log.d("TAG", "Google place id NOT 2!");
                        }
                    }

                    @Override
                    public void onFailure(JSONObject error) {
                        Log.d("TAG", "Google place id NOT !");
                    }
                });
    }

    /**
     * Tags later crash reports with the signed-in member's id, email and username.
     */
    private void logUserToCrashlytics(int id, String email, String username)
    {
        Crashlytics.setUserIdentifier(String.valueOf(id));
        Crashlytics.setUserEmail(email);
        Crashlytics.setUserName(username);
    }

    /**
     * commitAllowingStateLoss lets this run from the delayed startup task even if the activity
     * state has already been saved.
     */
    private void loadDrawer()
    {
        getFragmentManager().beginTransaction()
                .replace(R.id.activity_main_drawer_frame_layout, new DrawerFragment())
                .commitAllowingStateLoss();
    }

    private void findViewsAndSetListeners()
    {
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_main_drawer_layout);
        // The drawer starts locked closed, so it cannot be swiped open. It opens only through
        // openDrawer or the profile tab's touch listener.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setFocusableInTouchMode(false);
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_drawer,  R.string.close_drawer) {
            @Override
            public void onDrawerOpened(View v) {
                super.onDrawerOpened(v);
                // Each opening of the drawer asks Member to refresh the member data.
                Member.updateMember(MainActivity.this);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        bottomTabs = (TabLayout) findViewById(R.id.activity_main_bottom_tabs);
        // Must follow the bottomTabs lookup, since it reads the tab strip's children.
        changeProfileTabBehavior();
        handler = new Handler();
        tabIconColor = getResources().getColor(R.color.colorPrimaryDark);
        activity_main_camera_btn = findViewById(R.id.activity_main_camera_btn);
    }

    /**
     * Attaches the tab listener. Selecting a tab shows its fragment and tints its icon. Leaving or
     * reselecting a tab clears the fragment back stack.
     */
    private void setBottomTabs()
    {
        bottomTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab)
            {
                if(!bottomTabsBeenTapped)
                {
                    bottomTabsBeenTapped = true;
                    // Runs before the switch, so fragments[position] is loaded for every selected
                    // position.
                    changeFragment(tab.getPosition(), false);

                    switch (tab.getPosition())
                    {
                        case 0:
                            tab.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
                            break;
                        case 1:
                            tab.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
                            break;
                        case 3:
                            tab.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
                            break;
                        default:
                            // Positions 2 and 4 fall here and put the selection back on the
                            // previous tab. The guard flag makes the nested onTabSelected call do
                            // nothing.
                            bottomTabs.getTabAt(lastClickedTab).select();
                            break;
                    }

                    lastClickedTab = tab.getPosition();
                    bottomTabsBeenTapped = false;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
                // Pops every entry pushed by changeFragment(BaseFragment, boolean), so pushed
                // screens such as deep links are dropped when the tab changes.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // Positions 2 and 4 are skipped because the selected branch never tints them.
                if (tab.getPosition() != 2 && tab.getPosition() != 4)
                {
                    int color = ContextCompat.getColor(MainActivity.this, R.color.unselected_tab_color);
                    tab.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }

    /**
     * The tab strip is the TabLayout's first child, and its third child is the camera tab's view.
     */
    private void changeCameraTabBehavior()
    {
        LinearLayout ll = (LinearLayout) bottomTabs.getChildAt(0);
        cameraTabView =  ll.getChildAt(2);

        cameraTabView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if(!cameraBtnBeenTapped)
                {
                    cameraBtnBeenTapped = true;
                    switch (motionEvent.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            lastMotionEvent = motionEvent;
                            break;

                        case MotionEvent.ACTION_UP:
                            // Counts as a tap only when released within 1000 ms of the stored down
                            // event. For example, down at 5000 and up at 5600 gives 600, which
                            // opens the post screen; a longer hold does nothing.
                            if(lastMotionEvent != null &&
                                    (motionEvent.getEventTime() - lastMotionEvent.getDownTime()) < 1000)
                            {
                                // needToGetPermission returning true leaves the launch to
                                // onRequestPermissionsResult once CAMERA and
                                // WRITE_EXTERNAL_STORAGE are granted.
                                if(!PermissionManager.needToGetPermission(MainActivity.this, PermissionManager.CREATE_POST_PERMISSIONS_REQUEST_CODE, Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                    startActivityForResult(new Intent(MainActivity.this, CreatePostActivity.class), CREATE_POST_REQUEST_CODE);
                            }
                            break;
                    }

                    cameraBtnBeenTapped = false;
                }
                // Returning true consumes every touch, so the tab view's own click handling never
                // runs for this tab.
                return true;
            }
        });
    }

    /**
     * Pushes a screen over the current one and adds it to the back stack, so Back returns to the
     * previous screen. With isAnimate, the four animators also run in reverse when the entry is
     * popped.
     */
    public void changeFragment(final BaseFragment fragment, boolean isAnimate)
    {
        // The fragment must already have arguments. When they set CLOSE_DRAWER, setReopenDrawer is
        // called on the fragment being left, and visibleFragment must not be null at that point.
        if(fragment.getArguments().getBoolean(BaseFragment.CLOSE_DRAWER, false))
            visibleFragment.setReopenDrawer();

        visibleFragment = fragment;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if(isAnimate)
        {
            transaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left,
                    R.animator.slide_in_from_left, R.animator.slide_out_to_right);
        }
        transaction.addToBackStack(null);
        transaction.replace(R.id.activity_main_frame_layout , fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Routes results by request code. Code 1 goes to the map fragment and code 10 to the visible
     * fragment cast as WannaTryFragment. Other codes also go to the Facebook callbackManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 1:
                ((MapFragment) fragments[1]).onActivityResult(requestCode, resultCode, data);
                break;
            case CREATE_POST_REQUEST_CODE:
                // The follow feed is refreshed whichever tab shows, so it has the new post when the
                // member comes back to it.
                if(resultCode == RESULT_OK)
                {
                    Log.d("TAG", "came back from CreatePostActivity");
                    ((FollowFragment)((FeedFragment)fragments[0]).getFollowFragment()).refreshFeed();
                }
                break;
            case 10:
                ((WannaTryFragment)visibleFragment).onActivityResult(requestCode, resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                // Delivers the login result for the publish-permission request made in
                // shareWithFackbook.
                callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // An empty grantResults array, as when the request was interrupted, is ignored for every
        // code.
        if(grantResults.length > 0)
        {
            // Code 4 is the one getUserLocation uses. When it is denied, none of the later
            // branches match, so nothing happens.
            if (requestCode == 4 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startFetchingLocation();
            }
            else if(requestCode == MAIN_ACTIVITY_GPS_PERMISSION_REQUEST_CODE)
            {
                ((NearbyFragment)((BaseContainerFragment)fragments[0]).getFragments().get(1))
                        .onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            else if(requestCode == PermissionManager.CREATE_POST_PERMISSIONS_REQUEST_CODE)
            {
                // Every requested permission must be granted; a single denial cancels opening the
                // post screen.
                for(int item : grantResults)
                    if(item != PackageManager.PERMISSION_GRANTED)
                        return;
                startActivityForResult(new Intent(this, CreatePostActivity.class), CREATE_POST_REQUEST_CODE);
            }
            else if(requestCode == 3)
            {
                ((DrawerFragment)getFragmentManager().findFragmentById(R.id.activity_main_drawer_frame_layout))
                        .onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            else if(requestCode == PermissionManager.MAP_FRAGMENT_GPS_PERMISSION_REQUEST_CODE) {
                ((MapFragment) fragments[1]).onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            else if((requestCode == 1591 || requestCode == 3575 || requestCode == 4564 || requestCode == 5852)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The share request codes double as permission codes in checkIfCanShare, so a
                // grant resumes the same share with the URL and text kept in fields.
                shareInstagram(urlToShare, requestCode, textForShare);
            }
        }
    }


    /**
     * Replaces the profile tab's touch handling: a short tap opens the right-hand drawer, and the
     * tab itself is never selected.
     */
    private void changeProfileTabBehavior()
    {
        LinearLayout ll = (LinearLayout) bottomTabs.getChildAt(0); // tab container
        // Child 4 of the tab strip is the profile tab, matching the null entry at fragments[4].
        View v =  ll.getChildAt(4);

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastMotionEvent = motionEvent;
                        break;

                    case MotionEvent.ACTION_UP:
                        // Same 1000 ms tap rule as the camera tab, comparing against the shared
                        // lastMotionEvent.
                        if ((motionEvent.getEventTime() - lastMotionEvent.getDownTime()) < 1000) {
                            drawerLayout.openDrawer(Gravity.RIGHT);
                        }
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Otherwise it pops a pushed screen, and only with an
        // empty back stack does it leave the activity.
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            closeDrawer();
        } else {
            if(getFragmentManager().getBackStackEntryCount() > 0) {
                // popBackStackImmediate completes the pop before the container is read, so
                // visibleFragment points at the restored fragment.
                getFragmentManager().popBackStackImmediate();
                visibleFragment = (BaseFragment) getFragmentManager()
                        .findFragmentById(R.id.activity_main_frame_layout);
            } else
                super.onBackPressed();
        }
    }

    /**
     * Shows one of the tab fragments without adding a back stack entry. Back therefore never
     * returns to a previous tab.
     */
    private void changeFragment(int fragmentIndex, boolean animated)
    {
        visibleFragment = fragments[fragmentIndex];
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if(transaction != null) {
            if (animated) {
                // Moving to a higher tab slides the new screen in from the right and the old one
                // out to the left. For example, going from 0 to 3 uses slide_in_from_right and
                // slide_out_to_left, and going from 3 to 1 uses the opposite pair.
                transaction.setCustomAnimations(
                        fragmentIndex > visibleFragmentIndex ?
                                R.animator.slide_in_from_right : R.animator.slide_in_from_left,
                        fragmentIndex > visibleFragmentIndex ?
                                R.animator.slide_out_to_left : R.animator.slide_out_to_right);
            }
            visibleFragmentIndex = fragmentIndex;
            transaction.replace(R.id.activity_main_frame_layout, fragments[fragmentIndex]);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * The camera button is hidden and shown together with the tab bar.
     */
    public void changeBottomTabsVisibility(boolean isVisible)
    {
        bottomTabs.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        activity_main_camera_btn.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void closeDrawer()
    {
        drawerLayout.closeDrawer(Gravity.END);
    }

    public void openDrawer() {    drawerLayout.openDrawer(Gravity.END); }

    /**
     * Selecting the tab fires the tab listener, which swaps the fragment and clears the back
     * stack.
     */
    public void moveToFeedFragment()
    {
        bottomTabs.getTabAt(0).select();
    }

    // Share types: 1591 = SMS, 3575 = Facebook, 4564 = mail, 5852 = Instagram
    private void shareInstagram(final String url, final int requestType, String text) {
        // Handles all four share types, not only Instagram. It overwrites one fixed file on
        // external storage for each share, which is why WRITE_EXTERNAL_STORAGE is checked first.
        imageFile = new File(Environment.getExternalStorageDirectory(), "image10.jpg");
        textForShare = text;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a new thread because it downloads over the network; the image is
                    // streamed to the file in 1024-byte chunks until read returns -1.
                    InputStream is = ((HttpURLConnection) new URL(url).openConnection()).getInputStream();
                    try {
                        FileOutputStream outputStream = new FileOutputStream(imageFile);
                        try {
                            byte[] buffer = new byte[1024];
                            int bytesRead = 0;

                            while ((bytesRead = is.read(buffer)) != -1)
                            {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        } finally {
                            outputStream.close();
                        }
                    } finally {
                        is.close();
                    }

                    // The share is chosen only after the file is fully written and closed, and it
                    // runs on the main thread through handler. An IOException skips the share and
                    // only prints the stack trace.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            switch (requestType) {
                                case 4564:
                                    shareMail();
                                    break;
                                case 3575:
                                    shareWithFackbook();
                                    break;
                                case 1591:
                                    shareSms();
                                    break;
                                case 5852:
                                    // instagramShare targets a single package, so it is used only
                                    // after isAppInstalled confirms that package exists; otherwise
                                    // a short toast is shown.
                                    if(isAppInstalled("com.instagram.android"))
                                    {
                                        instagramShare();
                                    } else
                                        Toast.makeText(MainActivity.this, "Instagram not found", Toast.LENGTH_SHORT).show();
                                    break;

                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which is what signals
     * "not installed".
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private void shareMail() {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("application/image");

        // The body text is linkOfItem as set by checkIfCanShare, not textForShare.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, linkOfItem);
        // FileProvider.getUriForFile needs an authority matching a provider the app declares; the
        // same authority string is built in shareSms and instagramShare.
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".my.package.name.provider", imageFile));

        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    /**
     * Starts a login asking for publish_actions. Its result comes back through onActivityResult
     * and callbackManager. On success, the member's basic fields are fetched, and then urlToShare
     * is posted as a photo URL to /me/photos. Each failure path only logs.
     */
    public void shareWithFackbook() {
        LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("TAG", "started facebook thread");
                // The callback is registered on a new thread after the login has been started, and
                // it is registered again on every call.
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        Log.d("TAG", "registerCallback facebook onSuccess");
                        GraphRequest request = GraphRequest.newMeRequest(
                                AccessToken.getCurrentAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {

                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse
                                            response) {
                                        try {
                                            Log.d("TAG", "facebookShare onSuccess id : " + object.getString("id"));

                                            Bundle params = new Bundle();
                                            params.putString("url", urlToShare);
                                            GraphRequest graphRequest = new GraphRequest(
                                                    AccessToken.getCurrentAccessToken(),
                                                    "/me/photos",
                                                    params,
                                                    com.facebook.HttpMethod.POST,
                                                    new GraphRequest.Callback() {
                                                        public void onCompleted(GraphResponse response) {
                                                            Log.d("TAG", "postFacebook onCompleted response: " + response.toString());
                                                        }
                                                    }
                                            );
                                            graphRequest.executeAsync();
                                        } catch (JSONException e) {
                                            Log.d("TAG", "shareFacebook catch error: " + e);
                                        }
                                    }
                                });
                        // Requests only the listed profile fields; only "id" is read, for logging.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id, name, email, gender, age_range , verified");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Log.d("TAG", "facebookShare onCancel");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.d("TAG", "facebbokShare onError : " + error);
                    }
                });
            }
        }).start();

        Log.d("*", "/");
    }

    /**
     * Posts urlToShare as a link to the member's feed with the current access token and only logs
     * the response.
     */
    public void postFacbook() {
        Bundle params = new Bundle();
        params.putString("link", urlToShare);
        GraphRequest graphRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/feed",
                params,
                com.facebook.HttpMethod.POST,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        Log.d("TAG", "postFacebook onCompleted response: " + response.toString());
                    }
                }
        );
        graphRequest.executeAsync();
    }

    private void shareSms() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".my.package.name.provider", imageFile));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, linkOfItem);
        sharingIntent.setType("image/*");
        // Grants the receiving app read access to the content URI built by FileProvider.
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(sharingIntent, "Share images to.."));
    }

    public void instagramShare() {
        Log.d("TAG", "2");
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".my.package.name.provider", imageFile));
        // setPackage limits the send to one package, so starting it without that package installed
        // would fail; the caller checks first.
        share.setPackage("com.instagram.android");
        startActivity(share);

        Log.d("TAG", "3");
    }

    /**
     * Set by checkIfCanShare and read as the text extra by shareMail and shareSms.
     */
    private String linkOfItem;

    public void checkIfCanShare(String url, int requestType, String textForShare, String link) {
        if(url.startsWith("http")) {
            urlToShare = url;
        } else {
            urlToShare = "http://" + url;
        }
        if(link.startsWith("http")) {
            linkOfItem = link;
        } else {
            linkOfItem = "http://" + link;
        }
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
        } else {
            // Each known type is forwarded unchanged; any other requestType does nothing.
            switch (requestType) {
                case 4564:
                    shareInstagram(urlToShare, 4564, textForShare);
                    break;
                case 3575:
                    shareInstagram(urlToShare, 3575, textForShare);
                    break;
                case 1591:
                    shareInstagram(urlToShare, 1591, textForShare);
                    break;
                case 5852:
                    shareInstagram(urlToShare, 5852, textForShare);
                    break;

            }
        }
    }
}
