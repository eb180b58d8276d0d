/*
 * Shows the current member's notifications in two tabs: tab 0 asks the server for activities aimed
 * at the member, and tab 1 asks for activities of the members they follow. Each load fetches a
 * page of 50 activities at the current offset and groups them in the static map by requestor and
 * then by type. extract then turns each group into sorted Action items of at most max activities.
 * These are appended to finalActions, the list handed to the adapter, through the callback's
 * handler. Switching tabs resets the offset and clears the list, while an edge reported as 0 by
 * the layout manager advances the offset by 50 and appends the next page.
 */
package com.elmenia.main.notifications.new_notifications;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.custom_views.lists.EdgeDetectionLinearLayoutManager;
import com.elmenia.util.custom_views.lists.EdgeDetectionListener;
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

public class NewNotificationsFragment extends BaseFragment {

    private TabLayout notificationsTabLayout;
    private Toolbar toolbar;
    private TextView tvToolbarTitle;
    private RecyclerView notificationsRecycler;

    /**
     * Grouping scratch space keyed by requestor, then by activity type, holding activities in
     * arrival order; it is static so the static addActivity can fill it, and every load empties
     * it.
     */
    private static Map<Member, Map<Integer, ArrayList<Activity>>> map;
    /**
     * Raw activities of the page being processed; emptied on every load.
     */
    private ArrayList<Activity> activities;

    /**
     * actions holds only the current page's grouped items, while finalActions accumulates every
     * page shown and is the list the adapter displays.
     */
    private List<Action> actions, finalActions;

    private NewNotificationsAdapter notificationsAdapter;
    private EdgeDetectionLinearLayoutManager edgeDetectionLinearLayoutManager;

    private static int max = 14; // Max number of activities per action

    /**
     * The tab whose data is wanted; each response is checked against it, and replies meant for the
     * other tab are dropped.
     */
    private int selectedTab = 0;

    private Handler handler;


    private View large_progress_bar, bottom_loading;


    /**
     * Paging offset sent to the server; it grows by 50 per extra page and is reset to 0 on a tab
     * change.
     */
    private int offset = 0;


    /*Google analytics*/
    public static Tracker mTracker;
    private AnalyticsApplication analytics;


    /**
     * Sends the screen name, a screen view and the NotificationTab Entered event every time the
     * fragment resumes, in addition to the same hits sent in onFirstTime.
     */
    @Override
    public void onResume() {
        super.onResume();

        // google analytics
        analytics = (AnalyticsApplication) getActivity().getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("Feed-NotificationMenu");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mTracker.send(new HitBuilders.EventBuilder().setCategory("NotificationTab").setAction("Entered").build());

    }




    @Override
    protected void loadData() {
        // Loads the first page of tab 0 without clearing finalActions.
        loadYouNotifications(false); // load first time data
    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications_new, container, false);

        /*Google analytics*/
        analytics = (AnalyticsApplication) getActivity().getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("Feed-NotificationMenu");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mTracker.send(new HitBuilders.EventBuilder().setCategory("NotificationTab").setAction("Entered").build());

        // setListeners must run before the recycler setup below because it creates
        // edgeDetectionLinearLayoutManager; setTabsFont needs notificationsTabLayout from
        // findViews.
        findViews(view);
        setListeners();
        setTabsFont();

        // init list
        activities = new ArrayList<>();
        map = new HashMap<>();
        actions = new ArrayList<>();
        finalActions = new ArrayList<>();

        // set recycler view
        notificationsRecycler.setLayoutManager(edgeDetectionLinearLayoutManager);
        // finalActions is passed to the adapter here and later filled in place, each time followed
        // by notifyDataSetChanged.
        notificationsAdapter = new NewNotificationsAdapter(context, finalActions, selectedTab, this);
        notificationsRecycler.setAdapter(notificationsAdapter);



