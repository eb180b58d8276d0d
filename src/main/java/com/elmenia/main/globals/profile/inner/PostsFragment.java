/*
 * Shows one user's posts in a three-column grid, fetched 50 at a time with comments, mentions and
 * per-viewer flags included. getInstance carries the user id in the arguments, and onFirstTime
 * reads it back after findViews has built the posts list, adapter, indicators and edge-detecting
 * grid manager. Bottom edges advance offset and set loadingMore. getPostsOfUser snapshots the
 * offset and appends parsed posts to the shared list. Its callbacks post to the response handler
 * to refresh the adapter, release the flag and, on failure, give the page's offset back.
 */
package com.elmenia.main.globals.profile.inner;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.globals.adapters.UserPostsAdapter;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.custom_views.lists.EdgeDetectionGridLayoutManager;
import com.elmenia.util.custom_views.lists.EdgeDetectionListener;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Post;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PostsFragment extends BaseFragment {
    private RecyclerView userPostRecycler;
    private UserPostsAdapter adapter;
    /**
     * Raw JSON text of the last page's posts array, overwritten on each response.
     */
    private String userPosts;
    private ArrayList<Post> posts;

    private int userId;
    private View topLoading;
    private Handler handler;
    private int offset;
    private View bottomLoading;
    private View largeProgressBar;
    /**
     * Guards against overlapping bottom-edge loads; set by the edge handler and cleared only by
     * the callback of the most recent request.
     */
    private boolean loadingMore;

    public static BaseFragment getInstance(int userId)
    {
        Bundle args = new Bundle();
        args.putInt("USER_ID", userId);
        BaseFragment fragment = new PostsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void loadData() {
        getPostsOfUser(userId);
    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle save)
    {
        View root = inflater.inflate(R.layout.fragment_profile_posts_tab, container, false);
        findViews(root);
        // getArguments() must be non-null here, so the fragment is expected to come from
        // getInstance.
        userId = getArguments().getInt("USER_ID");
        return root;
    }

    private void findViews(View root)
    {
        posts = new ArrayList<>();
        userPostRecycler = (RecyclerView) root.findViewById(R.id.userPostRecycler);
        adapter = new UserPostsAdapter(context, posts, this);
        // The edge-detecting grid manager set further down replaces this one, which is why the
        // three-column span is given again there.
        userPostRecycler.setLayoutManager(new GridLayoutManager(context, 3));
        userPostRecycler.setAdapter(adapter);
        topLoading = root.findViewById(R.id.top_loading);
        bottomLoading = root.findViewById(R.id.bottom_loading);
        handler = new Handler();
        largeProgressBar = root.findViewById(R.id.large_progress_bar);
        userPostRecycler.setLayoutManager(new EdgeDetectionGridLayoutManager(context, 3, new EdgeDetectionListener() {
            @Override
            public void handleEdge(int edge) {
                Log.d("TAG", "edge: " + edge);
                // Edge 1 only flashes the top indicator. Other edges add a page of 50 to offset and
                // request again, e.g. the second bottom hit requests offset 100.
                if (edge == 1) {
                    displayLoadingIndicator(topLoading);
                } else if (!loadingMore) {
                    loadingMore = true;
                    displayLoadingIndicator(bottomLoading);
                    offset += 50;
                    Runtime.getRuntime().gc();
                    loadData();
                }
            }
        }));
    }

    private void getPostsOfUser(int userId)
    {
        // Captured before the request so the callbacks can tell whether a newer page was requested
        // in the meantime.
        final int requestOffset = offset;
        new WNDhttpRequest.Builder(context, "list_posts", HttpMethod.GET)
                .addParams("limit", 50)
                .addParams("offset", offset)
                .addParams("posted_by", userId)
                .addParams("includes", "comments,mentions,already_liked,already_wanted,already_commented")
                .sendCookie()
                .build(new OnServerResponseListener()
                {
                    @Override
                    public void onSuccess(JSONObject response, final Handler handler)
                    {
                        try
                        {
                            userPosts = response.getString("posts");
                            Type listType = new TypeToken<ArrayList<Post>>() {}.getType();
                            ArrayList<Post> response_temp_arr = new Gson().fromJson(userPosts, listType);
                            // Posts are appended on the callback's thread ahead of the posted
                            // notify; a JSONException adds nothing, yet the runnable still
                            // releases the flag.
                            posts.addAll(response_temp_arr);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                                // Only the newest request clears the flag: if offset has moved to
                                // 100 since this request at 50 was sent, this response leaves
                                // loadingMore to the later one.
                                if (requestOffset == offset) {
                                    loadingMore = false;
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject errorResponse)
                    {
                        Log.wtf("TAG", "Fail: " + errorResponse);
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                // A failed request at offset 100 sets offset back to 50, so the
                                // next bottom edge asks for 100 again; at offset 0 nothing is
                                // subtracted.
                                if (requestOffset == offset) {
                                    if (requestOffset > 0) {
                                        offset -= 50;
                                    }
                                    loadingMore = false;
                                }
                            }
                        });
                    }
                });
    }
    /**
     * Fixed 2000 ms flash of the given indicator, not tied to when the request completes.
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

    public void changeToListAndScrollTo(int clickedPost, int type) {
    }
}
