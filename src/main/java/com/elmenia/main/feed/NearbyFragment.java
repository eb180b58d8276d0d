/*
 * Shows a paged list of posts near the member and picks how to query them from the member's city.
 * loadData chooses the path. With a stored location and city, it lists by city id when the city or
 * its parent is tier 1, and by coordinates otherwise. Without them, it shows a no-permission or
 * GPS-off screen, or looks up coordinates by IP, saves the city and then lists. Reaching the top
 * edge reloads from offset 0 and reaching the bottom asks for the next 25 posts, both through the
 * shared postsOffset, while an UPDATE_POST broadcast reloads one post in place.
 */
package com.elmenia.main.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.main.camera.CreatePostActivity;
import com.elmenia.main.globals.adapters.PostsAdapter;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.custom_views.lists.EdgeDetectionLinearLayoutManager;
import com.elmenia.util.custom_views.lists.EdgeDetectionListener;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.HttpRequest;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.location.Location;
import com.elmenia.util.location.MemberLocationStatus;
import com.elmenia.util.models.City;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Post;
import com.elmenia.util.permissions.PermissionManager;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyFragment extends BaseFragment
{
    /**
     * Request code for the system location settings screen, matched in onActivityResult.
     */
    private static final int ENABLE_LOCATION_SERVICES_REQUEST_CODE = 1;
    /**
     * Request code for the location permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 2;
    private RecyclerView postsRecyclerView;
    /**
     * Empty-state views shown in place of postsRecyclerView: no posts found, no location
     * permission, and GPS switched off.
     */
    private LinearLayout noPostsFoundContainer, noPermissionContainer, noLocationFoundContainer;
    private Button gpsSettingsBtn, askForPermissionBtn, postBtn, profileBtn;

    /**
     * topLoading and bottomLoading are edge indicators hidden by a timer; largeProgressBar covers
     * a full load and is hidden when its reply or failure is handled.
     */
    private View topLoading, bottomLoading, largeProgressBar;

    private PostsAdapter adapter;
    /**
     * The rows handed to the adapter; created in onFirstTime, emptied by refreshFeed and by any
     * first-page reply, and extended by later pages.
     */
    private ArrayList<Post> posts;
    private FeedFragment feedFragment;
    /**
     * Created in findViews and used only to hide the edge indicators after a delay; network
     * callbacks post to the handler they are given instead.
     */
    private Handler handler;
    /**
     * Offset the next list request sends, moved in steps of 25 to match the limit; each request
     * copies it, so its reply knows whether it was a first page.
     */
    private int postsOffset;
    /**
     * Last coordinates passed to getPostsOtherTier that were not both zero, reused when paging or
     * reloading on the coordinate path.
     */
    private double lat, lon;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the receiver lives for the whole fragment,
        // not only while its view exists.
        context.registerReceiver(receiver, new IntentFilter(FeedFragment.UPDATE_POST));
    }

    /**
     * Receiver of UPDATE_POST broadcast.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("TAG", "NearbyFragment UPDATE_POST broadcast received");
            // A missing extra becomes -1; refreshPost still sends its request, and the position
            // and id check then drops the reply.
            int post_id = intent.getIntExtra("post_id", -1);
            int post_position = intent.getIntExtra("post_position", -1);

            refreshPost(post_id, post_position);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        context.unregisterReceiver(receiver);
    }

    /**
     * Without the member's location and city, shows the no-permission or GPS-off screen, or else
     * locates the member by IP.
     */
    @Override
    protected void loadData() {
        // No need to request location if location already been set.
        if (Member.getMemberLocation() != null && Member.getMemberCity() != null) {
            // Tier rule: a city that is tier 1, or whose parent is tier 1, is listed by city id;
            // any other city is listed by the stored coordinates within a radius.
            if (Member.getMemberCity().getTier() == 1 || (Member.getMemberCity().getParent() != null && Member.getMemberCity().getParent().getTier() == 1)) {
                Log.d("TAG", "loadData switch LocationArrived Tier1");
                getPostsTier1(true);
            } else {
                Log.d("TAG", "loadData switch LocationArrived otherTier");
                getPostsOtherTier(Member.getMemberLocation().getLatitude(), Member.getMemberLocation().getLongitude(), true);
            }
        } else if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission is checked before the GPS provider, so a member lacking both sees the
            // permission screen first.
            displayNoPermissionScreen();
        } else if (!((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            displayNoProviderScreen();
        } else {
            // With permission and GPS both on, coordinates still come from the IP lookup, not from
            // the device.
            getLocationFromAPI();
        }
    }

    /**
     * Reloads a single post from the server and replaces it at the given position in the list.
     */
    private void refreshPost(final int postId, final int postPosition) {
        // The broadcast carries only an id and a position, so the whole post is fetched again with
        // its related data.
        new WNDhttpRequest.Builder(context, "get_post", HttpMethod.GET)
                .addParams("id", postId)
                .addParams("includes", "comments,mentions,already_liked,already_wanted,already_commented,already_followed,already_followed_list,table")
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject object, Handler handler) {
                        // Checked when the response arrives, not when the broadcast arrives. The
                        // list may have been cleared or reloaded in between, so a position that
                        // now holds another post is dropped too.
                        if (posts == null || postPosition < 0 || postPosition >= posts.size()
                                || posts.get(postPosition).getId() != postId) {
                            return;
                        }
                        // The reply object itself is the post and is parsed whole.
                        Post post = new Gson().fromJson(object.toString(), Post.class);
                        // Replaced in place so the row keeps its position; the adapter is then
                        // told about that single row on the handler.
                        posts.set(postPosition, post);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyItemChanged(postPosition);
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject object) {

                    }
                });
    }

    @Override
    protected void onOtherTime(View view) {
        // Goes through refreshFeed, so the list restarts from the first page instead of resuming
        // where it was.
        refreshFeed();
    }

    /**
     * Reloads the first page in place of the posts shown. The stored coordinates are kept.
     */
    public void refreshFeed() {
        // Reset before loadData so the next reply counts as a first page and replaces the list
        // instead of extending it.
        postsOffset = 0;
        posts.clear();
        // Notified at once so the old rows disappear while the new page loads.
        adapter.notifyDataSetChanged();
        loadData();
    }

    /**
     * Chains two requests: an IP lookup for coordinates, then Location.saveWNDcity to turn them
     * into a City, after which the tier rule picks the list call. Both success and failure of the
     * second step end in a list request. Failure of the first step only logs and leaves the
     * current screen unchanged.
     */
    private void getLocationFromAPI(){
        new HttpRequest.Builder("http://ip-api.com/json", HttpMethod.GET)
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject object, Handler handler) {

                        try {
                            // A missing lat or lon key throws JSONException and ends in the toast
                            // below.
                            final double lat = object.getDouble("lat");
                            final double lon = object.getDouble("lon");

                            Location.saveWNDcity(context, lat, lon, new OnServerResponseListener() {
                                @Override
                                public void onSuccess(JSONObject object, Handler handler) {
                                    Log.d("TAG", "saveWNDCity onSuccess");
                                    City city = new Gson().fromJson(object.toString(), City.class);
                                    Log.d("TAG", "city name: " + city.getName());
                                    // Saved through Member; the tier test below reads the city
                                    // back from there rather than from this local.
                                    Member.updateMemberLocation(city);
                                    // Kept in the fields for later paging; the list call itself
                                    // receives the locals.
                                    NearbyFragment.this.lat = lat;
                                    NearbyFragment.this.lon = lon;

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Same tier rule as loadData, applied to the city just
                                            // saved.
                                            if (Member.getMemberCity().getTier() == 1 ||
                                                    (Member.getMemberCity().getParent() != null && Member.getMemberCity().getParent().getTier() ==1)) {
                                                getPostsTier1(true);
                                            } else {
                                                getPostsOtherTier(lat, lon, true);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(JSONObject object) {
                                    final JSONObject error = object;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d("TAG", "saveWNDCity onFailure error: " + String.valueOf(error));
                                            // With no city, the coordinates alone drive a radius
                                            // query.
                                            getPostsOtherTier(lat, lon, true);
                                        }
                                    });
                                }
                            });


                        } catch (JSONException e) {
                            // Shown through the handler, like every other UI change these
                            // callbacks make.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "fetchFromApi failure", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(JSONObject object) {
                        // Only logs; no empty-state view is shown and no list request follows.
                        Log.d("TAG", "fetchfromApi onFailure error : " + object);
                    }
                });
    }

    /**
     * Only swaps views; onActivityResult reverses this once GPS is on.
     */
    private void displayNoProviderScreen() {
        postsRecyclerView.setVisibility(View.GONE);
        noLocationFoundContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Only swaps views; onRequestPermissionsResult reverses this once permission is granted.
     */
    private void displayNoPermissionScreen() {
        postsRecyclerView.setVisibility(View.GONE);
        noPermissionContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearby, container, false);
        // Must exist before findViews, which hands this list to the adapter.
        posts = new ArrayList<>();
        findViews(view);
        return view;
    }


    /**
     * Fetches one page of up to 25 posts for the member's city id, starting at postsOffset, and
     * applies it on the handler. A first page replaces the list, a later page is appended, and an
     * empty reply only matters when nothing is shown yet. With no member city, no request is sent.
     */
    private void getPostsTier1(final boolean displayLargeLoadingIndicator) {

        if (displayLargeLoadingIndicator) {
            largeProgressBar.setVisibility(View.VISIBLE);
        }

        if (Member.getMemberCity() != null) {

            // Copied now because postsOffset can move before the reply arrives. For example, a top
            // edge sends offset 0 and a bottom edge then raises it to 25, yet that first reply
            // still replaces the list.
            final int requestOffset = postsOffset;
            new WNDhttpRequest.Builder(context, "list_posts", HttpMethod.GET)
                    .sendCookie()
                    .addParams("city_id", Member.getMemberCity().getId())
                    .addParams("limit", 25)
                    .addParams("offset", postsOffset)
                    .addParams("types", "0,1,2")
                    .addParams("includes", "already_followed,comments,mentions,already_liked,already_wanted,already_commented,already_followed_list,table,should_review")
                    .build(new OnServerResponseListener() {
                        @Override
                        public void onSuccess(JSONObject object, Handler handler) {
                            try {
                                JSONArray jsonArray = object.getJSONArray("posts");
                                Type listType = new TypeToken<ArrayList<Post>>() {}.getType();
                                final ArrayList<Post> arrayList = new Gson().fromJson(jsonArray.toString(),listType);

                                // An empty first page hides the list and shows the no-posts view.
                                // An empty later page leaves the earlier pages shown.
                                if (arrayList.size() > 0) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Appends rather than replaces, except for a first page.
                                            if (requestOffset == 0)
                                                posts.clear();
                                            posts.addAll(arrayList);
                                            postsRecyclerView.setVisibility(View.VISIBLE);
                                            noPostsFoundContainer.setVisibility(View.GONE);
                                            // A full notify, since the list was either cleared and
                                            // refilled or extended.
                                            adapter.notifyDataSetChanged();
                                            if (displayLargeLoadingIndicator) {
                                                largeProgressBar.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                                } else if (posts.isEmpty()) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            postsRecyclerView.setVisibility(View.GONE);
                                            noPostsFoundContainer.setVisibility(View.VISIBLE);
                                            if (displayLargeLoadingIndicator) {
                                                largeProgressBar.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Calls the listener's own onFailure with null, so a
                                        // malformed reply is handled like a failed request and the
                                        // large bar is hidden.
                                        onFailure(null);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(JSONObject object) {
                            // Only hides the large bar; the list and any empty-state view stay as
                            // they were.
                            if (displayLargeLoadingIndicator) {
                                largeProgressBar.setVisibility(View.GONE);
                            }
                        }
                    });
        }

    }

    /**
     * Lists posts within radius 10.0 of the given coordinates, paged and applied by the same rules
     * as getPostsTier1, and needs no member city. Only the exact pair (0, 0) is left out of the
     * stored fields, so (0, 12.5) is stored; the request always sends the values passed in.
     */
    private void getPostsOtherTier(double lat, double lon, final boolean displayLargeLoadingIndicator) {

        if (displayLargeLoadingIndicator) {
            largeProgressBar.setVisibility(View.VISIBLE);
        }

        // Remember the coordinates for later paging and refreshing
        if(lat != 0 || lon != 0) {
            this.lat = lat;
            this.lon = lon;
        }

        // Copied so a reply arriving after a bottom edge has raised postsOffset still knows
        // whether it was a first page.
        final int requestOffset = postsOffset;
        new WNDhttpRequest.Builder(context, "list_nearby_posts", HttpMethod.GET)
                .sendCookie()
                .addParams("radius", 10.0)
                .addParams("lat", lat)
                .addParams("lng", lon)
                .addParams("limit", 25)
                .addParams("offset", postsOffset)
                .addParams("includes", "already_followed,comments,mentions,already_liked,already_wanted,already_commented")
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject object, Handler handler) {
                        Log.d("TAG", "getPostsOtherTier onSuccess");
                        try{
                            JSONArray jsonArray = object.getJSONArray("posts");
                            Type listType = new TypeToken<ArrayList<Post>>() {}.getType();
                            final ArrayList<Post> arrayList = new Gson().fromJson(jsonArray.toString(),listType);

                            if (arrayList.size() > 0) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (requestOffset == 0)
                                            posts.clear();
                                        posts.addAll(arrayList);

                                        postsRecyclerView.setVisibility(View.VISIBLE);
                                        noPostsFoundContainer.setVisibility(View.GONE);
                                        adapter.notifyDataSetChanged();
                                        if (displayLargeLoadingIndicator) {
                                            largeProgressBar.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            } else if (posts.isEmpty()) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        postsRecyclerView.setVisibility(View.GONE);
                                        noPostsFoundContainer.setVisibility(View.VISIBLE);

                                        if (displayLargeLoadingIndicator) {
                                            largeProgressBar.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            Log.d("TAG", "getPostsOtherTier catch error " + e);
                            e.printStackTrace();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Sends a parse error to onFailure so the large bar is hidden.
                                    onFailure(null);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(JSONObject object) {
                        Log.d("TAG", "getPostsOtherTier onFailure error " + object);
                        if (displayLargeLoadingIndicator) {
                            largeProgressBar.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Wires the handler, list, adapter and buttons; it needs posts to exist already because the
     * adapter receives that list.
     */
    private void findViews(View view)
    {
        // Bound to the looper of the thread running findViews; only displayLoadingIndicator posts
        // to it.
        handler = new Handler();
        topLoading = view.findViewById(R.id.top_loading);
        bottomLoading = view.findViewById(R.id.bottom_loading);
        noPostsFoundContainer = (LinearLayout) view.findViewById(R.id.noPostsFoundContainer);
        noPermissionContainer = (LinearLayout) view.findViewById(R.id.noPermissionContainer);
        noLocationFoundContainer = (LinearLayout) view.findViewById(R.id.noLocationFoundContainer);
        postsRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_nearby_posts_recycler);
        postsRecyclerView.setLayoutManager(new EdgeDetectionLinearLayoutManager(context, new EdgeDetectionListener() {
            @Override
            public void handleEdge(int edge) {

                Log.d("TAG", "edge: " + edge);
                // 1 is the top edge, anything else is treated as the bottom edge
                if (edge == 1) {
                    displayLoadingIndicator(topLoading);
                    // Offset is reset, so the first page replaces the old content when it
                    // arrives instead of being appended after it.
                    postsOffset = 0;
                    if(Member.getMemberCity() != null) {
                        // The same tier test as in loadData: a city whose parent is tier 1 is
                        // listed by city id too. With no city, getPostsTier1 sends nothing.
                        if (Member.getMemberCity().getTier() == 1 || (Member.getMemberCity().getParent() != null && Member.getMemberCity().getParent().getTier() == 1)) {
                            getPostsTier1(false);
                        } else {
                            // Uses the stored fields, which hold the last coordinates that were
                            // not both zero.
                            getPostsOtherTier(NearbyFragment.this.lat, NearbyFragment.this.lon, false);
                        }
                    } else
                    {
                        getPostsTier1(false);
                    }
                } else if(Member.getMemberCity() != null) {
                    // Bottom-edge paging needs a member city; with none, the edge is ignored.
                    displayLoadingIndicator(bottomLoading);
                    // Moves by the page size before the request reads the offset, e.g. from 25 to
                    // 50, which asks for posts from index 50 onward.
                    postsOffset += 25;
                    Runtime.getRuntime().gc();
                    if (Member.getMemberCity().getTier() == 1 || (Member.getMemberCity().getParent() != null && Member.getMemberCity().getParent().getTier() == 1)) {
                        getPostsTier1(false);
                    } else {
                        Log.d("TAG", "bottom edge");
                        getPostsOtherTier(NearbyFragment.this.lat, NearbyFragment.this.lon, false);
                    }
                }
            }
        }));
        // Given the posts list, which the load methods change in place and then follow with notify
        // calls.
        adapter = new PostsAdapter(this, posts, true, true, false);
        // Right after this, change animations are turned off so refreshPost's notifyItemChanged
        // redraws the row without a crossfade; the cast relies on the default item animator.
        postsRecyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) postsRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        largeProgressBar = view.findViewById(R.id.large_progress_bar);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) largeProgressBar.getLayoutParams();
        largeProgressBar.setLayoutParams(params);

        gpsSettingsBtn = (Button) view.findViewById(R.id.gpsSettingsBtn);
        gpsSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(intent, ENABLE_LOCATION_SERVICES_REQUEST_CODE);
            }
        });

        askForPermissionBtn = (Button) view.findViewById(R.id.askForPermissionBtn);
        askForPermissionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If permission was granted in the meantime, no prompt is needed and loading
                // starts directly.
                if (ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // The prompt goes through the hosting activity, which must be a MainActivity
                    // for this cast.
                    ActivityCompat.requestPermissions(((MainActivity)context),
                            new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION },
                            LOCATION_PERMISSION_REQUEST_CODE);
                } else {
                    loadData();
                }
            }
        });

        postBtn = (Button) view.findViewById(R.id.postBtn);
        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The post screen opens only when PermissionManager reports that no camera or
                // storage permission request is needed.
                if (!PermissionManager.needToGetPermission(getActivity(), PermissionManager.CREATE_POST_PERMISSIONS_REQUEST_CODE, android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Prepare news creation activity
                    Intent createPostIntent = new Intent(context, CreatePostActivity.class);
                    // Started from the activity, so MainActivity gets result 6 and refreshes the feed.
                    getActivity().startActivityForResult(createPostIntent, MainActivity.CREATE_POST_REQUEST_CODE);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked; only the GPS provider state on return decides.
        if (requestCode == ENABLE_LOCATION_SERVICES_REQUEST_CODE)
        {
            LocationManager providerManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (providerManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                Member.setMemberLocationStatus(MemberLocationStatus.PROVIDER_ENABLED);
                // A location provider is available, so posts can be loaded now
                noLocationFoundContainer.setVisibility(View.GONE);
                postsRecyclerView.setVisibility(View.VISIBLE);
                loadData();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is read, which matches the single permission requested.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) // Member has set now the permission on the app so we can refresh posts
        {
            Member.setMemberLocationStatus(MemberLocationStatus.PERMISSION_GRANTED);
            noPermissionContainer.setVisibility(View.GONE);
            postsRecyclerView.setVisibility(View.VISIBLE);
            loadData();
        }
    }

    /**
     * Display the loading indicator on the given view (either top or bottom) and hide it after a certain amount of time.
     */
    private void displayLoadingIndicator(final View loadingView) {
        // Hidden after a fixed delay rather than when the reply arrives, so the indicator can
        // vanish before or after the page shows.
        final int LOADING_INDICATOR_DELAY = 2000; // two seconds

        loadingView.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        }, LOADING_INDICATOR_DELAY);
    }

}
