/*
 * Shows the current member's notifications in two tabs: tab 0 asks the "list_activities" endpoint
 * for activities aimed at the member, and tab 1 asks for activities of the members they follow.
 * Each request fetches a page of up to 50 activities. The page is grouped in the static map, first
 * by requestor and then by type. extract() turns each group into one or more Action objects
 * appended to actions, and showNoitifications() rebuilds the container with one list-item view per
 * Action. Switching tabs resets offset and all three collections, while scrolling to the bottom
 * advances offset by 50 and fetches the next page for the selected tab without dropping earlier
 * actions.
 */
package com.elmenia.main.notifications;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.base.BaseNotificationFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Action;
import com.elmenia.util.models.Activity;
import com.elmenia.util.models.Member;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds paging state (offset, selectedTab) and three collections that every load and every tab
 * switch reset together; the response callbacks read selectedTab to decide whether a result still
 * belongs on screen.
 */
public class NotificationsFragment extends BaseFragment {

    // views
    private Toolbar toolbar;
    private TextView tvToolbarTitle;
    private LinearLayout notificationsContainer;
    private TabLayout notificationsTabLayout;
    private ScrollView scrollView;
    private View large_progress_bar;
    private View bottom_loading;

    //Variables
    private int userId, selectedTab = 0;
    /**
     * Server paging offset: it starts at 0, returns to 0 on every tab switch and grows by 50 per
     * further page, matching the limit sent with each request.
     */
    private int offset = 0;
    /**
     * The grouped entries that are rendered; they survive from page to page so later pages append
     * to them, and are emptied only on a tab switch or when a load runs with clear set.
     */
    private List<Action> actions;
    /**
     * Raw activities of the latest page only, because each load empties it first; its size tells
     * the scroll listener whether the last page came back full.
     */
    private ArrayList<Activity> activities;
    /**
     * Largest number of activities one Action may hold; bigger groups are split into several
     * Actions.
     */
    private static int max = 14;
    /**
     * Bound to the looper of the thread that runs onFirstTime; runnables posted to it from
     * response callbacks run there and change views.
     */
    private Handler handler;
    /**
     * Static, so every instance of this fragment shares it: requestor -> activity type -> that
     * page's activities. How rows group depends on how Member behaves as a HashMap key.
     */
    private static Map<Member, Map<Integer, ArrayList<Activity>>> map;

    /**
     * Binds the views and installs the toolbar as the support action bar; it must run before
     * setListeners() and setTabsFont(), which use toolbar, scrollView and notificationsTabLayout,
     * and it assumes the host is an AppCompatActivity.
     */
    private void findViews(View view) {
        // toolbar
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's own title is blanked because the visible title is drawn by tvToolbarTitle
        // instead.
        toolbar.setTitle("");
        tvToolbarTitle = (TextView) view.findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText("Notifications");

        // other views
        notificationsContainer = (LinearLayout) view.findViewById(R.id.notificationsContainer);
        notificationsTabLayout = (TabLayout) view.findViewById(R.id.notificationsTabLayout);

        // scroll view
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);

