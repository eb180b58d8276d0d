/*
 * Builds a profile screen from a member fetched through get_member and hosts three child tabs for
 * that member's id. setFragments reads USER_ID from the arguments and creates the tab fragments,
 * onFirstTime builds the header views, and getMemberInfo fills the header when a response arrives.
 * A response can land while the fragment is detached, so an attached flag, set in onAttach and
 * cleared in onDetach, gates every UI update, and pendingMemberInfo carries a deferred fetch over
 * to the next attach. Follow, followers, following and points taps act on the last fetched member,
 * and a follow change fetches the member again.
 */
package com.elmenia.main.globals.profile;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.main.globals.UsersFragment;
import com.elmenia.main.globals.profile.inner.ListsFragment;
import com.elmenia.main.globals.profile.inner.PostsFragment;
import com.elmenia.main.globals.profile.inner.RestaurantsFragment;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.base.BaseContainerFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Shows a member's profile header with posts, restaurants and lists tabs. The member with
 * ELMENIA_USER_ID gets a separate header with no username.
 */
public class ProfileFragment extends BaseContainerFragment {
    private ImageView ivBadge, ivUserProfile, iv_back, largeProfileImage;
    private TextView tvUsername, tvFullname, tvBio, tvFollowersCounter,
            tvFollowingCounter, tvTotalPointsCounter, followBtn;
    private TabLayout profileTabLayout;
    private FrameLayout profileFrameLayout;
    /**
     * Id of the member whose profile is shown, read from the USER_ID argument in setFragments; it
     * stays 0 until then.
     */
    private int userId;
    /**
     * Last member parsed from get_member; it is null until the first successful fetch, which the
     * counter listeners check for.
     */
    private Member member;
    private Handler handler;
    /**
     * Id of the signed-in member, compared with the fetched member so the follow button is hidden
     * on one's own profile.
     */
    private int currentUserId;
    private final int ELMENIA_USER_ID = 6;
    private RelativeLayout topContainer;
    private LinearLayout elmeniaProfileContainer;
    private String userPosts;
    private String userResturants;
    private String userLists;
    private CollapsingToolbarLayout collapse;
    private Toolbar toolbar;

    private AnalyticsApplication analytics;
    private Tracker mTracker;
    /**
     * True between onAttach and onDetach; getMemberInfo's callback reads it before touching views,
     * resources or context.
     */
    private boolean attached = false;
    /**
     * Set when a result came back while detached and the delayed retry still found the fragment
     * detached; onAttach consumes it and fetches again.
     */
    private boolean pendingMemberInfo = false;

