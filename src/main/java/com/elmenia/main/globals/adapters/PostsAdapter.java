/*
 * Binds a list of feed posts into RecyclerView rows and handles what the viewer does with them.
 * onBindViewHolder fills a recycled row from the Post at its position: the sized dish image, the
 * author, the creation time, the counters, a restaurant or list caption and a trimmed set of
 * comment views. When enabled, the row at position 10 also shows a horizontal strip of suggested
 * members, fetched once by the constructor. Like, want and list-follow taps change the Post and
 * the row first, then send a POST request whose failure is only logged. The posts list is shared
 * state that click handlers, the delete flow and the public comment methods change in place by
 * index.
 */
package com.elmenia.main.globals.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.klinker.android.link_builder.TouchableMovementMethod;
import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.main.camera.SummaryPostFragment;
import com.elmenia.main.feed.PostSuggestedUserAdapter;
import com.elmenia.main.globals.HashtagFragment;
import com.elmenia.main.globals.UsersFragment;
import com.elmenia.main.globals.comments.CommentsFragment;
import com.elmenia.main.globals.profile.ProfileFragment;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.GlideApp;
import com.elmenia.util.Methods;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.City;
import com.elmenia.util.models.Comment;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Mention;
import com.elmenia.util.models.Post;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds posts by reference, so an adapter position is an index into the caller's list, and the
 * caller sees the removals and counter changes made here. A single layout, post_list_item, serves
 * every row.
 */
