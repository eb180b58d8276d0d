/*
 * Hosts a four-tab search screen where one search field and one location label drive four child
 * fragments. setFragments adds the children in tab order (places, dishes, lists, people), so a
 * tab's position is also its index in the inherited fragments list. Submitting the field with the
 * search action sends the query to the selected tab's child, and blanking the field resets that
 * child. A city picked in SearchLocationFragment comes back through onListItemClicked into
 * setCity, which stores it and passes it to the visible child. Analytics events go through a
 * static tracker that onResume sets and that the listeners and SearchListsFragment read.
 */
package com.elmenia.main.search;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elmenia.R;
import com.elmenia.main.search.location.SearchLocationFragment;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.base.BaseContainerFragment;
import com.elmenia.util.location.LocationSearchableFragment;
import com.elmenia.util.models.City;
import com.elmenia.util.models.Member;

public class SearchFragment extends BaseContainerFragment implements LocationSearchableFragment {
    /**
     * Static so child fragments such as SearchListsFragment can send events through it. It is null
     * until onResume here has run once.
     */
    public static Tracker mTracker;
    private ImageView btn_back;
    private TextView tvLocation;
    private FrameLayout searchFrameLayout;
    private String userHomeCity;
    private TabLayout search_tabLayout;
    private ImageView btn_clear;
    private EditText etSearch;
    /**
     * Zero when the member has no city; otherwise the member's city id, or the id of the last city
     * passed to setCity.
     */
    private int cityId;
    private String cityName;
    private int tier;
    /**
     * Filled by getTextForSearch and written back into the field by onOtherTime; it is null until
     * getTextForSearch is first called.
     */
    private String lastSearchText;

    private AnalyticsApplication analytics;

