/*
 * Shows the posts that match one hashtag in a vertical list. onFirstTime inflates the layout,
 * wires the toolbar's up button to close the fragment, reads the tag from the "hashtag" argument
 * and binds an empty post list to a PostsAdapter. loadData, invoked by BaseFragment, then runs
 * getPosts. getPosts asks the server's list_posts method for one page and, on success, refills
 * that same list on the handler the request passes in, so the adapter and the list have to stay
 * the same objects.
 */
package com.elmenia.main.globals;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.globals.adapters.PostsAdapter;
import com.elmenia.util.base.BaseFragment;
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

public class HashtagFragment extends BaseFragment {
    private Toolbar toolbar;

    private RecyclerView hashtagsRecycler;
    private ArrayList<Post> posts;
    private PostsAdapter adapter;
    private String title;
    private TextView tvToolbarTitle;

    private View topLoading;
    private View bottomLoading;
    private Handler handler;
    /**
     * Sent as the request offset; as an int field it starts at 0, and getPosts reads it without
     * changing it.
     */
    private int postsOffset;
    private View largeProgressBar;
    private int hashtagsOffset;

    @Override
    protected void loadData() {
        getPosts();
    }

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hashtag, container, false);
        findViews(view);
        setListeners();
        // Expected to hold the tag with its leading character, because getPosts strips the first
        // character before searching; getArguments() must be non-null here.
        title = getArguments().getString("hashtag");

        if (title != null) {
            tvToolbarTitle.setText("" + title);
        }

        posts = new ArrayList<>();

        // The adapter holds this same posts list, which getPosts later clears and refills in
        // place; the last argument passes the current member's admin flag.
        adapter = new PostsAdapter(this, posts, false, false, Member.getCurrentMember().isIs_admin());
        hashtagsRecycler.setLayoutManager(new LinearLayoutManager(context));

        hashtagsRecycler.setAdapter(adapter);
        ((SimpleItemAnimator) hashtagsRecycler.getItemAnimator()).setSupportsChangeAnimations(false);

        return view;
    }

    private void findViews(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("");
        hashtagsRecycler = (RecyclerView) view.findViewById(R.id.hastagsRecycler);

        topLoading = view.findViewById(R.id.top_loading);
        bottomLoading = view.findViewById(R.id.bottom_loading);
        handler = new Handler();
        largeProgressBar = view.findViewById(R.id.large_progress_bar);

        // The layout params are read and set back unchanged; the cast requires the progress bar's
        // parent to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) largeProgressBar.getLayoutParams();
        largeProgressBar.setLayoutParams(layoutParams);
        tvToolbarTitle = (TextView) view.findViewById(R.id.tvToolbarTitle);
    }

    private void setListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
    }


    /**
     * Requests up to 25 posts with comments and mentions included. For a title of "#pasta" the
     * search value becomes "%23pasta": the first character is dropped and "%23", the
     * percent-encoded '#', is put in front. title must be non-null with at least one character, or
     * substring throws.
     */
    private void getPosts() {
        displayLoadingIndicator(largeProgressBar);
        WNDhttpRequest.Builder requestBuilder = new WNDhttpRequest.Builder(context, "list_posts", HttpMethod.GET).addParams("limit", 25)
                .addParams("offset", postsOffset).addParams("includes", "comments,mentions").addParams("search", "%23" + title.substring(1, title.length()));

        // The callbacks run when the response arrives; a JSONException while reading "posts" is
        // only printed and leaves the list as it was.
        requestBuilder.sendCookie().build(new OnServerResponseListener() {
            @Override
            public void onSuccess(JSONObject data, Handler handler) {
                Log.wtf("TAG", "Success: " + data.toString());
                try {
                    JSONArray jsonArray = data.getJSONArray("posts");
                    Type type = new TypeToken<ArrayList<Post>>() {
                    }.getType();
                    final ArrayList<Post> postArrayList = new Gson().fromJson(jsonArray.toString(), type);
                    // The list is replaced, not appended to, so the adapter only ever shows the
                    // latest response. The list is changed and the adapter told on the handler the
                    // request hands in.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            posts.clear();
                            posts.addAll(postArrayList);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject data) {

                // Failures are only logged; the list keeps its previous contents and the progress
                // bar still hides on its own timer.
                Log.wtf("TAG", "Fail: " + data);
            }
        });
    }

    /**
     * Shows the view and hides it 2000 ms later through the fragment's handler, whether or not the
     * request has finished by then.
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
