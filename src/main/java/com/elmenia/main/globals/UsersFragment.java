/*
 * Shows one of several lists chosen by an integer type code from its arguments: members such as
 * followers, following, likers or wanters in a vertical list, posts in a three-column grid, or a
 * handoff to a UsersFragmentLinear feed. onFirstTime reads the arguments and binds both adapters
 * to the shared members and posts lists. loadData, invoked by BaseFragment, sets the toolbar title
 * from count and calls loadDataToRecycler, which routes the type to a server request or to a saved
 * search file. Responses append to the shared lists and update views through the handler each
 * request hands in. Reaching a list edge raises offset by 50 and requests again, so pages
 * accumulate.
 */
package com.elmenia.main.globals;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.login.activities.SuggestedUsersAdapterNewRecycler;
import com.elmenia.main.camera.CreatePostActivity;
import com.elmenia.main.globals.adapters.PostsAdapter;
import com.elmenia.main.globals.adapters.UserPostsAdapter;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.custom_views.lists.EdgeDetectionGridLayoutManager;
import com.elmenia.util.custom_views.lists.EdgeDetectionLinearLayoutManager;
import com.elmenia.util.custom_views.lists.EdgeDetectionListener;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Post;
import com.elmenia.util.models.PostsList;
import com.elmenia.util.permissions.PermissionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersFragment extends BaseFragment {
    private RecyclerView usersRecyclerView, postsRecycler;
    private ArrayList<Member> members;

    private ArrayList<Post> posts;
    private SuggestedUsersAdapterNewRecycler usersAdapterNew;
    private UserPostsAdapter postsAdapter;
    private PostsAdapter regularPostAdapter;
    /**
     * type selects both the request and the title; restaurantId comes only from a "restaurantId"
     * argument, which getInstance does not put, so it stays -1 unless the caller adds it.
     */
    private int type, restaurantId;
    /**
     * Holds the "id" argument, which each request sends as the value of whichever key the type
     * selects, for example dish_id for 204, id for 106 or restaurant_id for 202.
     */
    private int userId;
    /**
     * Paging offset shared by every request; it starts at 0 and grows by 50 each time an edge
     * listener fires, matching the limit of 50 those requests send.
     */
    private int offset = 0;
    private TextView tvToolbarTitle;
    private Toolbar toolbar;
    private Post post;
    private int count;
    /**
     * Index in posts at which the feed opens after a search load; -1 when the "position" argument
     * is absent.
     */
    private int position;
    private String nameOfDish;
    private View largeProgressBar;
    private View topLoading;
    private View bottomLoading;
    private Handler handler;
    private EdgeDetectionLinearLayoutManager usersEdgeDetectLayoutManager;
    private LinearLayout noPostsFoundContainer;

    private Button postBtn;

    /**
     * Packs id, type and count into the arguments; position, dish_name and restaurantId are not
     * set here, so onFirstTime falls back to their defaults unless the caller adds them.
     */
    public static BaseFragment getInstance(int type, int id, int count) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("type", type);
        args.putInt("count", count);
        BaseFragment fragment = new UsersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void loadData() {
        setToolBarTitle(count);
        loadDataToRecycler();
    }

    private AnalyticsApplication analytics;
    /**
     * Static, so the tracker reference is shared by all instances of this fragment and replaced on
     * each resume.
     */
    public static Tracker mTracker;


    @Override
    public void onResume() {
        super.onResume();      //Sub-class of Application

        // Each resume sets the screen name and sends a screen view plus an "Entered" event with an
        // empty category; the cast requires the Application to be an AnalyticsApplication.
        analytics = (AnalyticsApplication) getActivity().getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("Browse_users");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mTracker.send(new HitBuilders.EventBuilder().setCategory("").setAction("Entered").build());

    }


    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_users, container, false);
        findViews(view);
        setListeners();
        // Without arguments, type stays 0, which matches no case in loadDataToRecycler or
        // setToolBarTitle, so nothing loads and the title stays empty.
        if (getArguments() != null) {
            type = getArguments().getInt("type", -1);
            userId = getArguments().getInt("id", -1);
            count = getArguments().getInt("count", -1);
            restaurantId = getArguments().getInt("restaurantId", -1);
            position = getArguments().getInt("position", -1);
            nameOfDish = getArguments().getString("dish_name");
        }

        members = new ArrayList<>();
        posts = new ArrayList<>();

        // usersEdgeDetectLayoutManager is created in setListeners, which therefore has to run
        // before this line.
        usersRecyclerView.setLayoutManager(usersEdgeDetectLayoutManager);

        usersAdapterNew = new SuggestedUsersAdapterNewRecycler(context, R.layout.suggested_users_list_item, members, false, false,
                false, false, UsersFragment.this);
        usersRecyclerView.setAdapter(usersAdapterNew);
        // Both adapters read the members and posts list objects that responses later append to;
        // notifyDataSetChanged only shows changes made to those same objects.
        postsAdapter = new UserPostsAdapter(context, posts, userId, this);
        postsRecycler.setAdapter(postsAdapter);


        return view;
    }

    private void setListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CreatePostActivity starts only when needToGetPermission returns false for the
                // camera and external storage permissions; otherwise nothing starts from this
                // click.
                if (!PermissionManager.needToGetPermission(getActivity(), PermissionManager.CREATE_POST_PERMISSIONS_REQUEST_CODE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    startActivity(new Intent(context, CreatePostActivity.class));
                }
            }
        });

        // Edge 0 on the members list loads the next page: with offset 0, one edge makes it 50, so
        // the next request asks for the 50 members after the first page.
        usersEdgeDetectLayoutManager = new EdgeDetectionLinearLayoutManager(context, new EdgeDetectionListener() {
            @Override
            public void handleEdge(int edge) {
                if (edge == 0) {
                    offset += 50;
                    Runtime.getRuntime().gc();
                    loadDataToRecycler();
                }
            }
        });

        // Three columns. Edge 1 only flashes the top loading view; any other edge advances offset
        // by 50 and calls loadData(), which also rewrites the toolbar title before requesting the
        // next page.
        postsRecycler.setLayoutManager(new EdgeDetectionGridLayoutManager(context, 3, new EdgeDetectionListener() {
            @Override
            public void handleEdge(int edge) {
                Log.d("TAG", "edge: " + edge);
                if (edge == 1) {
                    displayLoadingIndicator(topLoading);
                } else {
                    offset += 50;
                    Runtime.getRuntime().gc();
                    loadData();
                }
            }
        }));
    }

    // type codes come from the "type" argument
    private void loadDataToRecycler() {


        // A type with no case here leaves both lists empty; 107 and 108 read from a local file
        // instead of the server.
        switch (type) {
            case 100: // followers
                loadData("list_activity_members", "followed_member");
                break;
            case 101: // following
                loadData("list_activity_members", "followed_by");
                break;
            case 102: // members who liked a post
                loadData("list_activity_members", "liked_post");
                break;
            case 103: // members who want a post
                loadData("list_activity_members", "wanted_post");
                break;
            case 204: // posts of a dish
                loadData("list_posts", "dish_id");
                break;
            case 104: // member's posts
                loadData("list_posts", "posted_by");
                break;
            case 105: // member's wants
                loadData("list_posts", "wanted_by");
                break;
            case 106: // single post
                loadData("get_post", "id");
                break;
            case 107: // single search result
                loadSearchData(false);
                break;
            case 108: // list of search results
                loadSearchData(true);
                break;
            case 205: // member's posts at a restaurant
                loadPostsAtRestaurant(userId, restaurantId);
                break;
            case 207: // member's wants at a restaurant
                loadWantsAtRestaurant(userId, restaurantId);
                break;
            case 202: // wanted dishes
                loadWantedPosts();
                break;
        }
    }

    /**
     * Requests up to 50 posts by memberId at restaurantId. On success the grid replaces the
     * members list, the page is appended to posts, and the whole accumulated list opens as a feed
     * at position 0. onFailure does nothing, so only the timed progress bar shows the attempt.
     */
    private void loadPostsAtRestaurant(int memberId, int restaurantId) {
        displayLoadingIndicator(largeProgressBar);
        WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(context, "list_posts", HttpMethod.GET)
                .addParams("posted_by", memberId).addParams("restaurant_id", restaurantId).addParams("offset", offset)
                .addParams("limit", 50)
                .addParams("includes", "already_followed,comments,mentions,already_liked,already_wanted,already_commented,is_suggested");
        builder.sendCookie().build(new OnServerResponseListener() {
            @Override
            public void onSuccess(final JSONObject data, Handler handler) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        usersRecyclerView.setVisibility(View.GONE);
                        postsRecycler.setVisibility(View.VISIBLE);
                        try {
                            JSONArray jsonArray = data.getJSONArray("posts");
                            Type type = new TypeToken<ArrayList<Post>>() {
                            }.getType();
                            ArrayList<Post> postArrayList = new Gson().fromJson(jsonArray.toString(), type);
                            posts.addAll(postArrayList);
                            postsAdapter.notifyDataSetChanged();
                            changeRecyclerToShowFeed(posts, 0);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onFailure(final JSONObject data) {

            }
        });
    }

    /**
     * Same flow as loadPostsAtRestaurant, filtered by wanted_by instead of posted_by.
     */
    private void loadWantsAtRestaurant(int memberId, int restaurantId) {
        displayLoadingIndicator(largeProgressBar);
        WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(context, "list_posts", HttpMethod.GET)
                .addParams("wanted_by", memberId).addParams("restaurant_id", restaurantId).addParams("offset", offset)
                .addParams("limit", 50)
                .addParams("includes", "already_followed,comments,mentions,already_liked,already_wanted,already_commented,is_suggested");
        builder.sendCookie().build(new OnServerResponseListener() {
            @Override
            public void onSuccess(final JSONObject data, Handler handler) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        usersRecyclerView.setVisibility(View.GONE);
                        postsRecycler.setVisibility(View.VISIBLE);
                        try {
                            JSONArray jsonArray = data.getJSONArray("posts");
                            Type type = new TypeToken<ArrayList<Post>>() {
                            }.getType();
                            ArrayList<Post> postArrayList = new Gson().fromJson(jsonArray.toString(), type);
                            posts.addAll(postArrayList);
                            postsAdapter.notifyDataSetChanged();
                            changeRecyclerToShowFeed(posts, 0);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onFailure(final JSONObject data) {

            }
        });
    }

    private void loadWantedPosts() {
        displayLoadingIndicator(largeProgressBar);
        WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(context, "list_Wanted_dishes", HttpMethod.GET)
                .addParams("restaurant_id", userId).addParams("offset", offset);
        builder.sendCookie().build(new OnServerResponseListener() {
            @Override
            public void onSuccess(final JSONObject data, Handler handler) {

                //TODO implement
            }

            @Override
            public void onFailure(final JSONObject data) {

            }
        });
    }

    /**
     * Reads one serialized object from tempList.txt in the app's files directory. With isList, the
     * PostsList's posts become the posts field; otherwise one Post is appended. The feed then
     * opens at position. A missing file, a read error or an unknown class is printed and nothing
     * further is shown.
     */
    private void loadSearchData(boolean isList) {

        try {
            File fileIn = new File(context.getFilesDir(), "tempList.txt");
            FileInputStream fis = new FileInputStream(fileIn);
            try {
                ObjectInputStream in = new ObjectInputStream(fis);
                if (isList)
                    posts = ((PostsList) in.readObject()).getPosts();
                else
                    posts.add((Post) in.readObject());
            } finally {
                // Runs in finally, so the file stream is closed even when readObject throws.
                fis.close();
            }


            changeRecyclerToShowFeed(posts, position);
            tvToolbarTitle.setText(" ");
            usersRecyclerView.setVisibility(View.GONE);
            postsRecycler.setVisibility(View.VISIBLE);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * params is the server method and key the query parameter that carries userId; type 101, for
     * example, sends list_activity_members with followed_by set to userId, limit 50 and the
     * current offset. The method name then decides how onSuccess reads the response.
     */
    private void loadData(String params, String key) {
        displayLoadingIndicator(largeProgressBar);
        final String serverMethod = params;
        WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(context, serverMethod, HttpMethod.GET).addParams("limit", 50)
                .addParams("offset", offset)
                .addParams("includes", "already_followed,comments,mentions,already_liked,already_wanted,already_commented,is_suggested")
                .addParams(key, userId);
        builder.sendCookie().build(new OnServerResponseListener() {
            @Override
            public void onSuccess(final JSONObject data, Handler handler) {
                try {

                    switch (serverMethod) {
                        case "get_post":
                            //handle single post
                            post = new Gson().fromJson(data.toString(), Post.class);
                            posts.add(post);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    usersRecyclerView.setVisibility(View.GONE);
                                    postsRecycler.setVisibility(View.VISIBLE);
                                    // A new PostsAdapter on a linear layout replaces the grid
                                    // adapter to show this single post; the last argument is the
                                    // current member's admin flag.
                                    regularPostAdapter = new PostsAdapter(UsersFragment.this, posts, false, false, Member.getCurrentMember().isIs_admin());
                                    postsRecycler.setLayoutManager(new LinearLayoutManager(context));
                                    postsRecycler.setAdapter(regularPostAdapter);
                                    ((SimpleItemAnimator) postsRecycler.getItemAnimator()).setSupportsChangeAnimations(false);

                                }
                            });

                            break;
                        case "list_activity_members":
                            // Members are appended, not replaced, so each page fetched on an edge
                            // scroll adds to those already listed.
                            JSONArray jsonArray = data.getJSONArray("members");
                            Type type = new TypeToken<ArrayList<Member>>() {
                            }.getType();
                            ArrayList<Member> memberList = new Gson().fromJson(jsonArray.toString(), type);
                            members.addAll(memberList);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    usersAdapterNew.notifyDataSetChanged();
                                }
                            });
                            break;
                        case "list_posts":
                            JSONArray jsonArr = data.getJSONArray("posts");
                            Type type2 = new TypeToken<ArrayList<Post>>() {
                            }.getType();
                            ArrayList<Post> postArrayList = new Gson().fromJson(jsonArr.toString(), type2);
                            posts.addAll(postArrayList);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    usersRecyclerView.setVisibility(View.GONE);
                                    postsRecycler.setVisibility(View.VISIBLE);
                                    postsAdapter.notifyDataSetChanged();
                                    // Only dish lists (204) move on to the feed fragment, handing
                                    // it the accumulated list from position 0.
                                    if (UsersFragment.this.type == 204) {
                                        changeRecyclerToShowFeed(posts, 0);
                                    }


                                }

                            });
                            // For type 104, when posts is still empty after this page is added,
                            // both lists are hidden and the empty-state container is shown
                            // instead.
                            if (UsersFragment.this.type == 104 && posts.size() == 0) {
                                Log.d("TAG", "empty list");
                                postsRecycler.setVisibility(View.GONE);
                                usersRecyclerView.setVisibility(View.GONE);
                                noPostsFoundContainer.setVisibility(View.VISIBLE);
                            }
                            break;

                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }

            @Override
            public void onFailure(JSONObject data) {

            }
        });
    }

    /**
     * Builds the header from count. For types 100, 104, 105, 103 and 102 a count of exactly 1
     * drops the final 's', so type 100 gives "1 follower" for 1 and "2 followers" for 2. Types
     * 101, 205, 207 and 202 keep their text as built, 204 uses the dish name, 106 shows a fixed
     * word, and any other type leaves the title empty.
     */
    private void setToolBarTitle(int count) {
        String title = "";
        switch (type) {
            case 100:
                title = count + " followers";
                if (count == 1) title = title.substring(0, title.length() - 1);
                break;
            case 101:
                title = count + " following";
                break;
            case 204:
                // nameOfDish is null when no dish_name argument was given.
                title = nameOfDish;
                break;
            case 104:
                title = count + " posts";
                if (count == 1) title = title.substring(0, title.length() - 1);
                break;
            case 105:
                title = count + " wants";
                if (count == 1) title = title.substring(0, title.length() - 1);
                break;
            case 103:
                title = count + " wants";
                if (count == 1) title = title.substring(0, title.length() - 1);
                break;
            case 102:
                title = count + " likes";
                if (count == 1) title = title.substring(0, title.length() - 1);
                break;
            case 205:
                title = this.count + " Posts";
                break;
            case 207:
                title = this.count + " Wants";
                break;
            case 202:
                title = this.count + "Wanna Tries";
                break;
            case 106:
                title = "Dish";
                break;
        }
        tvToolbarTitle.setText(title);
    }

    private void findViews(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.close);
        toolbar.setTitle("");
        tvToolbarTitle = (TextView) view.findViewById(R.id.tvToolbarTitle);
        usersRecyclerView = (RecyclerView) view.findViewById(R.id.usersListView);
        noPostsFoundContainer = (LinearLayout) view.findViewById(R.id.noPostsFoundContainer);
        postBtn = (Button) view.findViewById(R.id.postBtn);
        topLoading = view.findViewById(R.id.top_loading);
        bottomLoading = view.findViewById(R.id.bottom_loading);
        handler = new Handler();
        largeProgressBar = view.findViewById(R.id.large_progress_bar);
        // Read and set back unchanged; the cast requires the progress bar's parent to be a
        // RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) largeProgressBar.getLayoutParams();
        largeProgressBar.setLayoutParams(layoutParams);
        postsRecycler = (RecyclerView) view.findViewById(R.id.postsRecycler);
        topLoading = view.findViewById(R.id.top_loading);
        bottomLoading = view.findViewById(R.id.bottom_loading);
        handler = new Handler();
    }


    /**
     * Opens a UsersFragmentLinear that shows the given posts as a feed starting at position and
     * passes count along; the flags go to BaseFragment's changeFragment.
     */
    public void changeRecyclerToShowFeed(ArrayList<Post> posts, int position) {
        UsersFragmentLinear feedFragment = new UsersFragmentLinear();
        feedFragment.setPosts(posts, position, count);
        changeFragment(feedFragment, true, true, false);
    }


    /**
     * Shows the view and schedules it hidden 2000 ms later on the fragment's handler, regardless
     * of the request's outcome; each call posts its own hide.
     */
    private void displayLoadingIndicator(final View view) {
        view.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        }, 2000);
    }
}
