/*
 * Shows one restaurant list, lets the viewer follow it or like and comment on its first post, and
 * offers buttons to publish, rename or delete the list or add restaurants to it. Setup inflates
 * the layout, binds views and listeners, reads the list's id, creator, status and name from the
 * arguments and wires a RecyclerView adapter to the shared restaurants array. loadData fetches the
 * list through get_list and, when the list has a first post, fetches that post through get_post to
 * fill the like and comment counters. The parsed RestaurantsList is kept in a field that the
 * follow, like and comment handlers read, so they do nothing until a get_list response has been
 * parsed. Success callbacks change views only inside Runnables posted to the Handler they receive.
 */
package com.elmenia.main.my_profile.lists;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.globals.comments.CommentsFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Post;
import com.elmenia.util.models.Restaurant;
import com.elmenia.util.models.RestaurantsList;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ResturantsListFragment extends BaseFragment {

    private TextView createListBtn, tvTitle, tvFollowedCounter;
    private RelativeLayout optionsPanel;
    private RecyclerView resturantsRecycler;
    private ListResturantsAdapter adapter;
    /**
     * restaurants is the same list object handed to the adapter, so reloads clear and refill it in
     * place; assigning a new ArrayList would leave the adapter showing the old one.
     */
    private ArrayList<Restaurant> restaurants, temp;
    private FloatingActionButton deleteListBtn, editListNameBtn, addRestuarntBtn;
    private ImageView btnCancel, ivFollow, ivComment, ivLike;
    /**
     * Last parsed get_list response, null until the first one arrives; the click handlers check it
     * for null and read the follow flag, follower count and first post from it, and followList and
     * unfollowList update its flag and count.
     */
    private RestaurantsList restaurantsList;
    private AppBarLayout appBarLayout;
    private FloatingActionMenu fab;
    /**
     * userId is the signed-in member and list_creator_id the list's owner; when they are equal the
     * follow icon is forced dark blue and taps on it are ignored, and when they differ on a status
     * other than 0 the floating menu is hidden.
     */
    private int userId, list_id, list_creator_id;
    private String listName;
    private TextView tvLikesItemCounter, tvCommentsItemCounter;
    private View largeProgressBar;
    /**
     * Created in findViews and used only by displayLoadingIndicator; the onSuccess callbacks
     * receive their own Handler parameter, which hides this field inside them.
     */
    private Handler handler;
    private LinearLayout listContainer;
    private int list_status, offset;


    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_resturants_list, container, false);

        // Views must be bound before setListeners runs, since every listener is attached to a
        // field that findViews fills.
        findViews(rootView);
        setListeners();

        // The viewer's id, compared against list_creator_id wherever ownership decides what is
        // shown or allowed.
        userId = Member.getCurrentMember().getId();
        list_id = getArguments().getInt("list_id");
        list_creator_id = getArguments().getInt("list_creator_id");
        list_status = getArguments().getInt("list_status");
        // A missing list_name falls back to a single space, so the title is never set to null.
        listName = getArguments().getString("list_name", " ");
        tvTitle.setText(listName);
        restaurants = new ArrayList<>();
        temp = new ArrayList<>();
        // The adapter receives this fragment as well as the shared restaurants list.
        adapter = new ListResturantsAdapter(context, restaurants, ResturantsListFragment.this);
        resturantsRecycler.setLayoutManager(new LinearLayoutManager(context));
        resturantsRecycler.setAdapter(adapter);

        // A list_status of 0 shows the publish button and hides the options panel; any other
        // status hides the publish button, and also the floating menu when the viewer is not the
        // creator. With status 0 the menu stays visible for every viewer.
        if (list_status == 0) {
            createListBtn.setVisibility(View.VISIBLE);
            optionsPanel.setVisibility(View.GONE);
        } else {
            createListBtn.setVisibility(View.GONE);
            if (list_creator_id != userId) {
                fab.setVisibility(View.GONE);
            }
        }


        return rootView;
    }

    @Override
    protected void onOtherTime(View rootView) {
        // Each call reloads the list from the server through loadData, replacing the shown
        // restaurants, follower count and post counters.
        loadData();
    }

    @Override
    protected void loadData() {
        loadResturants();
    }

    /**
     * Shows the loading indicator for its fixed two seconds, then requests the list. One response
     * body is parsed twice, as a RestaurantsList and as a Member. When the list carries a first
     * post, a nested get_post request fills the like and comment counters, while the list's own
     * fields are applied in a separate posted Runnable; nothing orders these two updates relative
     * to each other.
     */
    private void loadResturants() {
        displayLoadingIndicator(largeProgressBar);

        // includes asks for the viewer's follow and like flags, which the follow icon and the like
        // handler later read.
        new WNDhttpRequest.Builder(context, "get_list", HttpMethod.GET)
                .addParams("id", list_id)
                .addParams("includes", "already_followed_list,already_liked")
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, final Handler handler) {
                        Type type = new TypeToken<RestaurantsList>() {
                        }.getType();
                        // restaurantsList is replaced with each response, so a follow state
                        // changed locally by followList or unfollowList is overwritten by what the
                        // server reports on reload.
                        restaurantsList = new Gson().fromJson(response.toString(), type);

                        Type type1 = new TypeToken<Member>() {
                        }.getType();
                        Member member = new Gson().fromJson(response.toString(), type1);
                        // Only the first post is used; a list with no posts, or with a null first
                        // entry, skips the request and leaves both counters untouched.
                        if (restaurantsList.getPosts() != null && restaurantsList.getPosts().size() > 0) {
                            if (restaurantsList.getPosts().get(0) != null) {
                                new WNDhttpRequest.Builder(context, "get_post", HttpMethod.GET)
                                        .addParams("id", restaurantsList.getPosts().get(0).getId())
                                        .addParams("includes", "comments,mentions,already_liked,already_wanted,already_commented" +
                                                ",already_followed,already_followed_list,table")
                                        .sendCookie()
                                        .build(new OnServerResponseListener() {
                                            @Override
                                            public void onSuccess(JSONObject response, Handler handler) {
                                                // This post's own already_liked sets the initial
                                                // icon, while taps on ivLike toggle the flag on the
                                                // first post inside restaurantsList, which came from
                                                // get_list.
                                                final Post post = new Gson().fromJson(response.toString(), Post.class);

                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Counts are turned into text with + "", which is
                                                        // what later lets the like handler parse the counter
                                                        // back into an int.
                                                        tvLikesItemCounter.setText(post.getNum_likes() + "");
                                                        tvCommentsItemCounter.setText(post.getNum_comments() + "");
                                                        if (post.isAlready_liked()) {
                                                            ivLike.setImageResource(R.drawable.like_activated);
                                                        }
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailure(JSONObject response) {

                                            }
                                        });
                            }
                        }
                        // Everything in this Runnable reads restaurantsList, which was assigned
                        // before the Runnable was posted.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // Neither branch resets the icon, so a list that is not followed
                                // keeps whatever image ivFollow already shows.
                                if (restaurantsList.isAlready_followed_list()) {
                                    ivFollow.setImageResource(R.drawable.follow_dark_blue);
                                }
                                // The creator always sees the followed icon, matching the follow
                                // click handler, which ignores taps from the creator.
                                if (list_creator_id == userId) {
                                    ivFollow.setImageResource(R.drawable.follow_dark_blue);

                                }
                                tvFollowedCounter.setText(restaurantsList.getNum_followers() + "");
                                // Refilled in place because the adapter holds this same list; for
                                // example, 3 restaurants from an earlier load are replaced by the
                                // 5 just received.
                                restaurants.clear();
                                restaurants.addAll(restaurantsList.getRestaurants());
                                int status = restaurantsList.getStatus();
                                // An empty result hides the recycler instead of refreshing the
                                // adapter.
                                if (restaurants.size() > 0) {
                                    adapter.notifyDataSetChanged();
                                    resturantsRecycler.setVisibility(View.VISIBLE);

                                } else {
                                    resturantsRecycler.setVisibility(View.GONE);

                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        try {
                            // Reads the error key from the failure body; a body without that key
                            // only prints the JSONException, and no toast appears.
                            Toast.makeText(context, response.getString("error"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });


    }

    /**
     * Binds every view field and creates the Handler that displayLoadingIndicator posts to, so it
     * must run before any load or save shows the indicator.
     */
    private void findViews(View rootView) {
        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.appBarLayout);
        btnCancel = (ImageView) rootView.findViewById(R.id.btn_cancel);
        ivFollow = (ImageView) rootView.findViewById(R.id.ivFollow);
        ivComment = (ImageView) rootView.findViewById(R.id.ivComment);
        ivLike = (ImageView) rootView.findViewById(R.id.ivLike);
        tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        tvFollowedCounter = (TextView) rootView.findViewById(R.id.tvFollowedCounter);
        tvLikesItemCounter = (TextView) rootView.findViewById(R.id.tvLikesItemCounter);
        tvCommentsItemCounter = (TextView) rootView.findViewById(R.id.tvCommentsItemCounter);
        optionsPanel = (RelativeLayout) rootView.findViewById(R.id.optionsPanel);
        createListBtn = (TextView) rootView.findViewById(R.id.createListBtn);
        resturantsRecycler = (RecyclerView) rootView.findViewById(R.id.resturantsRecycler);
        deleteListBtn = (FloatingActionButton) rootView.findViewById(R.id.deleteListBtn);
        editListNameBtn = (FloatingActionButton) rootView.findViewById(R.id.editListNameBtn);
        addRestuarntBtn = (FloatingActionButton) rootView.findViewById(R.id.addRestuarntBtn);
        handler = new Handler();
        largeProgressBar = rootView.findViewById(R.id.large_progress_bar);
        fab = (FloatingActionMenu) rootView.findViewById(R.id.fab);

    }

    /**
     * Attaches one click listener per control. Publish and delete close the fragment after the
     * server succeeds, add opens the restaurant chooser, rename edits the name in a dialog, and
     * follow, comment and like act on the loaded restaurantsList.
     */
    private void setListeners() {
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();

            }
        });
        createListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Publishes the list by id; on success the fragment closes, on failure it stays
                // open and shows the server's error.
                new WNDhttpRequest.Builder(context, "publish_list", HttpMethod.POST)
                        .addParams("id", list_id)
                        .sendCookie()
                        .build(new OnServerResponseListener() {
                            @Override
                            public void onSuccess(JSONObject response, Handler handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeFragment();

                                    }
                                });
                            }

                            @Override
                            public void onFailure(JSONObject response) {
                                try {
                                    Toast.makeText(context, response.getString("error"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        });
        deleteListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the list by id; success closes the fragment, failure leaves it open with
                // the server's error as a toast.
                new WNDhttpRequest.Builder(context, "delete_list", HttpMethod.POST)
                        .addParams("id", list_id)
                        .sendCookie()
                        .build(new OnServerResponseListener() {
                            @Override
                            public void onSuccess(JSONObject response, Handler handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeFragment();

                                    }
                                });
                            }

                            @Override
                            public void onFailure(JSONObject response) {
                                try {
                                    Toast.makeText(context, response.getString("error"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        });
        addRestuarntBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fragment is closed first, then the chooser is opened with list_id and
                // listName in its arguments.
                closeFragment();
                ChooseListRestaurantsFragment fragment = new ChooseListRestaurantsFragment();
                Bundle b = new Bundle();
                b.putInt("list_id", list_id);
                b.putString("list_name", listName);
                fragment.setArguments(b);
                changeFragment(fragment, true, false, false);
            }
        });
        editListNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the rename dialog from the create_list_dialog layout and relabels its
                // confirm button as Save.
                View view1 = ((Activity) context).getLayoutInflater().inflate(R.layout.create_list_dialog, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(view1);
                final AlertDialog dialog = builder.create();
                // This local listName hides the field. Saving changes the title view and the
                // field, so the chooser at addRestuarntBtn
                // receives the new name.
                final EditText listName = (EditText) view1.findViewById(R.id.etListName);

                Button btnCancel = (Button) view1.findViewById(R.id.btn_cancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                Button btnSave = (Button) view1.findViewById(R.id.btn_okay);
                btnSave.setText("Save");
                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The typed text is trimmed before sending, and no length or emptiness
                        // check is made.
                        final String nameOfList = listName.getText().toString().trim();
                        displayLoadingIndicator(largeProgressBar);
                        new WNDhttpRequest.Builder(context, "update_list", HttpMethod.POST)
                                .addParams("id", list_id)
                                .addParams("name", nameOfList)
                                .sendCookie()
                                .build(new OnServerResponseListener() {
                                    @Override
                                    public void onSuccess(JSONObject response, Handler handler) {
                                        // The dialog closes only on success; on failure it stays
                                        // open with the typed name while a toast shows the
                                        // server's error.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                fab.close(false);
                                                tvTitle.setText(nameOfList);
                                                ResturantsListFragment.this.listName = nameOfList;

                                            }
                                        });

                                    }

                                    @Override
                                    public void onFailure(JSONObject response) {
                                        try {
                                            Toast.makeText(context, response.getString("error"), Toast.LENGTH_SHORT).show();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });


                    }
                });

                dialog.show();
            }
        });
        ivFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the list loads, and taps by the creator, do nothing; otherwise the
                // stored flag picks unfollow or follow.
                if (restaurantsList != null) {
                    if (list_creator_id != userId) {
                        if (restaurantsList.isAlready_followed_list()) {
                            unfollowList();
                        } else {
                            followList();
                        }
                    }
                }
            }
        });
        ivComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a loaded list whose first post exists; the comments screen then opens for
                // that post's id.
                if (restaurantsList == null || restaurantsList.getPosts() == null || restaurantsList.getPosts().size() == 0
                        || restaurantsList.getPosts().get(0) == null) {
                    return;
                }
                CommentsFragment commentsFragment = new CommentsFragment();
                Bundle b = new Bundle();
                b.putInt("post_id", restaurantsList.getPosts().get(0).getId());
                commentsFragment.setArguments(b);
                changeFragment(commentsFragment, true, true, false);
            }
        });
        ivLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon, counter and liked flag change before the request is sent, and its
                // outcome is only logged. Unliking takes one from the displayed count, so 5 shows
                // as 4.
                if (restaurantsList == null || restaurantsList.getPosts() == null || restaurantsList.getPosts().size() == 0
                        || restaurantsList.getPosts().get(0) == null) {
                    return;
                }
                // The flag read here belongs to the first post in restaurantsList and was filled
                // by get_list's already_liked include; each tap flips it, so the next tap takes
                // the other branch.
                if (restaurantsList.getPosts().get(0).isAlready_liked()) {
                    ivLike.setImageResource(R.drawable.like);
                    tvLikesItemCounter.setText((Integer.parseInt(tvLikesItemCounter.getText().toString()) - 1) + "");
                    restaurantsList.getPosts().get(0).setAlready_liked(false);
                    new WNDhttpRequest.Builder(context, "unlike_post", HttpMethod.POST)
                            .addParams("id", restaurantsList.getPosts().get(0).getId())
                            .sendCookie()
                            .build(new OnServerResponseListener() {
                                @Override
                                public void onSuccess(JSONObject response, Handler handler) {
                                }

                                @Override
                                public void onFailure(JSONObject response) {

                                    Log.wtf("TAG", "Fail: " + response);
                                }
                            });
                } else {
                    ivLike.setImageResource(R.drawable.like_activated);
                    // Liking adds one to the displayed text, so "4" becomes 5. The text is numeric
                    // because it was set from a count, either when the post loaded or on an
                    // earlier tap.
                    tvLikesItemCounter.setText((Integer.parseInt(tvLikesItemCounter.getText().toString()) + 1) + "");
                    restaurantsList.getPosts().get(0).setAlready_liked(true);
                    new WNDhttpRequest.Builder(context, "like_post", HttpMethod.POST)
                            .addParams("id", restaurantsList.getPosts().get(0).getId())
                            .sendCookie()
                            .build(new OnServerResponseListener() {
                                @Override
                                public void onSuccess(JSONObject response, Handler handler) {
                                }

                                @Override
                                public void onFailure(JSONObject response) {

                                    Log.wtf("TAG", "Fail: " + response);
                                }
                            });
                }
            }
        });
    }


    /**
     * Follows by sending this list's id as list_ids. Only after success does it set the flag and
     * add one follower, so 7 becomes 8; a failure is only logged and leaves the icon and counter
     * unchanged.
     */
    private void followList() {
        displayLoadingIndicator(largeProgressBar);
        new WNDhttpRequest.Builder(context, "follow_lists", HttpMethod.POST)
                .addParams("list_ids", restaurantsList.getId())
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ivFollow.setImageResource(R.drawable.follow_dark_blue);
                                restaurantsList.setAlready_followed_list(true);
                                restaurantsList.setNum_followers(restaurantsList.getNum_followers() + 1);
                                tvFollowedCounter.setText(restaurantsList.getNum_followers()+"");

                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        Log.wtf("TAG", "Fail: " + response);
                    }
                });
    }

    /**
     * Mirror of followList: on success the icon turns grey, the flag clears and the count drops by
     * one, so 8 becomes 7; a failure is only logged.
     */
    private void unfollowList() {
        displayLoadingIndicator(largeProgressBar);
        new WNDhttpRequest.Builder(context, "unfollow_lists", HttpMethod.POST)
                .addParams("list_ids", restaurantsList.getId())
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ivFollow.setImageResource(R.drawable.follow_list_grey);
                                restaurantsList.setAlready_followed_list(false);
                                restaurantsList.setNum_followers(restaurantsList.getNum_followers() - 1);
                                tvFollowedCounter.setText(restaurantsList.getNum_followers() + "");

                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        Log.wtf("TAG", "Fail: " + response);
                    }
                });
    }

    // Shows the indicator and hides it again after two seconds
    private void displayLoadingIndicator(final View loadingView) {
        loadingView.setVisibility(View.VISIBLE);
        // Each call posts its own hide, so calls at 0 and 1.5 seconds hide the view at 2 seconds,
        // before the second timer fires; the request's progress is never consulted.
        handler.postDelayed(new Runnable() {
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        }, 2000);

    }
}