        return view;
    }

    private void findViews(View view) {

        toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's own title is blanked, and tvToolbarTitle shows the title instead.
        toolbar.setTitle("");

        tvToolbarTitle = view.findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText("Notifications");


        notificationsTabLayout = view.findViewById(R.id.notificationsTabLayout);
        notificationsRecycler = view.findViewById(R.id.fragment_notifications_new_recycler);

        large_progress_bar = view.findViewById(R.id.large_progress_bar);
        bottom_loading = view.findViewById(R.id.bottom_loading);
    }

    private void setListeners() {

        notificationsTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                switch (position) {
                    case 0:
                        // Clearing state and resetting the offset makes the new tab start from its
                        // first page, and selectedTab is set before the load so that the response
                        // check accepts the reply.
                        activities.clear();
                        map.clear();
                        selectedTab = 0;
                        offset = 0;
                        // needClear true empties finalActions before the request, so the previous
                        // tab's items disappear.
                        loadYouNotifications(true);
                        break;
                    case 1:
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

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        edgeDetectionLinearLayoutManager = new EdgeDetectionLinearLayoutManager(context, new EdgeDetectionListener() {
            @Override
            public void handleEdge(int position) {
                // Only edge 0 triggers paging; each trigger moves the offset by one page (0, then
                // 50, then 100) and loads that page for the current tab.
                if (position == 0) {
                        offset += 50;
                        Runtime.getRuntime().gc();
                        // load more data
                        if (selectedTab == 0) {
                            loadYouNotifications(false);
                        } else {
                            loadFollowNotifications(false);
                        }
                }
            }
        });
    }


    private void setTabsFont() {
        for (int i=0; i<notificationsTabLayout.getTabCount(); i++) {

            // Each tab gets a centred TextView as its custom view, using the bundled bold font and
            // copying the tab's existing text.
            TextView textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/apercu_bold.ttf"));
            textView.setText(notificationsTabLayout.getTabAt(i).getText());
            notificationsTabLayout.getTabAt(i).setCustomView(textView);

        }
    }

    private void loadFollowNotifications(final boolean needClear) {

        // The grouping map, raw list and actions are emptied on every load, so a request only
        // groups and adds the activities of its own page.
        activities.clear();
        map.clear();
        actions.clear();

        // A fresh load shows the large progress bar, while a further page shows only the bottom
        // loader.
        if (needClear) {
            finalActions.clear();
            large_progress_bar.setVisibility(View.VISIBLE);
        } else {
            bottom_loading.setVisibility(View.VISIBLE);
        }

        WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(context, "list_activities", HttpMethod.GET);
        // show_lists and followees_of ask for activities of members the current member follows;
        // offset and limit pick a page of 50.
        builder.addParams("show_lists", true)
                .addParams("offset", offset)
                .addParams("limit", 50)
                .addParams("followees_of", Member.getCurrentMember().getId())
                .addParams("includes", "already_followed")
                .addParams("types", "13,15,20,23,25,30,40,55,53,57,91,92,93,94,95,96,97,98,99,100").sendCookie().build(new OnServerResponseListener() {
            @Override
            public void onSuccess(JSONObject responseObject, Handler handler) {
                try {
                    JSONArray jsonArray = responseObject.getJSONArray("activities");
                    Type listType = new TypeToken<ArrayList<Activity>>(){}.getType();
                    ArrayList<Activity> ActivitiesList = new Gson().fromJson(jsonArray.toString(), listType);//activitiesList is recived from the server
                    // A reply that arrives after the user switched tabs is discarded before it
                    // touches any shared list.
                    if (selectedTab != 1) {
                        return;
                    }

                    // The adapter is given the tab layout's current position, not the selectedTab
                    // field.
                    notificationsAdapter.setSelectedTab(notificationsTabLayout.getSelectedTabPosition());
                    if(ActivitiesList.size() > 0) {
                        activities.addAll(ActivitiesList);
                        // Every activity of the page is grouped here, including the member's own,
                        // unlike in the tab 0 load.
                        for (int i = 0; i < activities.size(); i++) {
                            addActivity(activities.get(i));
                        }

                        extract();
                        System.out.println("size = " + actions.size());

                        // The list shared with the adapter is changed and announced together
                        // through the callback's handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                finalActions.addAll(actions);
                                notificationsAdapter.notifyDataSetChanged();

                            }
                        });
                    } else {

                        // An empty first page clears everything so the list shows empty, while an
                        // empty later page leaves the items already shown.
                        if (needClear) {
                            finalActions.clear();
                            actions.clear();
                            activities.clear();
                            map.clear();
                        }
                    }

                    // Both progress indicators are hidden after a parsed reply, and again in the
                    // JSON error path.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            large_progress_bar.setVisibility(View.GONE);
                            bottom_loading.setVisibility(View.GONE);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            large_progress_bar.setVisibility(View.GONE);
                            bottom_loading.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onFailure(JSONObject responseObject) {
                Log.e("TAG", responseObject.toString());
                // The failure path hides the indicators directly, not through a handler.
                large_progress_bar.setVisibility(View.GONE);
                bottom_loading.setVisibility(View.GONE);
            }
        });
    }

    private void loadYouNotifications(final boolean needClear) {

        // Unlike the follow load, this load shows the large progress bar for every page, including
        // later ones.
        activities.clear();
        map.clear();
        actions.clear();

        if (needClear) {
            finalActions.clear();
        }

        large_progress_bar.setVisibility(View.VISIBLE);

        WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(context, "list_activities", HttpMethod.GET);
        // notifications_for asks for activities aimed at the current member, one page of 50 at the
        // current offset.
        builder
                .addParams("offset", offset)
                .addParams("limit", 50)
                .addParams("notifications_for", Member.getCurrentMember().getId())
                .addParams("includes", "already_followed")
                .addParams("types", "13,15,20,23,25,30,40,55,53,57,91,92,93,94,95,96,97,98,99,100").sendCookie().build(new OnServerResponseListener() {
            @Override
            public void onSuccess(JSONObject responseObject, Handler handler) {
                try {
                    JSONArray jsonArray = responseObject.getJSONArray("activities");
                    Type listType = new TypeToken<ArrayList<Activity>>(){}.getType();
                    ArrayList<Activity> activitiesList = new Gson().fromJson(jsonArray.toString(), listType);//activitiesList is recived from the server
                    if (selectedTab != 0) {
                        return;
                    }

                    activities.addAll(activitiesList);

                    notificationsAdapter.setSelectedTab(notificationsTabLayout.getSelectedTabPosition());


                    if(activities.size() > 0) {

                        for (int i = 0; i < activities.size(); i++) {
                            // Activities whose requestor is the current member are skipped, so
                            // members are not shown their own actions.
                            if (activities.get(i).getRequestor().getId() != Member.getCurrentMember().getId()) {
                                addActivity(activities.get(i));
                            }
                        }

                        System.out.println("size = " + actions.size());

                        // extract runs only after the whole page is grouped, since it splits each
                        // complete group.
                        extract();


                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                finalActions.addAll(actions);
                                notificationsAdapter.notifyDataSetChanged();

                            }
                        });


                    } else {

                        if (needClear) {
                            finalActions.clear();
                            actions.clear();
                            activities.clear();
                            map.clear();
                        }

                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            large_progress_bar.setVisibility(View.GONE);
                            bottom_loading.setVisibility(View.GONE);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            large_progress_bar.setVisibility(View.GONE);
                            bottom_loading.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onFailure(JSONObject responseObject) {
                Log.e("TAG", responseObject.toString());
                large_progress_bar.setVisibility(View.GONE);
                bottom_loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds one Action per chunk of at most max activities from each requestor-and-type group,
     * then sorts the page's actions. The chunk count is the ceiling of size over max: 30
     * activities give 30 / 14 = 2 with remainder 2, so 3 chunks of 14, 14 and 2; 28 give exactly
     * 2; 5 give 1.
     */
    private void extract() {

        for (Member member : map.keySet()) {

            for (Integer type : map.get(member).keySet()) {

                ArrayList<Activity> tmp_list = map.get(member).get(type);
                int num;

                if (tmp_list.size() <= max) {
                    num = 1;
                } else if ((tmp_list.size() % max) == 0) {
                    num = tmp_list.size() / max;
                } else {
                    num = (tmp_list.size() / max) + 1;
                }

                int j = 0;
                Action tmp_action;
                // j carries on across chunks so each chunk resumes where the last one stopped; the
                // inner loop ends at max or at the end of the group.
                for (int k = 0; k < num; k++) {

                    // each chunk takes its details from its own first activity
                    tmp_action = new Action(member,type, tmp_list.get(j).getMember(),tmp_list.get(j).getCreate_date(),tmp_list.get(j).getPoints(),tmp_list.get(j).getLeaderboard());
                    for (int i = 0; (j < tmp_list.size()) && (i < max); i++, j++) {

                        tmp_action.add(tmp_list.get(j));
                    }
                    actions.add(tmp_action);
                }
            }
        }


        // Logs the creation dates, comma-separated, before and after sorting.
        String s = "";

        for (Action s1: actions) {
            s = s + s1.getCreate_date()+", ";
        }

        Log.d("TAG", s);

        // The order comes from Action's own compareTo; only this page's actions are sorted, and
        // they are appended after the pages already shown.
        Collections.sort(actions);


        String s2 = "";

        for (Action s1: actions) {
            s2 = s2 + s1.getCreate_date()+", ";
        }

        Log.d("TAG", s2);

    }

    /**
     * Appends the activity to the list for its requestor and type, creating the inner map and list
     * when they are missing. Because grouping goes through HashMap keys, two Member objects share
     * a group only if Member's equals and hashCode treat them as equal.
     */
    private static void addActivity (Activity activity) {

        if (map.get(activity.getRequestor()) != null) {
            if (map.get(activity.getRequestor()).get(activity.getType()) != null) {
                map.get(activity.getRequestor()).get(activity.getType()).add(activity);
            } else {
                Map<Integer, ArrayList<Activity>> row = map.get(activity.getRequestor());
                row.put(activity.getType(), new ArrayList<Activity>());
                row.get(activity.getType()).add(activity);
            }
        } else {
            map.put(activity.getRequestor(), new HashMap<Integer, ArrayList<Activity>>());
            Map<Integer, ArrayList<Activity>> row = map.get(activity.getRequestor());
            row.put(activity.getType(), new ArrayList<Activity>());
            row.get(activity.getType()).add(activity);
        }
    }

}
