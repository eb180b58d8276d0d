/*
 * Shows the restaurant half of search: a suggestion list first, then restaurant results for a
 * chosen suggestion. addSearchSuggestions builds the suggestion rows into items and puts a
 * SearchAdapter on placesRecycler. A suggestion click calls loadData, which sends a
 * search_restaurants GET and posts the results onto the UI handler. When there are results,
 * placesRecycler switches to resturantsAdapter over the shared restaurants list, and
 * resetToDefault switches it back to the suggestions. setContainerFragment must run before the
 * view is created, because findViews already reads the city name and tier from the container.
 */
package com.elmenia.main.search;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.camera.ResturantsAdapter;
import com.elmenia.main.map.MapFiltersAdapter;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.db.DataSource;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Restaurant;
import com.elmenia.util.models.SearchListItem;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns two adapters that take turns on the same RecyclerView. searchAdapter shows the suggestions
 * and resturantsAdapter shows the restaurants list, which is changed in place.
 */
public class SearchPlacesFragment extends BaseFragment {
    private RecyclerView placesRecycler;
    private ResturantsAdapter resturantsAdapter;
    private MapFiltersAdapter adapter;
    private int cityId;
    private int wndCityId;
    private Handler handler;
    private View topLoading, bottomLoading, largeProgressBar;
    private LinearLayout noResultContainer;
    private SearchFragment containerFragment;
    /**
     * Last list parsed from a response; on a parse failure it is reset to an empty list.
     */
    private ArrayList<Restaurant> temp;
    private SearchAdapter searchAdapter;
    private ArrayList<SearchListItem> items;
    private ArrayList<Restaurant> restaurants;
    /**
     * Holds the comma-joined form of the last search text, which is also the text sent to
     * analytics.
     */
    private String searchedText;
    private int offset;


