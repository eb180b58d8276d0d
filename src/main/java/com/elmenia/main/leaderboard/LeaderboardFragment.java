/*
 * Hosts three leaderboard tabs (this week, last week, my results) inside the inherited container
 * and feeds them data for one city. A city reaches getLeaderboards from the member's saved city in
 * loadData, from a location search result in onListItemClicked, or from an IP-based lookup in
 * getLocationFromAPI. getLeaderboards stores the city, shows its name, requests list_leaderboards
 * and hands entries 0 and 1 and the city id to the tab fragments. Switching tabs swaps the inner
 * fragment and hands that tab the stored data again. The header buttons push the rules, search and
 * location-search screens, each sending an analytics event through the tracker obtained in
 * onResume.
 */
package com.elmenia.main.leaderboard;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.leaderboard.inner.LastWeekLeaderboardFragment;
import com.elmenia.main.leaderboard.inner.MyResultsLeaderboardFragment;
import com.elmenia.main.leaderboard.inner.ThisWeekLeaderFragment;
import com.elmenia.main.search.SearchFragment;
import com.elmenia.main.search.location.SearchLocationFragment;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.Methods;
import com.elmenia.util.base.BaseContainerFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.HttpRequest;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.location.Location;
import com.elmenia.util.location.LocationSearchableFragment;
import com.elmenia.util.models.City;
import com.elmenia.util.models.Leaderboard;
import com.elmenia.util.models.Member;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardFragment extends BaseContainerFragment implements LocationSearchableFragment {

    private ImageView ivLeaderboardRules;
    private ImageView ivSearch;
    private ImageView arrowDownBtn;
    private LinearLayout noLocationFoundContainer;
    private FrameLayout leaderboardContainer;
    private LinearLayout noPermissionContainer;
    private TabLayout leaderboardTabLayout;
    private TextView tvLocation;
    /**
     * Position of the last tab chosen, updated by the tab listener.
     */
    private int selectedTab = 0;
    private int offset;
    /**
     * Current city, set by getLeaderboards; it is null until the first call, and getTier,
     * getCityId and the tab listener depend on it.
     */
    private City city;

    /**
     * Latest leaderboards for the city, replaced in place on each response so the tab listener
     * reads the most recent list; index 0 goes to this week and index 1 to last week.
     */
    private ArrayList<Leaderboard> leaderboards = new ArrayList<>();
    /**
     * Parsed response, held before being copied into leaderboards.
     */
    private ArrayList<Leaderboard> temp;
    private AnalyticsApplication analytics;
    private Tracker mTracker;

    @Override
    public void onResume() {
        super.onResume();

        // The tracker is fetched on every resume and each resume sends one screen view; the click
        // listeners use mTracker, so they depend on onResume having run first.
        analytics = (AnalyticsApplication) getActivity().getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("Leaderboard-List");
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void loadData() {
        // Without a saved member location nothing is requested here, and the screen stays as
        // inflated.
        if (Member.getMemberLocation() != null) {

            City memberCity = Member.getMemberCity();
            if (memberCity == null) {
                // With a location but no saved city, a City named "Select City" is built so the
                // label shows that text; getLeaderboards then picks the panel from its id.
                getLeaderboards(new City("Select City", null, null, null, null, 1, -1, null, 0, 0, 0));
            } else {
                getLeaderboards(Member.getMemberCity());
            }
        }
    }

    private void displayNoProviderScreen() {
        leaderboardContainer.setVisibility(View.GONE);
        noLocationFoundContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up coordinates for the device's network address at ip-api.com and asks
     * Location.saveWNDcity to resolve them to a City. It then posts getLeaderboards with that city
     * through the handler; if saveWNDcity fails, the no-location panel is shown.
     */
    private void getLocationFromAPI() {
        new HttpRequest.Builder("http://ip-api.com/json", HttpMethod.GET)
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject server_response, Handler handler) {
                        try {
                            double latitude = server_response.getDouble("lat");
                            double longitude = server_response.getDouble("lon");

                            Location.saveWNDcity(context, latitude, longitude, new OnServerResponseListener() {
                                @Override
                                public void onSuccess(JSONObject server_response, Handler handler) {
                                    final City city = new Gson().fromJson(server_response.toString(), City.class);

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            getLeaderboards(city);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(JSONObject server_response) {
                                    Log.e("TAG", "No wndCity " + server_response);
                                    displayNoProviderScreen();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject server_response) {
                    }
                });


    }

    /**
     * The city is stored and its name shown before the id check, so even a city that is not loaded
     * still updates the label and the field.
     */
    private void getLeaderboards(City city) {
        this.city = city;
        tvLocation.setText(city.getName());


        // An id of -1 skips the request and shows the no-location panel instead; any other id
        // shows the leaderboard area and requests that city's leaderboards with the session
        // cookie.
        if (city.getId() != -1) {
            noLocationFoundContainer.setVisibility(View.GONE);
            leaderboardContainer.setVisibility(View.VISIBLE);
            new WNDhttpRequest.Builder(context, "list_leaderboards", HttpMethod.GET)
                    .addParams("city_id", city.getId())
                    .addParams("offset", offset)
                    .sendCookie()
                    .build(new OnServerResponseListener() {
                        @Override
                        public void onSuccess(JSONObject server_response, Handler handler) {
                            try {
                                JSONArray jsonArray = server_response.getJSONArray("leaderboards");
                                Type listType = new TypeToken<ArrayList<Leaderboard>>() {
                                }.getType();
                                // The shared list is cleared and refilled inside this callback,
                                // while the tab updates are posted through the handler.
                                temp = new Gson().fromJson(jsonArray.toString(), listType);
                                leaderboards.clear();
                                leaderboards.addAll(temp);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The casts rely on the order in setFragments. With two
                                        // leaderboards, both week tabs receive id, rank and
                                        // points; with one, only this week does; with none, no tab
                                        // is updated, not even my results.
                                        if (leaderboards.size() > 0) {
                                            ((ThisWeekLeaderFragment) fragments.get(0)).setLeaderboardId(leaderboards.get(0).getId(), leaderboards.get(0).getRank(), leaderboards.get(0).getPoints());
                                            if (leaderboards.size() > 1) {
                                                ((LastWeekLeaderboardFragment) fragments.get(1)).setLeaderboardId(leaderboards.get(1).getId(), leaderboards.get(1).getRank(), leaderboards.get(1).getPoints());
                                            }
                                            ((MyResultsLeaderboardFragment) fragments.get(2)).setCityId(String.valueOf(city.getId()));
                                        }

                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(JSONObject server_response) {
                            Log.d("TAG", "error: " + server_response);
                        }
                    });
        } else {
            noLocationFoundContainer.setVisibility(View.VISIBLE);
            leaderboardContainer.setVisibility(View.GONE);
        }
    }

    private void displayNoPermissionScreen() {
        leaderboardContainer.setVisibility(View.GONE);
        noPermissionContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The steps run in this order because setListeners and setTabsFont use the views that
        // findViews stores.
        View view = inflater.inflate(R.layout.fragment_leader_board, container, false);
        findViews(view);
        setListeners();
        setTabsFont();

        return view;
    }

    private void findViews(View view) {
        ivLeaderboardRules = (ImageView) view.findViewById(R.id.ivLeaderboardRules);
        tvLocation = (TextView) view.findViewById(R.id.tvLocation);
        ivSearch = (ImageView) view.findViewById(R.id.ivSearch);
        arrowDownBtn = (ImageView) view.findViewById(R.id.arrowDownBtn);
        noLocationFoundContainer = (LinearLayout) view.findViewById(R.id.noLocationFoundContainer);
        noPermissionContainer = (LinearLayout) view.findViewById(R.id.noPermissionContainer);
        leaderboardTabLayout = (TabLayout) view.findViewById(R.id.leaderboardTabLayout);
        leaderboardContainer = (FrameLayout) view.findViewById(R.id.leaderboardContainer);
    }

    /**
     * Replaces each tab's label with a centred TextView in the bundled apercu bold font, copying
     * the tab's text so the labels read the same. The font is loaded from assets once per tab.
     */
    private void setTabsFont() {
        for (int i = 0; i < leaderboardTabLayout.getTabCount(); i++) {
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/apercu_bold.ttf"));
            tv.setText(leaderboardTabLayout.getTabAt(i).getText());
            leaderboardTabLayout.getTabAt(i).setCustomView(tv);
        }
    }

    private void setListeners() {

        ivLeaderboardRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LeaderboardRulesFragment fragment = new LeaderboardRulesFragment();
                changeFragment(fragment, true, true, false);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Leaderboard").setAction("Help").build());

            }
        });

        ivSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SearchFragment fragment = new SearchFragment();
                changeFragment(fragment, true, true, false);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Leaderboard").setAction("PushToSearch").build());

            }
        });

        // One listener serves both the location label and the arrow, so either opens the same
        // location search.
        View.OnClickListener locationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SearchLocationFragment fragment = new SearchLocationFragment();
                Bundle args = new Bundle();
                args.putInt("type", 111);
                fragment.setArguments(args);

                // This fragment is handed to the search as both its leaderboard and its searchable
                // fragment; as a LocationSearchableFragment, it receives the chosen city in
                // onListItemClicked.
                fragment.setLeaderboardFragment(LeaderboardFragment.this);
                fragment.setSearchableFragment(LeaderboardFragment.this);


                changeFragment(fragment, true, true, false);
            }
        };

        tvLocation.setOnClickListener(locationClickListener);
        arrowDownBtn.setOnClickListener(locationClickListener);

        leaderboardTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // After the inner fragment is swapped, the selected tab gets the stored data again
                // when it exists: this week needs at least one leaderboard, last week at least
                // two, and my results a non-null city. Reselecting the current tab does nothing
                // because onTabReselected is empty.
                int pos = tab.getPosition();
                changeInnerFragment(fragments.get(pos), true);
                selectedTab = pos;
                switch (pos) {
                    case 0:
                        if (!leaderboards.isEmpty()) {
                            ((ThisWeekLeaderFragment) fragments.get(0)).setLeaderboardId(leaderboards.get(0).getId(), leaderboards.get(0).getRank(), leaderboards.get(0).getPoints());
                        }
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Leaderboard").setAction("ThisWeek").build());
                        break;
                    case 1:
                        if (leaderboards.size() > 1) {
                            ((LastWeekLeaderboardFragment) fragments.get(1)).setLeaderboardId(leaderboards.get(1).getId(), leaderboards.get(1).getRank(), leaderboards.get(1).getPoints());
                        }
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Leaderboard").setAction("LastWeek").build());
                        break;
                    case 2:
                        if (city != null){
                            ((MyResultsLeaderboardFragment) fragments.get(2)).setCityId(String.valueOf(city.getId()));
                        }
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Leaderboard").setAction("MyResults").build());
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


    }

    @Override
    protected void setFragments() {
        // Order matters: indexes 0, 1 and 2 match the tab positions and the casts in
        // getLeaderboards and the tab listener.
        fragments.add(new ThisWeekLeaderFragment());
        fragments.add(new LastWeekLeaderboardFragment());
        fragments.add(new MyResultsLeaderboardFragment());
    }

    @Override
    protected void setTabLayout(View view) {
        // Both tabLayout and leaderboardTabLayout refer to the same view id.
        tabLayout = (TabLayout) view.findViewById(R.id.leaderboardTabLayout);
    }

    @Override
    protected void setFrameLayoutId() {
        frameLayoutId = R.id.leaderboardContainer;
    }

    public void setTextByTier(int tier) {
    }

    /**
     * Reads the stored city, so it needs getLeaderboards to have run at least once; getCityId
     * below has the same requirement.
     */
    public int getTier() {
        return city.getTier();
    }

    public int getCityId() {
        return city.getId();
    }

    /**
     * Selection from the location search: hides the keyboard, loads leaderboards for the chosen
     * city and logs a ChangedCity event.
     */
    @Override
    public void onListItemClicked(City city, double latitude, double longitude) {
        Methods.hideKeyboard(context, view);
        getLeaderboards(city);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Leaderboard").setAction("ChangedCity").build());

    }
}