    @Override
    public void onResume() {
        super.onResume();
        // Reads the tracker again on each resume from the application object, which must be an
        // AnalyticsApplication or the cast throws.
        analytics = (AnalyticsApplication) getActivity().getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("Browse-Search");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("")
                .setAction("Entered")
                .build());
    }

    @Override
    protected void loadData() {

    }

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        // findViews must run before setListeners and setTabsFont, because both dereference the
        // views it stores.
        findViews(view);
        setListeners();
        setTabsFont();

        // The label gets the same text whether or not the member has a city. Only cityId and tier
        // differ, and with no city tier is left unchanged.
        City city = Member.getMemberCity();

        if (city != null) {
            userHomeCity = "Current location";
            cityId = city.getId();
            tier = city.getTier();
        } else {
            userHomeCity = "Current location";
            cityId = 0;
        }

        tvLocation.setText(userHomeCity + "");

        // A true 'people' argument selects the fourth tab, index 3, after one second. That fires
        // onTabSelected, which sets the people hint and sends its event. getArguments must not be
        // null here.
        if (getArguments().getBoolean("people")) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    search_tabLayout.getTabAt(3).select();
                }
            }, 1000);
        }

        return view;
    }

    private void findViews(View view) {
        btn_back = (ImageView) view.findViewById(R.id.btn_back);
        tvLocation = (TextView) view.findViewById(R.id.tvLocation);
        btn_clear = (ImageView) view.findViewById(R.id.btn_clear);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        searchFrameLayout = (FrameLayout) view.findViewById(R.id.searchFrameLayout);
        search_tabLayout = (TabLayout) view.findViewById(R.id.search_tabLayout);

    }

    /**
     * Replaces each tab that exists when this runs with a centred TextView that keeps the tab's
     * title and uses the bold asset font.
     */
    private void setTabsFont() {
        for (int i = 0; i < search_tabLayout.getTabCount(); i++) {
            final TextView view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            Typeface font = Typeface.createFromAsset(context.getAssets(),
                    "fonts/apercu_bold.ttf");
            view.setTypeface(font);
            view.setText(search_tabLayout.getTabAt(i).getText());
            search_tabLayout.getTabAt(i).setCustomView(view);

        }
    }

    private void setListeners() {
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard, using the back button's window token, before closing.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                closeFragment();
            }
        });

        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
            }
        });

        // Each selection swaps the field's hint and sends one event named for the tab, with
        // position 0 for places and 3 for people, matching the setFragments order. Reselecting the
        // current tab goes to the empty onTabReselected, so it sends nothing.
        search_tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                switch (position) {
                    case 0:
                        etSearch.setHint("Search places");
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Explore-SearchRestaurants")
                                .setAction("Entered")
                                .build());
                        break;
                    case 1:
                        etSearch.setHint("Search dishes");
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Explore-SearchDishes")
                                .setAction("Entered")
                                .build());
                        break;
                    case 2:
                        etSearch.setHint("Search lists");
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Explore-SearchLists")
                                .setAction("Entered")
                                .build());
                        break;
                    case 3:
                        etSearch.setHint("Search people");
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Explore-SearchUsers")
                                .setAction("Entered")
                                .build());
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

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                String text = etSearch.getText().toString().trim();
                // replace white spaces by + separators in search query to prepare the search text to the server
                String searchedText = text.replace(" ", "+");
                // Only the keyboard's search action with a non-blank query runs a search; any
                // other action returns false and the editor handles it. For the input '  thai
                // food ', the trim gives 'thai  food' and the replace gives 'thai++food', one plus
                // per space.
                if (!searchedText.isEmpty() && actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Each cast depends on setFragments having added the types in tab order. For
                    // the lists child, true as the second argument restarts at offset 0 and
                    // replaces the held results.
                    int position = search_tabLayout.getSelectedTabPosition();
                    switch (position) {
                        case 0:
                            ((SearchPlacesFragment) fragments.get(0)).loadData(searchedText, true);
                            break;
                        case 1:
                            ((SearchDishesFragment) fragments.get(1)).loadData(searchedText, true, false, 0);
                            break;
                        case 2:
                            ((SearchListsFragment) fragments.get(2)).loadData(searchedText, true);
                            break;
                        case 3:
                            ((SearchPeopleFragment) fragments.get(3)).loadData(searchedText, true);
                            break;
                    }
                    // Toggles the soft keyboard after dispatching, and returning true marks the
                    // action as handled.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    return true;
                }
                return false;
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("TAG", "onTextChanged: " + s.toString().trim());
                // Text that is blank after trimming resets the selected tab's child to its default
                // content. This covers the clear button, manual deletion and setSearchFieldText.
                // Non-blank edits do nothing here, because a search waits for the search action.
                if (s.toString().trim().isEmpty()) {
                    Log.d("TAG", "position: " + search_tabLayout.getSelectedTabPosition());
                    int position = search_tabLayout.getSelectedTabPosition();
                    switch (position) {
                        case 0:
                            Log.d("TAG", "onTextChanged 0");

                            ((SearchPlacesFragment) fragments.get(0)).resetToDefault();
                            break;
                        case 1:
                            Log.d("TAG", "onTextChanged 1");

                            ((SearchDishesFragment) fragments.get(1)).resetToDefault();
                            break;
                        case 2:
                            Log.d("TAG", "onTextChanged 2");

                            ((SearchListsFragment) fragments.get(2)).resetToDefault();
                            break;
                        case 3:
                            Log.d("TAG", "onTextChanged 3");

                            ((SearchPeopleFragment) fragments.get(3)).resetToDefault();
                            break;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tvLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the city picker with this fragment as its callback, so the chosen city
                // returns through onListItemClicked. The picker receives type 206 in its
                // arguments.
                SearchLocationFragment fragment = (SearchLocationFragment) SearchLocationFragment.getInstance(SearchFragment.this);
                Bundle bundle = new Bundle();
                bundle.putInt("type", 206);
                fragment.setArguments(bundle);
                changeFragment(fragment, true, true, false);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void setFragments() {
        SearchPlacesFragment searchPlacesFragment = new SearchPlacesFragment();
        searchPlacesFragment.setContainerFragment(this);
        fragments.add(searchPlacesFragment);

        SearchDishesFragment searchDishesFragment = new SearchDishesFragment();
        searchDishesFragment.setContainerFragment(this);
        fragments.add(searchDishesFragment);

        SearchListsFragment searchListsFragment = new SearchListsFragment();
        fragments.add(searchListsFragment);

        SearchPeopleFragment searchPeopleFragment = new SearchPeopleFragment();
        fragments.add(searchPeopleFragment);
    }

    @Override
    protected void setTabLayout(View view) {
        // Points the inherited tabLayout at the same view that findViews stores in
        // search_tabLayout.
        tabLayout = (TabLayout) view.findViewById(R.id.search_tabLayout);

    }


    @Override
    protected void setFrameLayoutId() {
        // Names the frame that holds the child fragments.
        frameLayoutId = R.id.searchFrameLayout;

    }

    /**
     * Stores the city and shows its name, then updates only the visible tab's child. Places gets
     * new suggestions, dishes gets suggestions and the id, and people gets the id. Position 2, the
     * lists tab, has no case. Children on other tabs are not updated here.
     */
    public void setCity(int cityId, String cityName, int tier) {
        this.cityId = cityId;
        this.cityName = cityName;
        this.tier = tier;
        tvLocation.setText(cityName + "");
        int position = search_tabLayout.getSelectedTabPosition();
        switch (position) {
            case 0:
                ((SearchPlacesFragment) fragments.get(0)).addSearchSuggestions();
                break;
            case 1:
                ((SearchDishesFragment) fragments.get(1)).addSearchSuggestions();
                ((SearchDishesFragment) fragments.get(1)).setCityId(this.cityId);
                break;
            case 3:
                ((SearchPeopleFragment) fragments.get(3)).setCityId(cityId);
                break;
        }
    }

    /**
     * Reads the label rather than the cityName field, so before any city is chosen it returns
     * 'Current location'.
     */
    public String getCityName() {
        return tvLocation.getText().toString().trim();
    }

    public int getCityId() {
        return cityId;
    }

    public int getTier() {
        return tier;
    }

    /**
     * Puts back the text last captured by getTextForSearch. Setting it fires the text watcher, so
     * a null or blank value resets the selected child.
     */
    @Override
    public void onOtherTime(View view) {

        search_tabLayout.getSelectedTabPosition();
        etSearch.setText(lastSearchText);
    }

    /**
     * Returns the trimmed field text and records it for onOtherTime.
     */
    public String getTextForSearch() {
        String searchable = etSearch.getText().toString().trim();
        lastSearchText = searchable;
        return searchable;
    }


    @Override
    public void onListItemClicked(City city, double latitude, double longitude) {

        // Latitude and longitude go unused; the city's id, name and tier go to setCity, and its
        // name becomes the event action.
        setCity(city.getId(), city.getName(), city.getTier());
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ChangedCity")
                .setAction(city.getName())
                .build());

    }

    /**
     * Setting the text fires the watcher, so blank text also resets the selected child.
     */
    public void setSearchFieldText(String text) {
        etSearch.setText(text);
    }

    public void setSearchPeopleSelected() {
    }
}