    @Override
    protected void loadData() {

    }

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_places, container, false);
        // Starting city from the signed-in member; onOtherTime later replaces it with the
        // container's city id.
        if (Member.getMemberCity() != null) {
            cityId = Member.getMemberCity().getId();
        }
        // findViews ends by calling addSearchSuggestions, so context and containerFragment must
        // already be usable at this point.
        findViews(view);
        restaurants = new ArrayList<>();
        temp = new ArrayList<>();
        // Built once over the restaurants list, so later clear/addAll calls on that list show up
        // after notifyDataSetChanged without a new adapter.
        resturantsAdapter = new ResturantsAdapter(context, restaurants, null, false, true, this, false, false, false);
        // The layout manager is set after findViews has already given the recycler its suggestion
        // adapter; nothing lays out before this method returns.
        placesRecycler.setLayoutManager(new LinearLayoutManager(context));
        return view;

    }

    /**
     * Looks up the views, creates the handler that displayLoadingIndicator uses, then builds the
     * suggestion list.
     */
    private void findViews(View view) {

        placesRecycler = (RecyclerView) view.findViewById(R.id.placesRecycler);
        noResultContainer = (LinearLayout) view.findViewById(R.id.noResultContainer);
        handler = new Handler();
        topLoading = view.findViewById(R.id.top_loading);
        bottomLoading = view.findViewById(R.id.bottom_loading);
        largeProgressBar = view.findViewById(R.id.large_progress_bar);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) largeProgressBar.getLayoutParams();
        largeProgressBar.setLayoutParams(params);
        // Needs placesRecycler and context, which is why it runs last here.
        addSearchSuggestions();

    }

    /**
     * Searches restaurants for the given text, 25 at a time starting at offset, and only among
     * places with at least one post. If clear is false, the new results are added after the ones
     * already shown.
     */
    public void loadData(String searched_text, final boolean clear) {
        largeProgressBar.setVisibility(View.VISIBLE);
        searchedText = searched_text;
        // the server expects search words separated by commas
        searchedText = searchedText.replace(" ", ",");
        // Reads the city at request time from the container, not from the cityId field; this local
        // shadows the field.
        int cityId = this.containerFragment.getCityId();
        WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(context, "search_restaurants", HttpMethod.GET)
                .addParams("search", searchedText)
                .addParams("offset", offset)
                .addParams("limit", 25)
                .addParams("min_posts", 1)
                .addParams("context", 0);
        // A city id of 0 means no city filter, so the city_id parameter is left out and the search
        // covers every city.
        if (cityId != 0) {
            builder.addParams("city_id", cityId);
        }
        builder.sendCookie();
        builder.build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(final JSONObject data, final Handler handler) {
                        Log.d("TAG", "places loadData onSuccess data: " + data);
                        SearchFragment.mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Restaurants")
                                .setAction("SearchText " + searchedText)
                                .build());
                        // A missing or malformed "restaurants" array is logged and treated as no
                        // results.
                        try {
                            JSONArray array = data.getJSONArray("restaurants");
                            // The anonymous TypeToken keeps the generic type
                            // ArrayList<Restaurant>, so Gson builds Restaurant objects rather than
                            // untyped maps.
                            Type type = new TypeToken<ArrayList<Restaurant>>() {
                            }.getType();
                            temp = (new Gson()).fromJson(array.toString(), type);

                        } catch (JSONException e) {
                            Log.d("TAG", "places loadData catch error: " + e);
                            temp = new ArrayList<>();

                        }

                        // Captures this response's list so the posted runnable adds exactly these
                        // results even if temp is later replaced.
                        final ArrayList<Restaurant> found = temp;
                        // List and view changes are posted to the handler that comes with the
                        // response, not applied on the callback thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Suggestion clicks pass clear = true, so their results replace
                                // what is already listed.
                                if (clear) {
                                    restaurants.clear();
                                }
                                restaurants.addAll(found);
                                // Checked after the add, so with clear false the earlier results
                                // keep the list visible even when this page is empty.
                                if (restaurants.size() == 0) {
                                    placesRecycler.setVisibility(View.GONE);
                                    noResultContainer.setVisibility(View.VISIBLE);
                                } else {
                                    // Swaps the suggestion adapter out each time results arrive;
                                    // resetToDefault swaps it back.
                                    placesRecycler.setAdapter(resturantsAdapter);
                                    noResultContainer.setVisibility(View.GONE);
                                    placesRecycler.setVisibility(View.VISIBLE);
                                    resturantsAdapter.notifyDataSetChanged();

                                }
                                largeProgressBar.setVisibility(View.GONE);
                            }
                        });


                    }

                    @Override
                    public void onFailure(JSONObject error) {
                        // On failure the list and the adapters are left as they were; only the
                        // progress bar is hidden.
                        Log.d("TAG", "places loadData onFailure error: " + error);
                        largeProgressBar.setVisibility(View.GONE);
                    }
                });
    }

    public void setContainerFragment(SearchFragment containerFragment) {
        this.containerFragment = containerFragment;
    }

    /**
     * Adds one suggestion row per name to items, so items must already exist. The icon is picked
     * by name. "The Infatuation" is matched by contains, so any name that includes it gets the
     * same icon. Clicking a row searches for that name and replaces the results.
     */
    private void loadSuggestedDishes(String[] places) {
        displayLoadingIndicator(largeProgressBar);
        int ICON;
        for (int i = 0; i < places.length; i++) {
            // Final copy so each row's click listener searches for its own name.
            final String placeName = places[i];
            if (placeName.equals("Michelin Star")) {
                ICON = R.drawable.michelin_star_icon;
            } else if (placeName.contains("The Infatuation")) {
                ICON = R.drawable.infatuation_icon;
            } else if (placeName.equals("Eater 38")) {
                ICON = R.drawable.eater_icon;
            } else if (placeName.equals("Popular")) {
                ICON = R.drawable.search_popular_thumb;
            } else {
                // Any name not matched above gets the generic star icon.
                ICON = R.drawable.star_search;
            }
            // Flags after the icon select the row style; suggestion rows are neither header nor
            // delete rows, unlike the ones addSearchSuggestions adds.
            items.add(new SearchListItem(placeName, ICON, false, false, "", true, true, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadData(placeName, true);
                    SearchFragment.mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Search-Restaurant-Links")
                            .setAction(placeName)
                            .build());
                }
            }));
        }
    }


    @Override
    public void onOtherTime(View view) {
        // Refreshes the city each time the fragment is shown again, so the suggestions follow a
        // city changed in the container.
        this.cityId = this.containerFragment.getCityId();

        addSearchSuggestions();
    }

    /**
     * Rebuilds items from scratch, so repeated calls never duplicate rows; it ends by attaching a
     * new SearchAdapter.
     */
    public void addSearchSuggestions() {
        items = new ArrayList<>();
        // Tier 1 cities get their own suggestion arrays. A tier 1 city whose name matches no case
        // gets no suggestion rows, only the header and delete rows below.
        if (containerFragment.getTier() == 1) {
            switch (containerFragment.getCityName()) {
                case "New York":
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_places_newyork));
                    break;
                case "Paris":
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_places_paris));
                    break;
                case "Miami":
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_places_miami));
                    break;
                case "London":
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_places_london));
                    break;
                case "Los Angeles":
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_places_log_angeles));
                    break;
                case "Boston":
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_places_boston));
                    break;
                case "Chicago":
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_places_chicago));
                    break;
                case "Barranquilla":
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_places_baranquilla));
                    break;
                case "Santo Domingo":
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_places_santa_domingo));
                    break;
                case "Bogata":
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_places_bogota));
                    break;
                case "Tel Aviv-Yafo":
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_places_tel_aviv));
                    break;
            }

        } else {
            // Every city outside tier 1 gets one "Popular" row whose click runs getPopularPlaces.
            items.add(new SearchListItem("Popular", R.drawable.search_popular_thumb, true, false, "", true, true, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getPopularPlaces();
                    SearchFragment.mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Search-restaurant-Links")
                            .setAction("Popular")
                            .build());
                }
            }));
        }
        // Header row; its click listener does nothing.
        items.add(new SearchListItem("RECENT SEARCHES", 0, true, false, "", true, false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        }));

        items.add(new SearchListItem("Delete search history", 0, false, true, "", true, false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the stored place history and then has the current adapter reload and
                // redraw its rows.
                DataSource.getInstance(context).deletePlacesHistory();
                searchAdapter.loadItemsFromDataSource();
                searchAdapter.notifyDataSetChanged();
                SearchFragment.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Explore-SearchRestaurants")
                        .setAction("ClearedRecentSearches")
                        .build());
            }
        }));

        // Kept in a field so the delete row and resetToDefault can refer back to it.
        searchAdapter = new SearchAdapter(context, items, this, 1);
        placesRecycler.setAdapter(searchAdapter);

    }


    /**
     * Only shows the large progress bar, which hides itself after two seconds.
     */
    private void getPopularPlaces() {
        displayLoadingIndicator(largeProgressBar);

    }

    /**
     * Shows the given view and hides it 2000 ms later on the fragment's handler. The parameter
     * shadows the bottomLoading field, and every caller passes largeProgressBar.
     */
    private void displayLoadingIndicator(final View bottomLoading) {
        bottomLoading.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomLoading.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * Returns from results to the suggestion list and hides the no-result message.
     */
    public void resetToDefault() {
        if (placesRecycler == null)
            placesRecycler = (RecyclerView) view.findViewById(R.id.placesRecycler);
        placesRecycler.setAdapter(searchAdapter);
        placesRecycler.setVisibility(View.VISIBLE);
        noResultContainer.setVisibility(View.GONE);
    }
}