        // large circle progress bar
        large_progress_bar = view.findViewById(R.id.large_progress_bar);
        bottom_loading = view.findViewById(R.id.bottom_loading);
    }

    /**
     * Builds the view once; the collections and handler are only created here, so no load may
     * start before this has run.
     */
    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // cerate view
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        // references
        findViews(view);

        // listeners
        setListeners();

        // tabLayout font
        setTabsFont();

        // startData
        activities = new ArrayList<>();
        // Because map is static, creating it here replaces the map seen by any other instance as
        // well.
        map = new HashMap<>();
        actions = new ArrayList<>();
        handler = new Handler();

        // return view
        return view;
    }

    @Override
    public void onOtherTime(View view) {
        super.onOtherTime(view);
        Log.e("TAG", "OTHER TIME");
    }

    /**
     * First load is the You tab with clear false, using the current offset and the default
     * selectedTab of 0.
     */
    @Override
    protected void loadData() {
        // show notifications
        loadYouNotifications(false);
    }

    //Load Notifications when following tab is selected
    private void loadFollowNotifications(final boolean clear) {
        // clear previous notifications
        activities.clear();
        // Only the current page's groups stay in map, since earlier pages are already in actions;
        // with clear false the new actions are appended to the old ones.
        map.clear();
        if (clear)
            actions.clear();
        // show progress bar
        large_progress_bar.setVisibility(View.VISIBLE);

        // Follow tab request: show_lists and followees_of select activities of the members the
        // current member follows, with a type list that, unlike the You tab, also includes 90.
        new WNDhttpRequest.Builder(context, "list_activities", HttpMethod.GET)
                .addParams("show_lists", true)
                .addParams("offset", offset)
                .addParams("limit", 50)
                .addParams("followees_of", Member.getCurrentMember().getId())
                .addParams("includes", "already_followed")
                .addParams("types", "13,15,20,23,25,30,40,55,53,57,90,91,92,93,94,95,96,97,98,99,100")
                .sendCookie().build(new OnServerResponseListener() {
            @Override
            public void onSuccess(JSONObject responce, Handler handler) {
                // Drops the response if the user moved off the Follow tab while it was in flight,
                // so it cannot mix into the other tab's list.
                if (selectedTab != 1)
                    return;
                try {
                    JSONArray notificationsArray = responce.getJSONArray("activities");
                    Type type = new TypeToken<ArrayList<Activity>>() {
                    }.getType();
                    // Gson maps each object of the JSON array to an Activity through the
                    // TypeToken's generic list type.
                    ArrayList<Activity> page = new Gson().fromJson(notificationsArray.toString(), type);
                    // activities held nothing before addAll, so the loop below groups just this
                    // page.
                    if (page.size() > 0) {
                        activities.addAll(page);
                        for (int i = 0; i < activities.size(); i++) {
                            addActivity(activities.get(i));
                        }
                        //Extract the activities and fill
                        extract();
                        System.out.println("size = " + actions.size());
                        // Rendering is posted to the handler so views change on its thread;
                        // showNoitifications() redraws every action, earlier pages included.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // show notifications
                                showNoitifications();
                            }
                        });
                    } else if (clear) {
                        //If the activities count is empty
                        actions.clear();
                        activities.clear();
                        map.clear();
                    }

                    // Runs whether or not the page had items, hiding both the full-screen loader
                    // and the bottom loader.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // dismiss progress bar
                            large_progress_bar.setVisibility(View.GONE);
                            bottom_loading.setVisibility(View.GONE);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();

                    // dismiss progress bar
                    large_progress_bar.setVisibility(View.GONE);
                    bottom_loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(JSONObject responce) {
                Log.e("TAG", responce.toString());
                large_progress_bar.setVisibility(View.GONE);
                bottom_loading.setVisibility(View.GONE);
            }
        });
    }

    //Load Notifications when you tab is selected
    private void loadYouNotifications(final boolean clear) {
        // clear previous notifications
        activities.clear();
        map.clear();
        if (clear) {
            actions.clear();
        }

        // show progress bar
        large_progress_bar.setVisibility(View.VISIBLE);

        // You tab request: notifications_for selects activities aimed at the current member; no
        // show_lists flag is sent and type 90 is not requested.
        new WNDhttpRequest.Builder(context, "list_activities", HttpMethod.GET)
                .addParams("offset", offset)
                .addParams("limit", 50)
                .addParams("notifications_for", Member.getCurrentMember().getId())
                .addParams("includes", "already_followed")
                .addParams("types", "13,15,20,23,25,30,40,55,53,57,91,92,93,94,95,96,97,98,99,100")
                .sendCookie().build(new OnServerResponseListener() {
            @Override
            public void onSuccess(JSONObject responce, Handler handler) {
                // Same guard for the You tab: a response arriving after a switch to the Follow tab
                // is ignored.
                if (selectedTab != 0)
                    return;
                try {
                    JSONArray notificationsArray = responce.getJSONArray("activities");
                    Type type = new TypeToken<ArrayList<Activity>>() {
                    }.getType();
                    ArrayList<Activity> page = new Gson().fromJson(notificationsArray.toString(), type);
                    if (page.size() > 0) {
                        activities.addAll(page);

                        //check the activity requester id if = current member skip that
                        for (int i = 0; i < activities.size(); i++) {
                            // Activities triggered by the current member are kept out of the
                            // groups but still counted in activities, so the scroll listener's
                            // full-page test still sees 50 for a full page.
                            if (activities.get(i).getRequestor().getId() != Member.getCurrentMember().getId()) {
                                addActivity(activities.get(i));
                            }
                        }
                        System.out.println("size = " + actions.size());
                        //Extract the activities and fill actions arraylist
                        extract();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showNoitifications();
                            }
                        });
                    } //if the coming back list size is empty and forst time before going to call the server cancel those actions
                    else if (clear) {
                        actions.clear();
                        activities.clear();
                        map.clear();
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // dismiss progress bar
                            large_progress_bar.setVisibility(View.GONE);
                            bottom_loading.setVisibility(View.GONE);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Even when the response lacks a usable activities array, both loaders are
                    // hidden through the handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // dismiss progress bar
                            large_progress_bar.setVisibility(View.GONE);
                            bottom_loading.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onFailure(JSONObject responce) {
                Log.e("TAG", responce.toString());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // dismiss progress bar
                        large_progress_bar.setVisibility(View.GONE);
                        bottom_loading.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the whole list from actions on every call, so it should run after extract() has
     * sorted them. Each Action's type picks a list-item fragment, and types with no case here,
     * such as 90, produce no view. The fragment is never attached through a FragmentManager: its
     * onCreateView is called directly with a null container, and the returned view goes into
     * notificationsContainer.
     */
    private void showNoitifications() {
        // clear and load
        notificationsContainer.removeAllViews();

        for (int i = 0; i < actions.size(); i++) {
            Action action = actions.get(i);

            // variables
            BaseNotificationFragment fragment = null;

            // get corresponding fragment
            switch (action.getType()) {
                case 13:
                    fragment = new FollowMemberListItemFragment();
                    break;

                case 40:
                    fragment = new FacebookFriendSignedupListItemFragment();
                    break;

                case 20:
                    fragment = new CreatePostListItemFragment();
                    break;

                case 23:
                    fragment = new LikePostListItemFragment();
                    break;

                case 25:
                    fragment = new WantPostListItemFragment();
                    break;

                case 30:
                    fragment = new CreateCommentListItemFragment();
                    break;

                case 15:
                    fragment = new MentionMemberListItemFragment();
                    break;

                case 53:
                    fragment = new FollowListListItemFragment();
                    break;

                case 55:
                    fragment = new PublishListListItemFragment();
                    break;

                case 57:
                    fragment = new AddRestsToListListItemFragment();
                    break;

                case 98:
                    fragment = new LeaderboardYouFinishedLastWeekListItemFragment();
                    break;

                case 100:
                    fragment = new LeaderboardTopRank1ListItemFragment();
                    break;

                case 97:
                    fragment = new LeaderboardTopRank5ListItemFragment();
                    break;

                case 96:
                    fragment = new LeaderboardTopRank10ListItemFragment();
                    break;

                case 95:
                    fragment = new LeaderboardTopRank15ListItemFragment();
                    break;

                case 94:
                    fragment = new LeaderboardTopRank20ListItemFragment();
                    break;

                case 93:
                    fragment = new LeaderboardTopRank30ListItemFragment();
                    break;

                case 92:
                    fragment = new LeaderboardTopRank40ListItemFragment();
                    break;

                case 91:
                    fragment = new LeaderboardTopRank50ListItemFragment();
                    break;

                case 99:
                    fragment = new LeaderboardReferralListItemFragment();
                    break;
            }

            // if null
            if (fragment == null)
                continue;

            // set data to fragment
            fragment.setContext(context);
            fragment.setAction(action);
            fragment.setSelectedTab(selectedTab);

            // create view and add to container
            View _view = fragment.onCreateView(LayoutInflater.from(context), null, null);
            notificationsContainer.addView(_view);
        }
    }

    /**
     * Turns each requestor/type group in map into Actions, then sorts the whole actions list by
     * Action's natural ordering, so entries from earlier pages are re-sorted together with new
     * ones. Each Action takes its member, create date, points and leaderboard from the first
     * activity of its chunk, then holds up to max activities.
     */
    private void extract() {
        // Map whoose keys are we going to print
        for (Member requestor : map.keySet()) {
            //Map of actions of requestor
            for (Integer type : map.get(requestor).keySet()) {
                //If the actions List size is more than 14 extract each 14 to seperate action costruct
                int chunkCount = 0;
                int k = 0;
                ArrayList<Activity> groupActivities = map.get(requestor).get(type);
                // chunkCount is size divided by max, rounded up: with max 14, a group of 14 gives
                // 1, 28 gives 2 and 30 gives 3 chunks of 14, 14 and 2. A group is never empty
                // because addActivity creates it together with its first element.
                if (groupActivities.size() <= max) {
                    chunkCount = 1;
                } else if (groupActivities.size() % max == 0) {
                    chunkCount = groupActivities.size() / max;
                } else if (groupActivities.size() % max != 0) {
                    chunkCount = (groupActivities.size() / max) + 1;
                }

                // k is shared across chunks, so each chunk resumes where the previous one stopped;
                // the inner loop ends after max items or at the end of the group.
                for (int j = 0; j < chunkCount; j++) {
                    //Creating new action
                    Action action = new Action(requestor, type, groupActivities.get(k).getMember(),
                            groupActivities.get(k).getCreate_date(), groupActivities.get(k).getPoints(), groupActivities.get(k).getLeaderboard());
                    for (int i = 0; k < groupActivities.size() && i < max; k++, i++) {
                        action.add(groupActivities.get(k));
                    }
                    actions.add(action);
                }
            }
        }
        Collections.sort(actions);
    }

    /**
     * Static and writing to the static map: it finds or creates the requestor's inner map, then
     * the list for the activity's type, and appends to it, so activities with the same requestor
     * and type share one list in arrival order.
     */
    private static void addActivity(Activity activity) {
        if (map.get(activity.getRequestor()) != null) {
            if (map.get(activity.getRequestor()).get(activity.getType()) != null) {
                map.get(activity.getRequestor()).get(activity.getType()).add(activity);
            } else {
                map.get(activity.getRequestor()).put(activity.getType(), new ArrayList<Activity>());
                map.get(activity.getRequestor()).get(activity.getType()).add(activity);
            }
        } else {
            map.put(activity.getRequestor(), new HashMap<Integer, ArrayList<Activity>>());
            map.get(activity.getRequestor()).put(activity.getType(), new ArrayList<Activity>());
            map.get(activity.getRequestor()).get(activity.getType()).add(activity);
        }
    }

    /**
     * Replaces each tab's label with a centered TextView in the bundled bold font while keeping
     * the tab's text; the tabs must already exist in the layout and context must be set.
     */
    private void setTabsFont() {
        for (int i = 0; i < notificationsTabLayout.getTabCount(); i++) {
            // create text view for tab
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/apercu_bold.ttf"));
            tv.setText(notificationsTabLayout.getTabAt(i).getText());

            // set tab tex view
            notificationsTabLayout.getTabAt(i).setCustomView(tv);
        }
    }

    private void setListeners() {
        // tabs selector
        notificationsTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // clear container
                notificationsContainer.removeAllViews();

                //Selection Index
                int position = tab.getPosition();

                switch (position) {
                    case 0:
                        //Call the URL
                        //Setting the values
                        actions.clear();
                        activities.clear();
                        map.clear();
                        // selectedTab must be set before the load so the onSuccess guard accepts
                        // this tab's response and rejects a late one for the other tab.
                        selectedTab = 0;
                        // The new tab starts again from the first page.
                        offset = 0;
                        loadYouNotifications(true);
                        break;
                    case 1:
                        //Call the URL
                        //Setting the values
                        actions.clear();
                        activities.clear();
                        map.clear();
                        selectedTab = 1;
                        offset = 0;
                        loadFollowNotifications(true);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // toolbar navigation
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });

        // scroll change listener
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Fires on every scroll change. The bottom test compares the content's bottom edge
                // with the visible height plus the scroll position: content bottom 2000, height
                // 800 and scrollY 1200 give 2000 <= 2000, which counts as reached.
                if (scrollView != null) {
                    View contentView = scrollView.getChildAt(0);

                    // check if we reached the bottom
                    if (contentView.getBottom() <= scrollView.getHeight() + scrollView.getScrollY()) {
                        // load more data
                        // A page is requested only if the last page was full. activities is
                        // emptied when a request starts, so no second request is sent meanwhile.
                        if (activities.size() == 50) {
                            // bottom loader
                            bottom_loading.setVisibility(View.VISIBLE);
                            // offset moves past the 50 already fetched before the request is
                            // built; these loads pass clear false, so existing actions stay and
                            // the new page's actions are added to them.
                            offset += 50;
                            if (selectedTab == 0)
                                loadYouNotifications(false);
                            else
                                loadFollowNotifications(false);
                        }
                    }
                }
            }
        });
    }
}