    /**
     * Stores the id under USER_ID, the key that setFragments reads.
     */
    public static BaseFragment getInstance(int userId){
        Bundle bundle = new Bundle();
        bundle.putInt("USER_ID", userId);
        BaseFragment profileFragment = new ProfileFragment();
        profileFragment.setArguments(bundle);
        return profileFragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume reports a screen view and an Entered event. mTracker is assigned only here,
        // so the click handlers that send events depend on onResume having run first.
        analytics = (AnalyticsApplication) getActivity().getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("User Profile - Other - Posts");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("UserProfileScreen")
                .setAction("Entered")
                .build());
    }

    @Override
    public void onDetach() {
        super.onDetach();

        attached = false;
        // reset the private child fragment manager through reflection
        try {
            // Looks up the field on android.app.Fragment and sets it to null on this instance; a
            // missing or inaccessible field is rethrown as an unchecked exception from onDetach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.attached = true;
        // Runs the fetch that was deferred while detached, clearing the flag first so it fires
        // once per deferral.
        if (pendingMemberInfo) {
            pendingMemberInfo = false;
            getMemberInfo();
        }
    }

    @Override
    protected void loadData() {
        getMemberInfo();
    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_profile, container, false);

        findViews(mainView);
        setTabsFont();
        setListeners();

        // Depends on setFragments having already set userId; with the default 0 the separate
        // header is not chosen.
        if (userId == ELMENIA_USER_ID){
            topContainer.setVisibility(View.GONE);
            elmeniaProfileContainer.setVisibility(View.VISIBLE);

        }

        return mainView;
    }

    @Override
    protected void setFragments() {
        // getInt returns 0 when USER_ID is missing, and Member.getCurrentMember() must already
        // hold the signed-in member. The tabs are added in the order posts, restaurants, lists.
        userId = getArguments().getInt("USER_ID");
        currentUserId = Member.getCurrentMember().getId();

        fragments.add(PostsFragment.getInstance(userId));
        fragments.add(RestaurantsFragment.getInstance(userId));
        fragments.add(ListsFragment.getInstance(userId));
    }

    @Override
    protected void setTabLayout(View mainView) {
        // Binds the inherited tabLayout to the same view that profileTabLayout refers to.
        tabLayout = (TabLayout) mainView.findViewById(R.id.profileTabLayout);
    }

    @Override
    protected void setFrameLayoutId() {
        frameLayoutId = R.id.profileFrameLayout;
    }

    private void setTabsFont() {
        // Replaces each tab's title with a centered TextView that uses the bundled bold font and
        // keeps the tab's text; the font is loaded again for every tab.
        for (int i = 0 ; i < profileTabLayout.getTabCount(); i++){
            TextView tvTabTitle = new TextView(context);
            tvTabTitle.setGravity(Gravity.CENTER);
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/apercu_bold.ttf");
            tvTabTitle.setTypeface(typeface);
            tvTabTitle.setText(profileTabLayout.getTabAt(i).getText());

            profileTabLayout.getTabAt(i).setCustomView(tvTabTitle);
        }
    }

    private void getMemberInfo() {
        // Requests the member with the details and already_followed includes, sending the session
        // cookie.
        new WNDhttpRequest.Builder(context, "get_member", HttpMethod.GET)
                .addParams("id", userId)
                .addParams("includes", "details,already_followed")
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(final JSONObject data, Handler handler) {

                        // The check is repeated inside the runnable because the fragment may
                        // detach between posting and running.
                        if (attached) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (attached) {
                                        member = new Gson().fromJson(data.toString(), Member.class);

                                        // Hides the follow button on one's own profile; for anyone
                                        // else, the button's style and label follow
                                        // already_followed.
                                        if (member.getId() == currentUserId) {
                                            followBtn.setVisibility(View.GONE);
                                        } else {
                                            followBtn.setVisibility(View.VISIBLE);
                                            if (member.isAlready_followed()) {
                                                //change the color to be Following  , dark
                                                followBtn.setBackgroundResource(R.drawable.suggested_rounded_button_pressed);
                                                followBtn.setText("Following");
                                                followBtn.setTextColor(Color.WHITE);
                                            } else {
                                                //change the color to be Follow , Light
                                                followBtn.setBackgroundResource(R.drawable.suggested_rounded_button);
                                                followBtn.setText("Follow");
                                                followBtn.setTextColor(getResources().getColor(R.color.light_grey));
                                            }
                                        }

                                        String url = member.getImage_url();
                                        if (!url.startsWith("https://") && !url.startsWith("http://")) {
                                            url = "https://" + url;
                                        }

                                        Picasso.with(context).load(url).error(R.drawable.profile).into(ivUserProfile);
                                        Picasso.with(context).load(url).error(R.drawable.profile).into(largeProfileImage);
                                        // The ELMENIA_USER_ID profile clears every title and the
                                        // username instead of showing them.
                                        if (userId != ELMENIA_USER_ID) {
                                            tvUsername.setText(member.getUsername());
                                            collapse.setTitle(member.getUsername());
                                        }else {
                                            collapse.setTitle("");
                                            toolbar.setTitle("");
                                            tvUsername.setText("");
                                        }

                                        // Counters become text through string concatenation,
                                        // because setText with an int would be read as a resource
                                        // id.
                                        tvFullname.setText(member.getFirst_name() + " " + member.getLast_name());
                                        tvBio.setText(member.getBio());
                                        tvFollowersCounter.setText(member.getNum_followers() + "");
                                        tvFollowingCounter.setText(member.getNum_followees() + "");
                                        tvTotalPointsCounter.setText(member.getPoints() + "");


                                        // The badge is only turned on here and never turned off.
                                        if (member.is_suggested()) {
                                            ivBadge.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });
                        }else {
                            // While not attached, this retries once after 400 ms; if still not
                            // attached, the fetch waits for the next attach.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (attached) {
                                        getMemberInfo();
                                    } else {
                                        pendingMemberInfo = true;
                                    }
                                }
                            },400);
                        }
                    }

                    @Override
                    public void onFailure(JSONObject data) {
                        Log.wtf("TAG", "Fail: " + data);
                    }
                });
    }

    private void findViews(View mainView) {
        profileFrameLayout = (FrameLayout) mainView.findViewById(R.id.profileFrameLayout);
        profileTabLayout = (TabLayout) mainView.findViewById(R.id.profileTabLayout);
        ivUserProfile = (ImageView) mainView.findViewById(R.id.ivUserProfile);
        ivBadge = (ImageView) mainView.findViewById(R.id.ivBadge);
        tvUsername = (TextView) mainView.findViewById(R.id.tvUsername);
        tvFullname = (TextView) mainView.findViewById(R.id.tvFullname);
        tvBio = (TextView) mainView.findViewById(R.id.tvBio);
        tvFollowersCounter = (TextView) mainView.findViewById(R.id.tvFollowersCounter);
        tvFollowingCounter = (TextView) mainView.findViewById(R.id.tvFollowingCounter);
        tvTotalPointsCounter = (TextView) mainView.findViewById(R.id.tvTotalPointsCounter);
        followBtn = (TextView) mainView.findViewById(R.id.followBtn);
        iv_back = (ImageView)mainView.findViewById(R.id.iv_back);

        topContainer = (RelativeLayout) mainView.findViewById(R.id.topContainer);
        largeProfileImage = (ImageView) mainView.findViewById(R.id.fragment_profile_large_profile_image);

        collapse = (CollapsingToolbarLayout) mainView.findViewById(R.id.collapse);
        elmeniaProfileContainer = (LinearLayout) mainView.findViewById(R.id.elmenia_profile_container);

        // Installs this fragment's toolbar as the activity's action bar, so the host context must
        // be a MainActivity for the casts below. SRC_ATOP tints the back arrow's opaque pixels
        // with the grey color.
        toolbar = (Toolbar) mainView.findViewById(R.id.toolbarTest);
        toolbar.setTitle("");
        ((MainActivity) context).setSupportActionBar(toolbar);
        Drawable upArrow = getResources().getDrawable(R.drawable.back_arrow);
        upArrow.setColorFilter(Color.parseColor("#37393A"), PorterDuff.Mode.SRC_ATOP);
        ((MainActivity) context).getSupportActionBar().setHomeAsUpIndicator(upArrow);
        ((MainActivity) context).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without this call the framework does not deliver onOptionsItemSelected, where the home
        // arrow closes the fragment.
        setHasOptionsMenu(true);

        // Text styles for the collapsing title in its collapsed and expanded states.
        collapse.setCollapsedTitleTextAppearance(R.style.collapseappbar);
        collapse.setExpandedTitleTextAppearance(R.style.expendedappbar);




    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home (up) arrow closes this fragment; control still falls through to super, and its
        // result is returned.
        switch (id){
            case android.R.id.home:
                closeFragment();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setListeners() {
        // Tapping the small avatar shows the full-size image overlay, and tapping the overlay
        // hides it again.
        ivUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                largeProfileImage.setVisibility(View.VISIBLE);
            }
        });

        largeProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                largeProfileImage.setVisibility(View.GONE);
            }
        });

        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Chooses the endpoint from the last fetched follow state: an already followed
                // member is unfollowed, any other is followed.
                String url = "follow_members";
                if(member.isAlready_followed()){
                    url = "unfollow_members";
                }

                new WNDhttpRequest.Builder(context, url, HttpMethod.POST)
                        .addParams("followee_ids", member.getId())
                        .sendCookie()
                        .build(new OnServerResponseListener() {
                            @Override
                            public void onSuccess(JSONObject data, Handler handler) {
                                // Instead of toggling the button locally, the member is fetched
                                // again so the button and counts come from the server; the tap is
                                // also reported to analytics.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        getMemberInfo();
                                        mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("UserProfileScreen")
                                                .setAction("FollowButtonTouched")
                                                .build());
                                    }
                                });
                            }

                            @Override
                            public void onFailure(JSONObject data) {
                                Log.d("onFailure", data.toString());
                            }
                        });
            }
        });

        // Ignored until a member has loaded. Otherwise it opens a UsersFragment with 100, the
        // member's id and the follower count, using the same changeFragment flags as the other
        // counters.
        tvFollowersCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (member == null) {
                    return;
                }
                changeFragment(UsersFragment.getInstance(100,
                        member.getId(), member.getNum_followers()), true, true, false);

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Profile")
                        .setAction("FollowersTapped")
                        .build());
            }
        });

        // Same as the followers counter, but with 101 as the first argument and the followee
        // count.
        tvFollowingCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (member == null) {
                    return;
                }
                changeFragment(UsersFragment.getInstance(101,
                        member.getId(),member.getNum_followees()), true, true, false);

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Profile")
                        .setAction("FollowingTapped")
                        .build());
            }
        });

        tvTotalPointsCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (member == null) {
                    return;
                }
                // Passes the profile's userId and the last fetched point total under the keys id
                // and points.
                TotalPointsFragment totalPointsFragment = new TotalPointsFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("id", userId);
                bundle.putInt("points", member.getPoints());
                totalPointsFragment.setArguments(bundle);

                changeFragment(totalPointsFragment, true, true, false);
            }
        });
    }

    @Override
    public void onOtherTime(View mainView){
        super.onOtherTime(mainView);
        getMemberInfo();
    }
}
