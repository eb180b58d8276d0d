/*
 * Lists restaurants that take reservations and match a search term, optionally limited to one
 * city. loadData starts an unfiltered search, and the keyboard's search action reruns it with the
 * trimmed text. onListItemClicked, the LocationSearchableFragment callback, stores a city id and
 * searches again. Every search goes through searchPlaces. Its network callback parses the reply
 * into temp, then posts a runnable that copies temp into restaurants, the list the adapter was
 * built on, and switches between the list and the no-results view.
 */
package com.elmenia.main.reservations;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.camera.ResturantsAdapter;
import com.elmenia.main.search.location.SearchLocationFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.location.LocationSearchableFragment;
import com.elmenia.util.models.City;
import com.elmenia.util.models.Restaurant;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationsSearchPlacesFragment extends BaseFragment implements
        LocationSearchableFragment {

    private ImageView btnBack;
    private ImageView btnClear;
    private TextView tvChangeYourLocation;
    private EditText etSearch;
    private RecyclerView resturantsRecycler;
    private LinearLayout noResultContainer;
    private ResturantsAdapter resturantsAdapter;
    private ProgressBar largeProgressBar;

    private ArrayList<Restaurant> restaurants;
    /**
     * Carries the latest parsed reply from the network callback, which assigns it, to the posted
     * runnable, which copies it into restaurants.
     */
    private ArrayList<Restaurant> temp;

    /**
     * Sent as the offset parameter of every search, starting at 0.
     */
    private int offset = 0;
    /**
     * 0 means no city is chosen, and then searchPlaces sends no city_id parameter.
     */
    private int cityId;

    /**
     * An empty term asks for every reservable restaurant. searchPlaces first calls
     * showProgressBar, which uses largeProgressBar, so this needs onFirstTime to have bound the
     * views.
     */
    @Override
    protected void loadData() {
        searchPlaces("");
    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reservations_search_places, container, false);
        findViews(v);
        setListeners();

        restaurants = new ArrayList<>();
        temp = new ArrayList<>();

        resturantsAdapter = new ResturantsAdapter(context, restaurants, null, false, false, this, false, false, false);
        resturantsRecycler.setLayoutManager(new LinearLayoutManager(context));
        resturantsRecycler.setAdapter(resturantsAdapter);

        return v;
    }

    private void findViews(View v){
        btnBack = (ImageView) v.findViewById(R.id.btn_back);
        tvChangeYourLocation = (TextView) v.findViewById(R.id.tvChangeYourLocation);
        etSearch = (EditText) v.findViewById(R.id.etSearch);
        btnClear = (ImageView) v.findViewById(R.id.btn_clear);
        resturantsRecycler = (RecyclerView) v.findViewById(R.id.resturantsRecycler);
        noResultContainer = (LinearLayout) v.findViewById(R.id.noResultContainer);
        largeProgressBar = (ProgressBar) v.findViewById(R.id.large_progress_bar);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
     */
    private void showProgressBar(boolean show) {
        largeProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setListeners() {

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only empties the field; the shown results stay until the next search action.
                etSearch.setText("");
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView searchView, int i, KeyEvent keyEvent) {
                // Trimmed before use, so "  pizza " is sent as "pizza".
                String query = etSearch.getText().toString().trim();
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    searchPlaces(query);
                }
                // Runs for every editor action, not just search. toggleSoftInput flips the
                // keyboard's visibility rather than only hiding it. Returning true marks the
                // action as handled.
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                return true;
            }
        });

        tvChangeYourLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands this fragment, as a LocationSearchableFragment, to the location screen.
                changeFragment(SearchLocationFragment.getInstance(ReservationsSearchPlacesFragment.this), true, true, false);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

    }

    /**
     * Sends a GET to list_restaurants with the term, min_posts 1, the current offset and
     * reservation_enabled 1, and adds city_id only when one is set. For example, cityId 7 with
     * search "" sends city_id=7 and an empty search. The spinner is shown before the request and
     * hidden in both callbacks.
     */
    private void searchPlaces(final String search) {
        showProgressBar(true);
        WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(context, "list_restaurants", HttpMethod.GET)
                .addParams("search", search)
                .addParams("min_posts", 1)
                .addParams("offset", offset);
        if (cityId != 0)
            builder.addParams("city_id", cityId);
        builder.addParams("reservation_enabled", 1)
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject, final Handler handler) {
                        Log.d("TAG", "searchPlaces onSuccess");
                        try {
                            // A reply without a "restaurants" array throws here and ends in the
                            // catch.
                            JSONArray jsonArray = jsonObject.getJSONArray("restaurants");
                            Type type = new TypeToken<ArrayList<Restaurant>>() {
                            }.getType();
                            // On a JSONException temp is emptied, so the no-results view is
                            // shown for this query.
                            temp = new Gson().fromJson(jsonArray.toString(), type);
                        } catch (JSONException e) {
                            Log.d("TAG", "searchPlaces catch error: " + e);
                            temp = new ArrayList<>();
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared and refilled in place, on the main thread, so the field
                                // stays the same instance that was handed to the adapter in
                                // onFirstTime.
                                restaurants.clear();
                                restaurants.addAll(temp);
                                // An empty result swaps the recycler for the no-results view.
                                if (restaurants.size() == 0) {
                                    Log.d("TAG", "searchPlaces onSuccess size = 0");
                                    resturantsRecycler.setVisibility(View.GONE);
                                    noResultContainer.setVisibility(View.VISIBLE);
                                } else {
                                    noResultContainer.setVisibility(View.GONE);
                                    resturantsRecycler.setVisibility(View.VISIBLE);
                                    resturantsAdapter.notifyDataSetChanged();
                                }
                                showProgressBar(false);
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject jsonObject) {
                        Log.d("TAG", "searchPlaces onFailure error: " + jsonObject);
                        // After a failure the previous list and view visibility stay as they were;
                        // only the spinner is hidden.
                        showProgressBar(false);
                    }
                });
    }

    /**
     * A null argument keeps the current city. A non-numeric string makes Integer.parseInt throw
     * NumberFormatException. "12" sets cityId to 12.
     */
    public void setCityId(String s) {
        if (s != null) {
            cityId = Integer.parseInt(s);
        }
    }

    @Override
    public void onListItemClicked(City city, double lat, double lng) {
        setCityId(city.getId() + "");
        searchPlaces("");
    }
}