public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.ViewHolder> {

    /**
     * Taken from the container fragment at construction and used for resources, Glide, requests
     * and dialogs. The share buttons cast it to MainActivity, so those handlers need the fragment
     * to be hosted by that activity.
     */
    private Context context;

    /**
     * Backing list whose index is the adapter position. The like, want, list-follow and delete
     * handlers change its Post objects or remove entries, then update or notify the rows.
     */
    private List<Post> posts;

    /**
     * Navigation host: each fragment opened from a row (profile, restaurant, comments, users,
     * hashtag, edit) goes through its changeFragment.
     */
    private BaseFragment containerFragment;

    /**
     * One formatter with the pattern yyyy-MM-dd HH:mm:ss, shared by every bind. No Locale or
     * TimeZone is set, so the device defaults apply and the parsed instant is read as device-local
     * time.
     */
    private SimpleDateFormat dateFormat;

    /**
     * When true, rows offer a FOLLOW button for authors the viewer does not already follow.
     */
    private final boolean isNearbyFragment;

    /**
     * When true, the row at position 10 shows the suggested-members strip.
     */
    private boolean showSuggestedUsers;

    private int gmtOffset;

    /**
     * Lets the delete option appear in the options dialog for posts by other members as well.
     */
    private final boolean isAdmin;

    /**
     * The current member's id, read once in the constructor. It is compared with post and list
     * authors to hide the follow button and to decide who owns a list.
     */
    private final int userId;

    /**
     * The comment TextView most recently built by addViewToCommentsContainer. addLink attaches its
     * mention and hashtag links to this field rather than to a parameter, so it must be called
     * while the field still refers to the comment being linked.
     */
    private TextView textView;

    /**
     * Suggested members loaded by getSuggestedMembers. The same list object is handed to
     * suggestedUserAdapter, so appending to it and then notifying that adapter is how the strip
     * gets its data.
     */
    private ArrayList<Member> members;

    /**
     * One inner adapter, shared by whichever row is bound at position 10.
     */
    private final PostSuggestedUserAdapter suggestedUserAdapter;

    private AnalyticsApplication analytics;

    /**
     * Tracker from the application's AnalyticsApplication. It sends the Feed screen view and the
     * tap events for like, wanna-try and username.
     */
    private Tracker mTracker;

    /**
     * Needs the fragment to be attached to an activity whose application is an
     * AnalyticsApplication, and needs a current member. Each construction sends one Feed screen
     * view and starts one suggested-members request.
     */
    public PostsAdapter(BaseFragment containerFragment, List<Post> posts, boolean showSuggestedUsers, boolean isNearbyFragment, boolean isAdmin) {
        analytics = (AnalyticsApplication) containerFragment.getActivity().getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("Feed");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        this.containerFragment = containerFragment;
        this.context = containerFragment.getContext();
        this.posts = posts;
        this.showSuggestedUsers = showSuggestedUsers;
        this.isNearbyFragment = isNearbyFragment;
        this.isAdmin = isAdmin;
        this.userId = Member.getCurrentMember().getId();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        members = new ArrayList<>();
        suggestedUserAdapter = new PostSuggestedUserAdapter(containerFragment, members);
        // Runs last because the request uses context, and its callback fills members and notifies
        // suggestedUserAdapter; all three are assigned above.
        getSuggestedMembers();

        gmtOffset=0;

    }

    @Override
    public PostsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself. The viewType
        // argument is not consulted, since there is one kind of row.
        View postView = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_list_item, parent, false);

        return new PostsAdapter.ViewHolder(postView);

    }

    /**
     * Rows are recycled, so most parts of the row are set in both their shown and hidden states,
     * and the listeners are set anew on each bind. The listeners capture the Post and the position
     * as they are at bind time. An action on a row refers to that index until the row is bound
     * again.
     */
    @Override
    public void onBindViewHolder(final PostsAdapter.ViewHolder holder, final int position) {

        // RecyclerView binds only positions below getItemCount, so this index lies within posts at
        // bind time.
        final Post post = posts.get(position);

        // Position 10 is the eleventh row. The shared inner adapter is attached there with a fresh
        // horizontal layout manager. Other rows hide the container, because a holder recycled from
        // row 10 would otherwise keep it visible.
        if (showSuggestedUsers && position == 10) {
            holder.suggested_users_container.setVisibility(View.VISIBLE);
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            holder.posts_suggested_recycler.setLayoutManager(linearLayoutManager);
            holder.posts_suggested_recycler.setAdapter(suggestedUserAdapter);
            suggestedUserAdapter.notifyDataSetChanged();
        } else {
            holder.suggested_users_container.setVisibility(View.GONE);
        }

        if (isNearbyFragment) {
            // No follow button on the viewer's own posts or on posts by the member whose id is 6.
            // An author who is already followed also gets no button.
            if (post.getMember().getId() == userId || post.getMember().getId() == 6) {
                holder.followedBtn.setVisibility(View.GONE);
            } else {
                if (post.isAlready_followed()) {
                    holder.followedBtn.setVisibility(View.GONE);
                } else {
                    holder.followedBtn.setVisibility(View.VISIBLE);
                    holder.followedBtn.setBackgroundResource(R.drawable.suggested_rounded_button);
                    holder.followedBtn.setTextColor(context.getResources().getColor(R.color.darkGrey));
                    holder.followedBtn.setText("FOLLOW");
                }
            }

            holder.followedBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The endpoint is chosen from the flag at click time: unfollow_members when
                    // the author is already followed, otherwise follow_members, with the author's
                    // id sent as followee_ids.
                    String urlPart;

                    if (post.isAlready_followed()) {
                        urlPart = "unfollow_members";
                    } else {
                        urlPart = "follow_members";
                    }

                    new WNDhttpRequest.Builder(context, urlPart, HttpMethod.POST)
                            .addParams("followee_ids", post.getMember().getId())
                            .sendCookie().build(new OnServerResponseListener() {
                        @Override
                        public void onSuccess(JSONObject response, Handler toUiHandler) {
                            // Unlike likes and wants, this flag flips only after the server
                            // succeeds, and it runs through the UI handler.
                            // holder.getAdapterPosition() is used instead of the captured position
                            // so the refresh targets wherever the row sits now. The rebind then
                            // redraws the button from the new flag.
                            toUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    post.setAlready_followed(!post.isAlready_followed());
                                    notifyItemChanged(holder.getAdapterPosition());
                                }
                            });
                        }

                        @Override
                        public void onFailure(JSONObject response) {
                            Log.d("onFailure", response.toString());
                        }
                    });
                }
            });
        }

        // Show badge if the member is suggested
        if (post.getMember().is_suggested()) {
            holder.ivBadge.setVisibility(View.VISIBLE);
        } else {
            holder.ivBadge.setVisibility(View.GONE);
        }

        // Set time, when Post was created
        String posttime = post.getCreate_date();

        Log.d("TAG","create time: " + posttime);

        try {
            // Only the first 19 characters are used: characters 0 to 9 as the date and 11 to 18 as
            // the time, skipping whatever separator sits at index 10. A value shaped like
            // yyyy-MM-ddTHH:mm:ss.SSSZ becomes yyyy-MM-dd HH:mm:ss, and any fraction or zone
            // suffix is dropped. A string shorter than 19 characters throws
            // StringIndexOutOfBoundsException, which this catch does not cover. On ParseException
            // the time view keeps its previous text.
            Date date = dateFormat.parse(posttime.substring(0, 10) + " " + posttime.substring(11, 19));
            holder.tv_create_time.setText(Methods.getTimeAgo(date.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Set counters
        holder.tvCounterLikes.setText(post.getNum_likes() + "");
        // The counters are concatenated with an empty string because setText(int) would treat the
        // number as a string resource id.
        holder.tvCounterWants.setText(post.getNum_wants() + "");
        holder.tvCounterComments.setText(post.getNum_comments() + "");


        // Caption SNIPPET with LINK to restaurant If exists
        if (post.getRestaurant() != null) {

            // Set rating of Post with rating Name
            String ratingName = getRatingName(post.getRating());
            // getRatingName maps anything outside 3 to 5 to Avoid, so ratings such as 0, 1 or 2
            // get the thumbs-down icon and the rest get thumbs-up.
            if (ratingName.equals("Avoid")) {
                holder.ivRating.setImageResource(R.drawable.thumbs_down_small_navy);
            } else {
                holder.ivRating.setImageResource(R.drawable.thumbs_up_small_white);
            }

            holder.tvRating.setText(ratingName);

            // The caption is the dish name, " @ ", then the trimmed restaurant name. For example,
            // a post named Soup at Corner Cafe reads "Soup @ Corner Cafe".
            String name = post.getName() + " @ " + post.getRestaurant().getName().trim();
            holder.tvName.setText(name);

            // Only the restaurant-name part of the caption becomes tappable. It is white and
            // underlined, with no highlight on press, and a tap opens RestaurantFragment with the
            // restaurant's id.
            final Link link = new Link(post.getRestaurant().getName())
                    .setUnderlined(true)
                    .setHighlightAlpha(0f)
                    .setTextColor(context.getResources().getColor(R.color.white))
                    .setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String clickedText) {
                            Log.d("TAG", "rest id: " + post.getRestaurant().getId());
                            containerFragment.changeFragment(RestaurantFragment.getInstance(post.getRestaurant().getId()), true, true, false);
                        }
                    });

            // build() applies the link to the text set above, so it must follow setText. Setting
            // the text again later, as the list branch below does for list posts, replaces it.
            LinkBuilder.on(holder.tvName).addLink(link).build();


            City city = post.getRestaurant().getCity();

            // Three location cases. A city shows its name with the pin. With no city, a restaurant
            // named exactly Home after trimming shows Homemade. Otherwise the label is cleared and
            // the pin hidden.
            if (city != null) {
                holder.ivLocation.setVisibility(View.VISIBLE);
                holder.tvLocation.setText(city.getName() + "");
            } else if (post.getRestaurant().getName().trim().equals("Home")) {
                holder.tvLocation.setText("Homemade");
                holder.ivLocation.setVisibility(View.VISIBLE);
            } else {
                holder.tvLocation.setText("");
                holder.ivLocation.setVisibility(View.GONE);
            }

            // wanna-try
            if (post.isAlready_wanted()) {
                // The want icon belongs to restaurant posts; for list posts the list branch below
                // overwrites ivWantTry with the list-follow icon.
                holder.ivWantTry.setImageResource(R.drawable.wanna_try_activated);
            } else {
                holder.ivWantTry.setImageResource(R.drawable.try_on);
            }

        }


        // If POST was posted to list
        if (post.getList() != null) {

            // Runs after the restaurant branch, so for a post that has both, the list's name,
            // location, rating text, counter and icon overwrite the restaurant values.
            City city = post.getList().getCity();
            if (city != null) {
                holder.tvLocation.setText(city.getName() + "");
            } else {
                holder.tvLocation.setText("");
                holder.ivLocation.setVisibility(View.GONE);
            }

            // tvName gets plain text here, replacing the restaurant caption and its link.
            holder.tvName.setText(post.getList().getName() + "");

            holder.ivRating.setImageResource(R.drawable.restaurant);

            holder.tvRating.setText(post.getList().getNum_restaurants() + " Restaurants");

            // The wants counter view is reused to show the list's follower count, and ivWantTry
            // becomes the list-follow icon.
            holder.tvCounterWants.setText(post.getList().getNum_followers() + "");

            if (post.getList().isAlready_followed_list()) {
                holder.ivWantTry.setImageResource(R.drawable.follow_dark_blue);
            } else {
                holder.ivWantTry.setImageResource(R.drawable.follow_list_grey);
            }

            // The viewer's own list shows the followed icon whatever the flag says; the click
            // handler below also ignores taps on it.
            if (post.getList().getMember().getId() == userId) {
                holder.ivWantTry.setImageResource(R.drawable.follow_dark_blue);
            }

        }


        // Show Username
        holder.tvUsername.setText(post.getMember().getUsername() + "");


        // Like Post
        if (post.isAlready_liked()) {
            holder.ivLike.setImageResource(R.drawable.like_activated);
        } else {
            holder.ivLike.setImageResource(R.drawable.like);
        }

        // Size the dish image, capped at 80% of the screen height
        float width = post.getWidth();
        float height = post.getHeight();

        // Square images take the screen width as their height. Otherwise height = height / width ×
        // screenWidth, capped at 80% of screenHeight. A 1080×1350 image on a 1080×1920 screen
        // gives 1350, under the 1536 cap, while 1080×2160 gives 2160 and is cut to 1536. A width
        // of 0 with a nonzero height makes the ratio infinite, so the cap applies; 0 by 0 takes
        // the square branch.
        if (width == height) {
            // RelativeLayout.LayoutParams assumes ivDish sits in a RelativeLayout. The params are
            // replaced on each bind, so a recycled row does not keep the previous post's height.
            holder.ivDish.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, MainActivity.screenWidth));
        } else {
            float heightDP = (height / width) * (float) MainActivity.screenWidth;
            if (heightDP > MainActivity.screenHeight - (MainActivity.screenHeight * 20 / 100)) {
                heightDP = MainActivity.screenHeight - (MainActivity.screenHeight * 20 / 100);
            }
            holder.ivDish.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) heightDP));
        }


        // Largest available size first: the 1080 URL, then 750, then the base URL, skipping null
        // or empty values. The base URL is not checked, so it must be non-null when the other two
        // are missing, or startsWith below throws.
        String image_url = post.getImage_1080_url();
        if (image_url == null || image_url.isEmpty()) {
            image_url = post.getImage_750_url();
            if (image_url == null || image_url.isEmpty()) {
                image_url = post.getImage_url();
            }
        }

        final String finalImageUrl;

        if (!image_url.startsWith("http")) {
            finalImageUrl = "http://" + image_url;
        } else {
            finalImageUrl = image_url;
        }

        // thumbnail(0.1f) shows a tenth-size version of the same request while the full image
        // loads.
        GlideApp.with(context)
                .load(finalImageUrl)
                .thumbnail(0.1f)
                .into(holder.ivDish);

        // Load user thumbnail
        String thumbnail_url = post.getMember().getThumbnail_url();
        // The author's avatar follows the same scheme rule; the thumbnail URL must be non-null.
        final String finalUserImageUrl;
        if (!thumbnail_url.startsWith("http")) {
            finalUserImageUrl = "http://" + thumbnail_url;
        } else {
            finalUserImageUrl = thumbnail_url;
        }

        GlideApp.with(context)
                .load(finalUserImageUrl)
                .thumbnail(0.1f)
                .placeholder(R.drawable.user_placeholder)
                .into(holder.iv_user_image);

        ArrayList<Comment> comments = post.getComments();
        // Cleared first because a recycled row still holds the previous post's comment views.
        holder.commentsContainer.removeAllViews();

        if (comments != null && !comments.isEmpty()) {
            holder.commentsContainer.setVisibility(View.VISIBLE);
            // Up to three comments are shown in full. From four on, the row shows the first
            // comment, a "View all N comments" link, then the last three. With 6 comments that is
            // index 0, the link, then 3, 4 and 5; with 4 it is 0, the link, then 1, 2 and 3. N
            // comes from getNum_comments, not from the list size.
            if (comments.size() < 4)
                addAllComments(comments, holder.commentsContainer);
            else {

                addViewToCommentsContainer(comments.get(0), holder.commentsContainer);

                TextView viewAllComments = new TextView(context);
                viewAllComments.setTextColor(context.getResources().getColor(R.color.greyOfComments));
                viewAllComments.setPadding(0, 20, 0, 20);
                viewAllComments.setText("View all " + post.getNum_comments() + " comments");
                viewAllComments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hands CommentsFragment the post id, the bind-time position and this
                        // adapter. The adapter's addComment, removeComment and editComment take
                        // such a position as their index into posts.
                        CommentsFragment commentsFragment = (CommentsFragment) CommentsFragment.getInstance(post.getId(), position);
                        commentsFragment.setAdapter(PostsAdapter.this);
                        containerFragment.changeFragment(commentsFragment, true, false, false);
                    }
                });
                holder.commentsContainer.addView(viewAllComments);

                for (int i = comments.size() - 3; i < comments.size(); i++) {
                    addViewToCommentsContainer(comments.get(i), holder.commentsContainer);
                }

            }
        }


        // A new detector is made for each bind, tied to this position, holder and post.
        // GestureListener's onDown returns true, so the detector keeps receiving the events it
        // needs to recognise a double tap.
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureListener(position, holder, post));

        holder.ivDish.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Like/Unlike Post
        holder.ivLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single tap on the like icon toggles the like. Liking here uses
                // likeWitoutAnimation, while the heart animation belongs to double taps on the
                // image. The LikeTapped event is sent in both directions.
                if (post.isAlready_liked()) {
                    unlikePost(position, holder);
                } else {
                    likeWitoutAnimation(position, holder);
                }

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Post")
                        .setAction("LikeTapped")
                        .build());

            }
        });


        // Want or don't want Post, restaurant and Follow or don't Follow List
        if (post.getList() == null) {
            // Posts without a list toggle the viewer's want on the post and report WannaTryTapped.
            holder.ivWantTry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (post.isAlready_wanted()) {
                        unwantPost(position, holder);
                    } else {
                        wantPost(position, holder);
                    }

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Post")
                            .setAction("WannaTryTapped")
                            .build());
                }
            });

        } else { // if is list post
            holder.ivWantTry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For list posts the icon toggles following the list, except on the viewer's
                    // own list, where taps do nothing.
                    if (post.getList().getMember().getId() != userId) {
                        if (post.getList().isAlready_followed_list()) {
                            unfollowList(position, holder);
                        } else {
                            followList(position, holder);
                        }
                    }
                }
            });
        }


        // Open Profile If Username TextView was clicked
        holder.tvUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username and the avatar both open the author's profile; only the username
                // tap is reported to analytics.
                containerFragment.changeFragment(ProfileFragment.getInstance(post.getMember().getId()), true, true, false);

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Feed")
                        .setAction("UserNameTapped")
                        .build());

            }
        });

        // Open Profile If user image was clicked
        holder.iv_user_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerFragment.changeFragment(ProfileFragment.getInstance(post.getMember().getId()), true, true, false);
            }
        });


        // If comment Image was clicked - open Comments fragment
        holder.ivComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment icon and the comments counter open the same CommentsFragment as the
                // View all link.
                CommentsFragment commentsFragment = (CommentsFragment) CommentsFragment.getInstance(post.getId(), position);
                commentsFragment.setAdapter(PostsAdapter.this);
                containerFragment.changeFragment(commentsFragment, true, false, false);
            }
        });

        // If comment TextView clicked opens Comments fragment
        holder.tvCounterComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentsFragment commentsFragment = (CommentsFragment) CommentsFragment.getInstance(post.getId(), position);
                commentsFragment.setAdapter(PostsAdapter.this);
                containerFragment.changeFragment(commentsFragment, true, false, false);
            }
        });

        holder.tvCounterLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens UsersFragment for this post with its like count; the wants counter below
                // does the same with 103 and the want count.
                containerFragment.changeFragment(UsersFragment.getInstance(102,
                        post.getId(),
                        post.getNum_likes()), true, true, false);
            }
        });

        holder.tvCounterWants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerFragment.changeFragment(UsersFragment.getInstance(103,
                        post.getId(),
                        post.getNum_wants()), true, true, false);
            }
        });

        holder.ivPostOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the author's id so the dialog can tell the viewer's own posts from other
                // members' posts.
                showDialogFragmentWithPostOptions(post.getId(), post.getMember().getId(), position, PostsAdapter.this);
            }
        });

    }

    /**
     * Fetches up to 25 suggested members from offset 0 with suggest_facebook false. It parses the
     * members array with Gson and appends it to members, the list suggestedUserAdapter reads. Only
     * the notify is posted to the UI handler. A JSONException or a failure response leaves members
     * unchanged and is only logged.
     */
    private void getSuggestedMembers() {
        new WNDhttpRequest.Builder(context, "suggest_members", HttpMethod.GET)
                .addParams("limit", 25)
                .addParams("offset", 0)
                .addParams("suggest_facebook", false)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler toUiHandler) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("members");
                            // The anonymous TypeToken subclass carries the generic type
                            // ArrayList<Member>, so Gson builds Member objects rather than maps.
                            Type type = new TypeToken<ArrayList<Member>>() {
                            }.getType();
                            ArrayList<Member> suggestedMembers = new Gson().fromJson(jsonArray.toString(), type);
                            members.addAll(suggestedMembers);

                            toUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    suggestedUserAdapter.notifyDataSetChanged();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        Log.d("WOW", response.toString());
                    }
                });
    }

    /**
     * Installs a double-tap detector on the dish image for the post now at position, in the same
     * way onBindViewHolder does inline.
     */
    private void handleDoubleClickLike(ViewHolder holder, int position) {
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureListener(position, holder, posts.get(position))
        );
        holder.ivDish.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

    }

    /**
     * Builds the comment views for the post at position with the same rule as onBindViewHolder: up
     * to three shown in full, otherwise the first, a View all link and the last three.
     */
    private void handleComments(ViewHolder holder, final int position) {
        final Post post = posts.get(position);
        ArrayList<Comment> comments = post.getComments();
        holder.commentsContainer.removeAllViews();

        if (comments != null && !comments.isEmpty()) {
            holder.commentsContainer.setVisibility(View.VISIBLE);
            if (comments.size() < 4)
                addAllComments(comments, holder.commentsContainer);
            else {

                addViewToCommentsContainer(comments.get(0), holder.commentsContainer);

                TextView viewAllComments = new TextView(context);
                viewAllComments.setTextColor(context.getResources().getColor(R.color.greyOfComments));
                viewAllComments.setPadding(0, 20, 0, 20);
                viewAllComments.setText("View all " + post.getNum_comments() + " comments");
                viewAllComments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommentsFragment commentsFragment = (CommentsFragment) CommentsFragment.getInstance(post.getId(), position);
                        commentsFragment.setAdapter(PostsAdapter.this);
                        containerFragment.changeFragment(commentsFragment, true, false, false);
                    }
                });
                holder.commentsContainer.addView(viewAllComments);

                for (int i = comments.size() - 3; i < comments.size(); i++) {
                    addViewToCommentsContainer(comments.get(i), holder.commentsContainer);
                }

            }
        }
    }

    /**
     * Applies a list post's location, rating icon and text, follower count and follow icon to the
     * row. It does nothing for posts without a list and leaves tvName alone.
     */
    private void handleListInfo(final ViewHolder holder, int position) {
        final Post post = posts.get(position);
        // If POST was posted to list
        if (post.getList() != null) {

            City city = post.getList().getCity();
            if (city != null) {
                holder.tvLocation.setText(city.getName() + "");
            } else {
                holder.tvLocation.setText("");
                holder.ivLocation.setVisibility(View.GONE);
            }

            holder.ivRating.setImageResource(R.drawable.restaurant);

            holder.tvRating.setText(post.getList().getNum_restaurants() + " Restaurants");

            holder.tvCounterWants.setText(post.getList().getNum_followers() + "");

            if (post.getList().isAlready_followed_list()) {
                holder.ivWantTry.setImageResource(R.drawable.follow_dark_blue);
            } else {
                holder.ivWantTry.setImageResource(R.drawable.follow_list_grey);
            }

            if (post.getList().getMember().getId() == userId) {
                holder.ivWantTry.setImageResource(R.drawable.follow_dark_blue);
            }


        }
    }

    /**
     * Applies a restaurant post's rating text, linked caption, location and want icon to the row.
     * It sets tvRating but not the rating icon.
     */
    private void handleRestaurantInfo(ViewHolder holder, int position) {
        final Post post = posts.get(position);
        // Caption SNIPPET with LINK to restaurant If exists
        if (post.getRestaurant() != null) {
            // Set rating of Post with rating Name
            String ratingName = getRatingName(post.getRating());
            holder.tvRating.setText(ratingName);
            String name = post.getName() + " @ " + post.getRestaurant().getName().trim();
            holder.tvName.setText(name);

            final Link link = new Link(post.getRestaurant().getName())
                    .setUnderlined(true)
                    .setHighlightAlpha(0f)
                    .setTextColor(context.getResources().getColor(R.color.white))
                    .setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String clickedText) {
                            Log.d("TAG", "rest id: " + post.getRestaurant().getId());
                            containerFragment.changeFragment(RestaurantFragment.getInstance(post.getRestaurant().getId()), true, true, false);
                        }
                    });

            LinkBuilder.on(holder.tvName).addLink(link).build();

            City city = post.getRestaurant().getCity();

            if (city != null) {
                holder.ivLocation.setVisibility(View.VISIBLE);
                holder.tvLocation.setText(city.getName() + "");
            } else if (post.getRestaurant().getName().trim().equals("Home")) {
                holder.tvLocation.setText("Homemade");
                holder.ivLocation.setVisibility(View.VISIBLE);
            } else {
                holder.tvLocation.setText("");
                holder.ivLocation.setVisibility(View.GONE);
            }

            // wanna-try
            if (post.isAlready_wanted()) {
                holder.ivWantTry.setImageResource(R.drawable.wanna_try_activated);
            } else {
                holder.ivWantTry.setImageResource(R.drawable.try_on);
            }


        }
    }

    /**
     * Parses the post's creation date with the same 19-character slicing as onBindViewHolder and
     * shows it as relative time; no offset is applied.
     */
    private void getPostTimeByGmtOffset(ViewHolder holder, int position) {
        // Set time, when Post was created
        String posttime = posts.get(position).getCreate_date();

        try {
            Date date = dateFormat.parse(posttime.substring(0, 10) + " " + posttime.substring(11, 19));
            holder.tv_create_time.setText(Methods.getTimeAgo(date.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follow-button logic as in onBindViewHolder, with only the viewer's own posts excluded from
     * the button.
     */
    private void handleIsNearbyFragment(final ViewHolder holder, int position) {
        final Post post = posts.get(position);
        // Is nearby fragment
        if (isNearbyFragment) {
            if (post.getMember().getId() == userId) {
                holder.followedBtn.setVisibility(View.GONE);
            } else {
                if (post.isAlready_followed()) {
                    holder.followedBtn.setVisibility(View.GONE);
                } else {
                    holder.followedBtn.setVisibility(View.VISIBLE);
                    holder.followedBtn.setBackgroundResource(R.drawable.suggested_rounded_button);
                    holder.followedBtn.setTextColor(context.getResources().getColor(R.color.darkGrey));
                    holder.followedBtn.setText("FOLLOW");
                }
            }

            holder.followedBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String urlPart;

                    if (post.isAlready_followed()) {
                        urlPart = "unfollow_members";
                    } else {
                        urlPart = "follow_members";
                    }

                    new WNDhttpRequest.Builder(context, urlPart, HttpMethod.POST)
                            .addParams("followee_ids", post.getMember().getId())
                            .sendCookie().build(new OnServerResponseListener() {
                        @Override
                        public void onSuccess(JSONObject response, Handler toUiHandler) {
                            toUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    post.setAlready_followed(!post.isAlready_followed());
                                    notifyItemChanged(holder.getAdapterPosition());
                                }
                            });
                        }

                        @Override
                        public void onFailure(JSONObject response) {
                            Log.d("onFailure", response.toString());
                        }
                    });
                }
            });
        }
    }

    /**
     * At position 9, when enabled, requests suggested members again and builds a new inner adapter
     * from them. The strip becomes visible only once the response arrives. Any other position
     * hides the strip at once.
     */
    private void handleSuggestedUsersVisibility(final ViewHolder holder, int position) {
        if (position == 9 && showSuggestedUsers) {
            new WNDhttpRequest.Builder(context, "suggest_members", HttpMethod.GET)
                    .addParams("limit", 25)
                    .addParams("offset", 0)
                    .addParams("suggest_facebook", false)
                    .sendCookie()
                    .build(new OnServerResponseListener() {
                        @Override
                        public void onSuccess(JSONObject response, Handler toUiHandler) {
                            try {
                                JSONArray jsonArray = response.getJSONArray("members");
                                Type type = new TypeToken<ArrayList<Member>>() {
                                }.getType();
                                List<Member> suggestedMembers = new Gson().fromJson(jsonArray.toString(), type);
                                // The layout manager and adapter are built in the callback, then
                                // attached to the row on the UI handler.
                                final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                                final PostSuggestedUserAdapter suggestedUserAdapter = new PostSuggestedUserAdapter(containerFragment, suggestedMembers);

                                toUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.posts_suggested_recycler.setLayoutManager(linearLayoutManager);
                                        holder.posts_suggested_recycler.setAdapter(suggestedUserAdapter);
                                        holder.suggested_users_container.setVisibility(View.VISIBLE);
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(JSONObject response) {
                            Log.d("WOW", response.toString());
                        }
                    });

        } else {
            holder.suggested_users_container.setVisibility(View.GONE);
        }
    }

    private String getUserImage(Post post) {
        final String finalUserImageUrl;
        String thumbnail_url = post.getMember().getThumbnail_url();
        if (!thumbnail_url.startsWith("http")) {
            finalUserImageUrl = "http://" + thumbnail_url;
        } else {
            finalUserImageUrl = thumbnail_url;
        }
        return finalUserImageUrl;
    }

    private String getBestAvailableImage(Post post) {
        String imageUrl = post.getImage_1080_url();
        if (imageUrl == null || imageUrl.isEmpty()) {
            imageUrl = post.getImage_750_url();
            if (imageUrl == null || imageUrl.isEmpty()) {
                imageUrl = post.getImage_url();
            }
        }

        final String updatedImageUrl;
        if (!imageUrl.startsWith("http")) {
            updatedImageUrl = "http://" + imageUrl;
        } else {
            updatedImageUrl = imageUrl;
        }
        return updatedImageUrl;
    }

    @Override
    public int getItemCount() {
        // One row per post; the suggested strip lives inside a post row rather than as a row of
        // its own.
        return posts.size();
    }

    /**
     * Appends a view for each comment, in list order.
     */
    private void addAllComments(ArrayList<Comment> comments, LinearLayout layout) {
        for (int i = 0; i < comments.size(); i++) {
            addViewToCommentsContainer(comments.get(i), layout);
        }
    }

    /**
     * Builds one comment line as "username text" in 14sp with the asset font, loading the font
     * from assets on each call. The username becomes a bold link to the commenter's profile, then
     * @ and # words become links. The TextView is stored in the textView field before addLink
     * runs, because addLink reads that field.
     */
    private void addViewToCommentsContainer(final Comment comment, LinearLayout layout) {

        final String username = comment.getMember().getUsername(); // - username of commentator
        String commentText = comment.getText();

        final LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        textView = new TextView(context);
        textView.setTextSize(14);

        String endOfComment = username + " " + commentText;
        textView.setText(endOfComment);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/apercu_regular.ttf");
        textView.setTypeface(font);

        // Bold, not underlined, in colorPrimaryDark, with no press highlight; a tap opens the
        // commenter's profile by member id.
        final Link link = new Link(username)
                .setUnderlined(false)
                .setBold(true)
                .setHighlightAlpha(0f)
                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        containerFragment.changeFragment(ProfileFragment.getInstance(comment.getMember().getId()), true, true, false);

                    }
                });
        LinkBuilder.on(textView).addLink(link).build();


        // Words are split on single spaces, and two spaces in a row produce an empty token, which
        // addLink skips. Punctuation stays attached, so "#brunch!" is linked with the mark
        // included.
        String[] sep = commentText.split(" ");
        for (int i = 0; i < sep.length; i++) {
            addLink(sep[i], comment);
        }


        // TouchableMovementMethod lets the link spans receive taps on this TextView.
        textView.setMovementMethod(TouchableMovementMethod.getInstance());
        layout.addView(textView);

    }


    /**
     * Links one word of the current textView by its first character. "@" makes a mention link when
     * the comment carries a mentions list, "#" makes a hashtag link, and any other character is
     * ignored.
     */
    private void addLink(final String text, final Comment comment) {
        if (!text.isEmpty()) {
            switch (text.charAt(0)) {
                case '@':
                    final ArrayList<Mention> mentions = comment.getMentions();
                    if (mentions != null) {
                        final Link link = new Link(text)
                                .setBold(true)
                                .setUnderlined(false)
                                .setHighlightAlpha(0f)
                                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                                .setOnClickListener(new Link.OnClickListener() {
                                    @Override
                                    public void onClick(String clickedText) {
                                        // On tap, the word without its "@" is compared with each
                                        // mention's username. Mentions with id 0 are skipped, and
                                        // every match opens a profile. "@chef" matches a mention
                                        // named chef, but "@chef," does not.
                                        for (int i = 0; i < mentions.size(); i++) {
                                            if (mentions.get(i).getId() != 0 && text.substring(1, text.length()).equals(mentions.get(i).getUsername())) {
                                                containerFragment.changeFragment(ProfileFragment.getInstance(mentions.get(i).getId()), true, true, false);
                                            }
                                        }
                                    }
                                });
                        LinkBuilder.on(textView).addLink(link).build();
                    }
                    break;

                case '#':
                    final Link hashtagLink = new Link(text)
                            .setBold(true)
                            .setUnderlined(false)
                            .setHighlightAlpha(0f)
                            .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                            .setOnClickListener(new Link.OnClickListener() {
                                @Override
                                public void onClick(String clickedText) {
                                    HashtagFragment hashtagFragment = new HashtagFragment();

                                    Bundle args = new Bundle();
                                    // The argument keeps the leading "#", so it is "#brunch", not
                                    // "brunch".
                                    args.putString("hashtag", text);
                                    hashtagFragment.setArguments(args);

                                    containerFragment.changeFragment(hashtagFragment, true, true, false);
                                }
                            });
                    LinkBuilder.on(textView).addLink(hashtagLink).build();
                    break;
            }
        }
    }


    /**
     * Appends the comment to the post at postPosition and takes the count from the caller instead
     * of incrementing it. notifyItemChanged then rebinds the row, so the comment container is
     * rebuilt from the longer list.
     */
    public void addComment(Comment comment, int postPosition, int commentsNumber) {
        posts.get(postPosition).addComment(comment);
        posts.get(postPosition).setNum_comments(commentsNumber);
        notifyItemChanged(postPosition);
    }

    /**
     * The comment is found by its id in the post's own comment list, which need not line up with
     * the list the comments screen shows.
     */
    public void removeComment(int postPosition, int commentId) {
        // Removes only the first comment whose id matches; the row is notified even when none
        // matched.
        ArrayList<Comment> comments = posts.get(postPosition).getComments();
        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).getId() == commentId) {
                posts.get(postPosition).removeComment(i);
                break;
            }
        }
        notifyItemChanged(postPosition);
    }

    /**
     * Updates the text of every comment with that id in the post's list. This method does not
     * notify the row, so its views show the new text when it is next bound.
     */
    public void editComment(int postPosition, int commentId, String updatedComment) {
        for (Comment comment : posts.get(postPosition).getComments())
            if (comment.getId() == commentId)
                comment.setText(updatedComment);
    }


    /**
     * Unlike the post
     *
     * @param position
     * @param holder
     */
    private void unlikePost(int position, ViewHolder holder) {

        // Optimistic: the flag, counter and icon change before the request is sent. A failed
        // request is only logged, and the local state is not rolled back.
        posts.get(position).setAlready_liked(false);
        // With num_likes at 5, the row shows 4 at once.
        int numLikes = posts.get(position).getNum_likes() - 1;
        posts.get(position).setNum_likes(numLikes);
        holder.tvCounterLikes.setText(numLikes + "");
        holder.ivLike.setImageResource(R.drawable.like);

        new WNDhttpRequest.Builder(context, "unlike_post", HttpMethod.POST)
                .addParams("id", posts.get(position).getId())
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler toUiHandler) {

                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        Log.wtf("TAG", "Fail: " + response);
                    }
                });
    }

    private void likePost(final int position, final ViewHolder holder) {
        Log.e("TAG", "LikePost");

        // The big heart shows for the fade-in animation. The like itself is applied in
        // onAnimationEnd, so the counter, icon and request wait for the animation to finish.
        holder.ivLikeHeart.setVisibility(View.VISIBLE);
        Animation animFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in_like);

        animFadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation anim) {
                holder.ivLikeHeart.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                holder.ivLikeHeart.setVisibility(View.GONE);

                posts.get(position).setAlready_liked(true);
                int numLikes = posts.get(position).getNum_likes() + 1;
                posts.get(position).setNum_likes(numLikes);
                holder.ivLike.setImageResource(R.drawable.like_activated);
                holder.tvCounterLikes.setText(numLikes + "");

                new WNDhttpRequest.Builder(context, "like_post", HttpMethod.POST)
                        .addParams("id", posts.get(position).getId())
                        .sendCookie()
                        .build(new OnServerResponseListener() {
                            @Override
                            public void onSuccess(JSONObject response, Handler toUiHandler) {

                            }

                            @Override
                            public void onFailure(JSONObject response) {
                                Log.wtf("TAG", "Fail: " + response);
                            }
                        });

            }
        });
        holder.ivLikeHeart.startAnimation(animFadeIn);
    }

    private void likeWitoutAnimation(int position, ViewHolder holder) {

        // The same optimistic like as the double-tap path, applied at once without the heart
        // animation; a failure is only logged.
        posts.get(position).setAlready_liked(true);
        int numLikes = posts.get(position).getNum_likes() + 1;
        posts.get(position).setNum_likes(numLikes);
        holder.ivLike.setImageResource(R.drawable.like_activated);
        holder.tvCounterLikes.setText(numLikes + "");

        new WNDhttpRequest.Builder(context, "like_post", HttpMethod.POST)
                .addParams("id", posts.get(position).getId())
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler toUiHandler) {

                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        Log.wtf("TAG", "Fail: " + response);
                    }
                });
    }

    /**
     * Want the post
     *
     * @param position
     * @param holder
     */
    private void wantPost(int position, final ViewHolder holder) {
        // Optimistic want: the flag is set and the count goes up by one, and the row updates
        // before want_post is sent with the post id; a failure is only logged.
        posts.get(position).setAlready_wanted(true);
        posts.get(position).setNum_wants(posts.get(position).getNum_wants() + 1);
        holder.ivWantTry.setImageResource(R.drawable.wanna_try_activated);
        holder.tvCounterWants.setText(posts.get(position).getNum_wants() + "");

        new WNDhttpRequest.Builder(context, "want_post", HttpMethod.POST)
                .addParams("id", posts.get(position).getId())
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler toUiHandler) {

                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        Log.wtf("TAG", "Fail: " + response);
                    }
                });

    }

    /**
     * If don't want the post
     *
     * @param position
     * @param holder
     */
    private void unwantPost(int position, ViewHolder holder) {
        // Mirror of wantPost: the flag is cleared and the count lowered by one before unwant_post
        // is sent.
        posts.get(position).setAlready_wanted(false);
        posts.get(position).setNum_wants(posts.get(position).getNum_wants() - 1);
        holder.ivWantTry.setImageResource(R.drawable.try_on);
        holder.tvCounterWants.setText(posts.get(position).getNum_wants() + "");

        new WNDhttpRequest.Builder(context, "unwant_post", HttpMethod.POST)
                .addParams("id", posts.get(position).getId())
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler toUiHandler) {

                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        Log.wtf("TAG", "Fail: " + response);
                    }
                });
    }

    /**
     * if In Lists Fragment and some List was clicked we can subsribe to List
     *
     * @param position
     * @param holder
     */
    private void followList(int position, ViewHolder holder) {
        // Updates the list's own flag and follower count, which the wants counter view shows for
        // list posts, then posts follow_lists with the list's id as list_ids.
        holder.ivWantTry.setImageResource(R.drawable.follow_dark_blue);
        posts.get(position).getList().setAlready_followed_list(true);
        posts.get(position).getList().setNum_followers(posts.get(position).getList().getNum_followers() + 1);
        holder.tvCounterWants.setText(posts.get(position).getList().getNum_followers() + "");

        new WNDhttpRequest.Builder(context, "follow_lists", HttpMethod.POST)
                .addParams("list_ids", posts.get(position).getList().getId())
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler toUiHandler) {

                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        Log.wtf("TAG", "Fail: " + response);
                    }
                });
    }

    /**
     * if In Lists Fragment and some List was clicked we can unsubscribe from Lists
     *
     * @param position
     * @param holder
     */
    private void unfollowList(int position, ViewHolder holder) {
        // Reverse of followList: the flag is cleared and the count lowered by one, then
        // unfollow_lists is posted.
        holder.ivWantTry.setImageResource(R.drawable.follow_list_grey);
        posts.get(position).getList().setAlready_followed_list(false);
        posts.get(position).getList().setNum_followers(posts.get(position).getList().getNum_followers() - 1);
        holder.tvCounterWants.setText(posts.get(position).getList().getNum_followers() + "");

        new WNDhttpRequest.Builder(context, "unfollow_lists", HttpMethod.POST)
                .addParams("list_ids", posts.get(position).getList().getId())
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler toUiHandler) {

                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        Log.wtf("TAG", "Fail: " + response);
                    }
                });
    }


    /**
     * Show options of post such as deleting, sharing and editing
     *
     * @param postID
     * @param id
     */
    public void showDialogFragmentWithPostOptions(final int postID, int id, final int position, final PostsAdapter adapter) {
        // A current-member id of -1 is treated as not logged in, and the user gets a toast instead
        // of the dialog.
        final int memberId = Member.getCurrentMember().getId();

        if (memberId != -1) {
            // The dialog sits at the bottom, full width, on a transparent background. Clearing
            // FLAG_DIM_BEHIND keeps the feed undimmed behind it.
            final Dialog dialog = new Dialog(context, R.style.Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.post_options_layout);
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(0));
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);

            ImageView shareFacebook = (ImageView) dialog.findViewById(R.id.shareFacebook);
            ImageView shareInstagram = (ImageView) dialog.findViewById(R.id.shareInstagram);
            ImageView shareMessage = (ImageView) dialog.findViewById(R.id.shareMessage);
            ImageView shareEmail = (ImageView) dialog.findViewById(R.id.shareEmail);
            RelativeLayout editPost = (RelativeLayout) dialog.findViewById(R.id.postOptionsEdit);
            RelativeLayout removePost = (RelativeLayout) dialog.findViewById(R.id.postOptionsDelete);
            RelativeLayout reportPost = (RelativeLayout) dialog.findViewById(R.id.postOptionsReport);

            // The author sees edit and delete; other members see report. isAdmin then adds delete
            // on anyone's post.
            if (id == memberId) {
                removePost.setVisibility(View.VISIBLE);
                editPost.setVisibility(View.VISIBLE);
                reportPost.setVisibility(View.GONE);
            } else {
                removePost.setVisibility(View.GONE);
                editPost.setVisibility(View.GONE);
                reportPost.setVisibility(View.VISIBLE);
            }

            if (isAdmin) {
                removePost.setVisibility(View.VISIBLE);
            }

            Dialog progressDialog = new Dialog(context, android.R.style.Theme_Dialog);
            progressDialog.setCancelable(false);
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.changing_images_progress_animation);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(imageView);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparent_color));

            // The progress image's background animation; the message and email share handlers stop
            // it as they dismiss the dialog.
            final AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();

            editPost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // The edit screen reads the dish and the restaurant, so this path assumes a
                    // restaurant post. The image path is the best available URL, and the bind-time
                    // position travels with the arguments as post_position.
                    SummaryPostFragment summaryPostFragment = new SummaryPostFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("path", getBestAvailableImage(posts.get(position)));
                    bundle.putString("name", posts.get(position).getDish().getName());
                    bundle.putInt("restaurant_id", posts.get(position).getRestaurant().getId());
                    bundle.putString("restaurant_name", posts.get(position).getRestaurant().getName());
                    bundle.putInt("rating", posts.get(position).getRating());
                    bundle.putBoolean("edit_post", true);
                    bundle.putString("post_text", posts.get(position).getText());

                    bundle.putInt("id", posts.get(position).getId());
                    bundle.putInt("post_position", position);
                    summaryPostFragment.setArguments(bundle);
                    containerFragment.changeFragment(summaryPostFragment, true, false, false);
                }
            });


            removePost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The options dialog is passed along so that a successful delete can close it
                    // as well.
                    showDeleteDialog(position, dialog, postID);
                }
            });

            shareFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each share button passes the base image URL, a numeric code of its own and
                    // the post name to MainActivity.checkIfCanShare; the Instagram button sends an
                    // empty link.
                    String imageUrl = posts.get(position).getImage_url();

                    ((MainActivity) context).checkIfCanShare(imageUrl, 3575, posts.get(position).getName(), "https://www.dishshare.example/r/post/" + posts.get(position).getId() + "?r=YZKZKXUI");

                }
            });

            shareInstagram.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String imageUrl = posts.get(position).getImage_url();

                    ((MainActivity) context).checkIfCanShare(imageUrl, 5852, posts.get(position).getName(), "");

                }
            });

            shareMessage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String imageUrl = posts.get(position).getImage_url();

                    ((MainActivity) context).checkIfCanShare(imageUrl, 1591, posts.get(position).getName(), "https://www.dishshare.example/r/post/" + posts.get(position).getId() + "?r=YZKZKXUI");

                    // Among the share buttons, only message and email close the options dialog
                    // after sharing.
                    dialog.dismiss();
                    frameAnimation.stop();
                }
            });


            shareEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String imageUrl = posts.get(position).getImage_url();

                    ((MainActivity) context).checkIfCanShare(imageUrl, 4564, posts.get(position).getName(), "https://www.dishshare.example/r/post/" + posts.get(position).getId() + "?r=YZKZKXUI");

                    dialog.dismiss();
                    frameAnimation.stop();
                }
            });

            dialog.show();
        } else {
            Toast.makeText(context, "please login for this option..", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation in a dialog that back presses and outside taps cannot dismiss; only
     * Cancel or a successful delete closes it. On success the post leaves the list and both
     * dialogs close. On failure nothing happens and both dialogs stay open.
     */
    private void showDeleteDialog(final int position, final Dialog dialog, final int postId) {
        final AlertDialog alertDialog;

        LayoutInflater alertLayoutInflater = LayoutInflater.from(context);

        View dialogLayout = alertLayoutInflater.inflate(R.layout.dialog_layout, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(dialogLayout);
        alertDialog = alertDialogBuilder.create();

        TextView dialogTitle = (TextView) dialogLayout.findViewById(R.id.tv_dialog_title);
        dialogTitle.setText("Are you sure you want to delete your post?");


        Button btnCancel = (Button) dialogLayout.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });


        Button btnImSure = (Button) dialogLayout.findViewById(R.id.btn_okay);
        btnImSure.setText("I'm sure");

        btnImSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request sends the post id captured when the options were opened; the removal
                // below uses the captured position.
                new WNDhttpRequest.Builder(context, "delete_post", HttpMethod.POST)
                        .addParams("id", postId)
                        .sendCookie()
                        .build(new OnServerResponseListener() {
                            @Override
                            public void onSuccess(final JSONObject response, Handler toUiHandler) {
                                toUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "Your post deleted", Toast.LENGTH_SHORT).show();
                                        // position must still refer to the post being deleted.
                                        // The rows after it are rebound so that their listeners
                                        // hold their new positions.
                                        posts.remove(position);
                                        notifyItemRemoved(position);
                                        // With 8 posts and position 2, the list drops to 7, and
                                        // positions 2 to 6 (five rows) are rebound.
                                        notifyItemRangeChanged(position, posts.size() - position);
                                        dialog.dismiss();
                                        alertDialog.dismiss();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(JSONObject response) {

                            }
                        });
            }
        });


        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Ratings 3, 4 and 5 have names; every other value, including 0, 1, 2 and negatives, falls to
     * Avoid.
     */
    private String getRatingName(int rating) {
        String ratingValue;
        switch (rating) {
            case 3:
                ratingValue = "Worth Trying";
                break;
            case 4:
                ratingValue = "Must Order";
                break;
            case 5:
                ratingValue = "Out Of This World";
                break;
            default:
                ratingValue = "Avoid";
                break;

        }
        return ratingValue;
    }


    /**
     * Looks up the row's views once per inflated row. The adapter reads the private fields
     * directly because it is the enclosing class.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName;
        private TextView followedBtn;
        private TextView tv_create_time;
        private ImageView ivBadge;
        private ImageView ivDish;
        private ImageView ivLike;
        private ImageView ivWantTry;
        private ImageView ivLocation;
        private ImageView ivLikeHeart;
        private ImageView ivComment;
        private ImageView ivRating;
        private ImageView ivPostOptions;

        private CircleImageView iv_user_image;
        private TextView tvCounterLikes;
        private TextView tvCounterWants;
        private TextView tvRating;
        private TextView tvLocation;
        private TextView tvCounterComments;
        private TextView tvUsername;

        private LinearLayout list_item_container;
        private RecyclerView posts_suggested_recycler;
        private LinearLayout commentsContainer;
        private LinearLayout suggested_users_container;

        public ViewHolder(View view) {
            super(view);

            tvName = (TextView) view.findViewById(R.id.tvDishName);
            followedBtn = (TextView) view.findViewById(R.id.suggested_list_item_is_followed_btn);
            tv_create_time = (TextView) view.findViewById(R.id.tv_create_time);
            ivBadge = (ImageView) view.findViewById(R.id.ivBadge);
            ivDish = (ImageView) view.findViewById(R.id.ivDish);
            ivLike = (ImageView) view.findViewById(R.id.ivLike);
            ivWantTry = (ImageView) view.findViewById(R.id.ivWantTry);
            ivLocation = (ImageView) view.findViewById(R.id.ivLocation);
            ivLikeHeart = (ImageView) view.findViewById(R.id.ivLikeHeart);
            ivComment = (ImageView) view.findViewById(R.id.ivComment);
            ivRating = (ImageView) view.findViewById(R.id.ivRating);
            ivPostOptions = (ImageView) view.findViewById(R.id.ivPostOptions);

            // The author avatar uses the suggested_circle_image id from the row layout.
            iv_user_image = (CircleImageView) view.findViewById(R.id.suggested_circle_image);
            tvCounterLikes = (TextView) view.findViewById(R.id.tvLikesItemCounter);
            tvCounterWants = (TextView) view.findViewById(R.id.tvWannaTryItemCounter);
            tvRating = (TextView) view.findViewById(R.id.tvRating);
            tvLocation = (TextView) view.findViewById(R.id.tvLocation);
            tvCounterComments = (TextView) view.findViewById(R.id.tvCommentsItemCounter);
            tvUsername = (TextView) view.findViewById(R.id.tvUsername);

            list_item_container = (LinearLayout) view.findViewById(R.id.list_item_container);
            posts_suggested_recycler = (RecyclerView) view.findViewById(R.id.posts_suggested_recycler);
            commentsContainer = (LinearLayout) view.findViewById(R.id.commentsContainer);
            suggested_users_container = (LinearLayout) view.findViewById(R.id.suggested_users_container);
        }
    }

    /**
     * Double-tap handler for one dish image, holding the position, holder and post captured at
     * bind time.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        int position;
        private final Post post;
        private final ViewHolder holder;

        public GestureListener(int position, ViewHolder holder, final Post post) {
            this.position = position;
            this.post = post;
            this.holder = holder;
        }

        /**
         * Returning true from onDown is what makes GestureDetector go on to report the double tap.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            post.getList();
            return super.onSingleTapConfirmed(e);
        }


        // event when double tap occurs
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap only likes: on a post that is already liked it does nothing, and
            // unliking stays with the like icon. It checks the list entry at position, not the
            // captured post.
            if (!posts.get(position).isAlready_liked()) {
                likePost(position, holder);
            }
            return true;
        }

        /**
         * Shadows the adapter's likePost of the same name, and is the one onDoubleTap calls. The
         * heart fades in, and the like flag, counter, icon and like_post request follow when the
         * animation ends.
         */
        private void likePost(final int position, final ViewHolder holder) {
            Log.e("TAG", "LikePost");

            holder.ivLikeHeart.setVisibility(View.VISIBLE);
            Animation animFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in_like);

            animFadeIn.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation anim) {
                    holder.ivLikeHeart.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    holder.ivLikeHeart.setVisibility(View.GONE);

                    posts.get(position).setAlready_liked(true);
                    int numLikes = posts.get(position).getNum_likes() + 1;
                    posts.get(position).setNum_likes(numLikes);
                    holder.ivLike.setImageResource(R.drawable.like_activated);
                    holder.tvCounterLikes.setText(numLikes + "");

                    new WNDhttpRequest.Builder(context, "like_post", HttpMethod.POST)
                            .addParams("id", posts.get(position).getId())
                            .sendCookie()
                            .build(new OnServerResponseListener() {
                                @Override
                                public void onSuccess(JSONObject response, Handler toUiHandler) {

                                }

                                @Override
                                public void onFailure(JSONObject response) {
                                    Log.wtf("TAG", "Fail: " + response);
                                }
                            });

                }
            });
            holder.ivLikeHeart.startAnimation(animFadeIn);
        }
    }
}
