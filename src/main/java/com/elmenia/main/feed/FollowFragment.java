/*
 * Shows the posts feed for the current member as a paged list of 25 posts per request. loadData
 * fetches the first page; scrolling to the bottom edge fetches the next page at an offset 25
 * higher, and reaching the top edge reloads from offset 0. The posts list is given to
 * PostsAdapter, changed in place inside network callbacks, and followed by adapter notifications
 * posted through the callback's handler. A receiver registered in onCreate and unregistered in
 * onDestroy refetches one post when an UPDATE_POST broadcast names its id and list position. When
 * there is no current member, the user is sent to WelcomeActivity and the hosting MainActivity is
 * finished.
 */
package com.elmenia.main.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.login.activities.WelcomeActivity;
import com.elmenia.main.MainActivity;
import com.elmenia.main.globals.adapters.PostsAdapter;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.custom_views.lists.EdgeDetectionLinearLayoutManager;
import com.elmenia.util.custom_views.lists.EdgeDetectionListener;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Post;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowFragment extends BaseFragment {

    private RecyclerView postsRecyclerView;
    private PostsAdapter adapter;

    private LinearLayout noPostsFoundContainer;
    private View largeProgressBar;
    private View topLoading;
    private View bottomLoading;


    /**
     * Created in onFirstTime and handed to the adapter, then changed in place; it must exist
     * before any callback touches it.
     */
    private ArrayList<Post> posts;
    /**
     * Offset sent with the next list request, moved in steps of 25 to match the request limit.
     */
    private int postsOffset;

    /**
     * Created in findViews; it is used only to hide the top and bottom loading views after a
     * delay.
     */
    private Handler handler;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("TAG", "received UPDATE_POST broadcast");
            // Missing extras default to -1, and refreshPost then drops the result because a
            // position of -1 fails its bounds check.
            int postId = intent.getIntExtra("post_id", -1);
            int postPosition = intent.getIntExtra("post_position", -1);
            refreshPost(postId, postPosition);
        }
    };

    @Override
    protected void onOtherTime(View view) {
        Log.d("TAG", "FollowFragment onOtherTime");
        // Each call resets to offset 0 and replaces the whole list.
        refreshFeed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; both use the same context field, so the
        // receiver is removed from the object it was added to.
        context.unregisterReceiver(receiver);
        Log.d("TAG", "onDestroy()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context.registerReceiver(receiver, new IntentFilter(FeedFragment.UPDATE_POST));
        Log.d("TAG", "onCreate()");
    }

    @Override
    protected void loadData() {
        getPosts(true, false);
    }

    private void refreshPost(final int postId, final int postPosition)
    {
        // Requests the same includes as the list call, so the replacement Post carries the same
        // related data as the one it replaces.
        new WNDhttpRequest.Builder(context, "get_post", HttpMethod.GET)
                .addParams("id", postId)
                .addParams("includes", "comments,mentions,already_liked,already_wanted,already_commented,already_followed,already_followed_list,table")
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject, Handler handler) {
                        Post post = new Gson().fromJson(jsonObject.toString(), Post.class);
                        // The list may be cleared or reloaded between the broadcast and the
                        // response, so an index outside the current list, or one that now holds
                        // a different post, is dropped.
                        if (posts == null || postPosition < 0 || postPosition >= posts.size()
                                || posts.get(postPosition).getId() != postId)
                            return;
                        posts.set(postPosition, post);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only the changed row is rebound; change animations are turned
                                // off in findViews, so the row updates without a crossfade.
                                adapter.notifyItemChanged(postPosition);
                            }
                        });
                    }

                    // On failure the stale post stays in the list.
                    @Override
                    public void onFailure(JSONObject errorJSONObject) {

                    }
                });
    }

    private void getPosts(final boolean displayLargeLoadingIndicator, final boolean clearList) {
        Member member = Member.getCurrentMember();
        if (member != null) {
            int memberId = Member.getCurrentMember().getId();
            // Captures the offset this request uses, so a failure can tell whether a later call
            // has already moved postsOffset.
            final int requestedOffset = postsOffset;
            if(displayLargeLoadingIndicator)
                largeProgressBar.setVisibility(View.VISIBLE);
            new WNDhttpRequest.Builder(context, "list_posts", HttpMethod.GET)
                    .addParams("limit", 25)
                    .addParams("feed_for", memberId)
                    .addParams("offset", postsOffset)
                    .addParams("types", "0,1,2")
                    .addParams("includes", "comments,mentions,already_liked,already_wanted,already_commented,already_followed,already_followed_list,table")
                    .sendCookie()
                    .build(new OnServerResponseListener() {
                        @Override
                        public void onSuccess(final JSONObject jsonObject, Handler handler) {
                            try {
                                JSONArray jsonArray = jsonObject.getJSONArray("posts");
                                Type type = new TypeToken<ArrayList<Post>>() {
                                }.getType();
                                final ArrayList<Post> description = new Gson().fromJson(jsonArray.toString(), type);

                                // Clearing happens only when the response arrives, so the old
                                // posts stay visible during a reload and are swapped in a single
                                // step.
                                if (clearList)
                                    posts.clear();
                                posts.addAll(description);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //posts are now there and we can load them
                                        adapter.notifyDataSetChanged();
                                        if (displayLargeLoadingIndicator)
                                        largeProgressBar.setVisibility(View.GONE);
                                    }
                                });

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Parse errors go through the same path as server errors, so the
                                // offset rollback and spinner hiding still happen.
                                onFailure(null);
                            }
                        }

                        @Override
                        public void onFailure(JSONObject errorJSONObject) {
                            Log.d("TAG", "error: " + errorJSONObject);
                            // Example: a bottom-edge load moves the offset from 25 to 50 and the
                            // request fails; postsOffset is still 50, so it goes back to 25 and
                            // the next bottom edge asks for 50 again. If a refresh has reset the
                            // offset to 0 in the meantime, the values differ and the offset is
                            // left alone.
                            if (!clearList && requestedOffset > 0 && postsOffset == requestedOffset)
                                postsOffset = requestedOffset - 25;
                            if (displayLargeLoadingIndicator)
                                largeProgressBar.setVisibility(View.GONE);
                        }
                    });
        }
        else
        {
            // The context must be a MainActivity here, or the cast throws.
            context.startActivity(new Intent(context, WelcomeActivity.class));
            ((MainActivity)context).finish();
        }
    }


    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_follow, container, false);
        // Created before findViews because the adapter is built there around this list.
        posts = new ArrayList<>();
        findViews(view);
        return view;
    }

    public void refreshFeed()
    {
        // Resets the offset first so the request fetches from the start, and passes clearList so
        // the result replaces the list rather than appending to it.
        postsOffset = 0;
        getPosts(true, true);
    }

    private void findViews(View view) {

        // A no-argument Handler binds to the looper of the thread running onFirstTime.
        handler = new Handler();

        topLoading = view.findViewById(R.id.top_loading);
        bottomLoading = view.findViewById(R.id.bottom_loading);

        noPostsFoundContainer = (LinearLayout) view.findViewById(R.id.noPostsFoundContainer);
        postsRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_follow_posts_recycler);
        postsRecyclerView.setLayoutManager(new EdgeDetectionLinearLayoutManager(context, new EdgeDetectionListener() {
            @Override
            public void handleEdge(int edge) {

                Log.d("TAG", "edge: " + edge);
                // 1 is the top edge: reload from the start; otherwise load the next page
                if (edge == 1) {
                    displayLoadingIndicator(topLoading);
                    postsOffset = 0;
                    getPosts(false, true);
                }
                else {
                    displayLoadingIndicator(bottomLoading);
                    // The offset moves forward before the request is sent; getPosts rolls it back
                    // if that request fails.
                    postsOffset += 25;
                    Runtime.getRuntime().gc();
                    getPosts(false, false);
                }
            }
        }));

        largeProgressBar = view.findViewById(R.id.large_progress_bar);
        RelativeLayout.LayoutParams largeProgressBarLayoutParams = (RelativeLayout.LayoutParams) largeProgressBar.getLayoutParams();
        largeProgressBar.setLayoutParams(largeProgressBarLayoutParams);

        postsRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_follow_posts_recycler);
        if(Member.getCurrentMember() != null)
            adapter = new PostsAdapter(this, posts, true, false, false);
        else
        {
            startActivity(new Intent(context, WelcomeActivity.class));
            ((MainActivity)context).finish();
        }
        // Item change animations are disabled so that single-row updates from refreshPost redraw
        // in place.
        postsRecyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) postsRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }


    /**
     * The indicator is time-based: it hides after 2000 ms whether or not the matching request has
     * finished.
     */
    private void displayLoadingIndicator(final View view)
    {
        view.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        }, 2000);
    }

}
