/*
 * Lists the members who posted at one restaurant, fetched from the server and shown in a vertical
 * RecyclerView. onFirstTime builds the views, reads the restaurant and user ids from the
 * arguments, and wires a RestuarantsFriendsAdapter to the members list. The fragment and the
 * adapter share that list. loadData shows a progress bar, asks for up to 50 members from the
 * current offset, appends the parsed members to the shared list, then hides the bar and refreshes
 * the adapter through a handler. On failure only the bar is hidden. loadData relies on onFirstTime
 * having already created the list, the adapter and the progress bar.
 */
package com.elmenia.main.globals.restaurant.inner;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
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

public class FriendsPostedInRestuarantFragment extends BaseFragment {
    private Toolbar toolbar;
    private TextView tvToolbarTitle;
    private RecyclerView usersRecycler;
    private int restaurant_id;
    private ArrayList<Member> members;
    private ArrayList<Post> posts;
    private RestuarantsFriendsAdapter adapter;
    private Handler handler;
    private ProgressBar largeProgressBar;
    private int user_id;
    /**
     * This is the offset of the first member to request; it starts at 0.
     */
    private int offset;

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends_posted_in_restuarant, container, false);
        findViews(view);
        setListeners();
        members = new ArrayList<>();
        posts = new ArrayList<>();
        restaurant_id = getArguments().getInt("rest_id");
        user_id = getArguments().getInt("user_id");
        handler = new Handler();

        usersRecycler.setLayoutManager(new LinearLayoutManager(context));
        // The adapter holds this same list instance, so members added in loadData show after
        // notifyDataSetChanged without building a new adapter.
        adapter = new RestuarantsFriendsAdapter(context, members, restaurant_id, this);
        usersRecycler.setAdapter(adapter);

        return view;
    }

    @Override
    protected void loadData() {
        largeProgressBar.setVisibility(View.VISIBLE);
        // The request sends the session cookie and asks the list_posted_members endpoint for a
        // page of 50 members for this restaurant.
        new WNDhttpRequest.Builder(context, "list_posted_members", HttpMethod.GET)
                .addParams("limit", 50)
                .addParams("offset", offset)
                .addParams("restaurant_id", restaurant_id)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject result, Handler handler) {
                        Log.d("TAG", "loadData onSuccess");
                        try {
                            JSONArray jsonArray = result.getJSONArray("members");
                            // A TypeToken is used because the generic ArrayList type is erased at
                            // runtime and Gson needs the element type to build Member objects.
                            Type type = new TypeToken<ArrayList<Member>>() {
                            }.getType();
                            ArrayList<Member> list = new Gson().fromJson(jsonArray.toString(), type);
                            // The new members are appended rather than replacing the old ones, so
                            // a second load with the same offset adds the same members again.
                            members.addAll(list);

                            result.getJSONObject("last_post");

                        } catch (JSONException e) {
                            // Any JSONException, such as a missing members array, is only logged,
                            // and the UI update below still runs.
                            Log.d("TAG", "loadData onSuccess catch error: " + e);
                        }

                        // This is the handler passed to onSuccess, not the field, and it hides the
                        // bar and refreshes the list whether or not parsing succeeded.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                largeProgressBar.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject error) {
                        // The progress bar is hidden on this path too, through the field handler.
                        Log.d("TAG", "loadData onFailure error: " + error);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                largeProgressBar.setVisibility(View.GONE);
                            }
                        });

                    }
                });

    }


    private void findViews(View v) {
        largeProgressBar = (ProgressBar) v.findViewById(R.id.large_progress_bar);
        // The same layout params are read and written back, which leaves the layout unchanged but
        // asks the bar for a new layout pass.
        RelativeLayout.LayoutParams largePras = (RelativeLayout.LayoutParams) largeProgressBar.getLayoutParams();
        largeProgressBar.setLayoutParams(largePras);

        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("");
        tvToolbarTitle = (TextView) v.findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText("People you follow");
        usersRecycler = (RecyclerView)v.findViewById(R.id.usersRecycler);

        ImageView animationProgress2 = new ImageView(context);
        animationProgress2.setBackgroundResource(R.drawable.changing_images_progress_animation);

    }

    private void setListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });
    }
}
