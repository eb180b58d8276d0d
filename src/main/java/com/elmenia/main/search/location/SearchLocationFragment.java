/*
 * Lets the user pick a city, either by typing or with their current location, and hands it to a
 * LocationSearchableFragment. Each non-empty edit of the search box sends a Google Places
 * Autocomplete request limited to cities. The predictions are parsed into PlacesCity rows and
 * posted to the UI thread. A result is dropped there if the box text has changed since it was
 * sent. Empty text hides the city list and shows the search container with history and current
 * location. getInstance must supply the searchableFragment, and the arguments must supply "type",
 * before the view is created, since both go into the adapters built in findViews.
 */
package com.elmenia.main.search.location;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elmenia.R;
import com.elmenia.main.leaderboard.LeaderboardFragment;
import com.elmenia.main.reservations.ReservationsFragment;
import com.elmenia.main.search.PlacesCitysAdapter;
import com.elmenia.main.search.SearchAdapter;
import com.elmenia.main.search.SearchFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.db.DataSource;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.HttpRequest;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.location.LocationSearchableFragment;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.PlacesCity;
import com.elmenia.util.models.SearchListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchLocationFragment extends BaseFragment {
    /**
     * Receiver of the chosen city; it is passed to both adapters and used directly for the
     * current-location pick.
     */
    private LocationSearchableFragment searchableFragment;
    private ImageView btn_clear, btn_back;
    private EditText etSearch;
    private RecyclerView citiesRecycler, searchRecycler;
    private LinearLayout search_container, currentLocationContainer;
    private PlacesCitysAdapter placesCitysAdapter;
    private SearchAdapter searchAdapter;
    private SearchFragment searchFragment;

    private ArrayList<SearchListItem> items;
    private ArrayList<PlacesCity> placesCities;
    private AnimationDrawable animationDrawable;
    private Handler handler;
    private int offset;
    private View topLoading, bottomLoading, largeProgressBar;
    /**
     * Mode read from the fragment arguments and passed to PlacesCitysAdapter; other classes read
     * it through getType.
     */
    private int type;
    private ReservationsFragment reservationsFragment;
    private LeaderboardFragment leaderboardFragment;

    @Override
    protected void loadData() {

    }

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_location, container, false);
        // Bundle.getInt gives 0 when the "type" key is absent; getArguments itself must not be
        // null here.
        type = getArguments().getInt("type");
        findViews(view);
        setListeners();
        return view;
    }

    private void findViews(View view) {
        btn_clear = (ImageView) view.findViewById(R.id.btn_clear);
        btn_back = (ImageView) view.findViewById(R.id.btn_back);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        citiesRecycler = (RecyclerView) view.findViewById(R.id.citiesRecycler);
        searchRecycler = (RecyclerView) view.findViewById(R.id.searchRecylcer);
        search_container = (LinearLayout) view.findViewById(R.id.search_container);
        currentLocationContainer = (LinearLayout) view.findViewById(R.id.currentLocationContainer);
        handler = new Handler();
        topLoading = view.findViewById(R.id.top_loading);
        bottomLoading = view.findViewById(R.id.bottom_loading);
        largeProgressBar = view.findViewById(R.id.large_progress_bar);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) largeProgressBar.getLayoutParams();
        largeProgressBar.setLayoutParams(params);
        items = new ArrayList<>();
        placesCities = new ArrayList<>();
        // The history list starts with only the delete row; the delete click reloads the adapter's
        // rows from the data source.
        items.add(new SearchListItem("Delete search history", 0, false, true, "", true, false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataSource.getInstance(context).deleteLocationHistory();
                searchAdapter.loadItemsFromDataSource();
                searchAdapter.notifyDataSetChanged();
            }
        }));

        // Takes searchableFragment at construction, so setSearchableFragment must have run before
        // the view is created.
        searchAdapter = new SearchAdapter(context, items, this, 5, searchableFragment);
        searchRecycler.setLayoutManager(new LinearLayoutManager(context));
        searchRecycler.setAdapter(searchAdapter);

        placesCitysAdapter = new PlacesCitysAdapter(context, placesCities, searchableFragment, type, this);
        citiesRecycler.setLayoutManager(new LinearLayoutManager(context));
        citiesRecycler.setAdapter(placesCitysAdapter);

    }

    private void setListeners() {
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!charSequence.toString().isEmpty()) {
                    search_container.setVisibility(View.GONE);
                    citiesRecycler.setVisibility(View.VISIBLE);
                    // Kept so the response can be matched against the box text when it arrives.
                    final String query = charSequence.toString();
                    HttpRequest
                            .Builder httpRequest = new HttpRequest.Builder(
                            "https://maps.googleapis.com/maps/api/place/autocomplete/json", HttpMethod.GET)
                            .addParams("input", charSequence.toString()).addParams("key", SearchLocationFragment.this.getString(R.string.google_places_api_key)).addParams("types", "(cities)");

                    httpRequest.build(new OnServerResponseListener() {
                        @Override
                        public void onSuccess(final JSONObject data, final Handler handler) {
                            Log.d("TAG", "citiesLst onSuccess data: " + data);
                            try {
                                JSONArray responseData = data.getJSONArray("predictions");
                                final ArrayList<PlacesCity> results = new ArrayList<>();
                                for (int i = 0; i < responseData.length(); i++) {
                                    JSONObject prediction = responseData.getJSONObject(i);
                                    String name = prediction.getString("description");
                                    String  place_id = prediction.getString("place_id");
                                    // Stays empty when the description has no comma, so the whole
                                    // text becomes the name.
                                    String full_name="";
                                    // split "City, rest of the description" into the city name and the remainder
                                    if (name.contains(",")) {
                                        // Limit 2 splits at the first comma only: "Springfield,
                                        // IL, USA" gives name "Springfield" and full_name " IL,
                                        // USA" with its leading space kept.
                                        full_name = name.split(",", 2)[1];
                                        name =  name.split(",", 2)[0];
                                    }
                                    PlacesCity city = new PlacesCity(place_id,name, full_name);


                                    results.add(city);
                                }
                                // Parsing runs on the callback thread; only list and view changes
                                // are posted to the handler.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Drops a stale response: if "Par" is answered after the
                                        // box already reads "Pari", nothing changes.
                                        if (!query.equals(etSearch.getText().toString())) {
                                            return;
                                        }
                                        // Replaces the list in place, because placesCitysAdapter
                                        // holds this same list object.
                                        placesCities.clear();
                                        placesCities.addAll(results);
                                        citiesRecycler.setVisibility(View.VISIBLE);
                                        search_container.setVisibility(View.GONE);
                                        placesCitysAdapter.notifyDataSetChanged();
                                    }
                                });


                            } catch (JSONException e) {
                                // A parse failure leaves the previous city rows in place.
                                Log.d("TAG", "citiesLst onSuccess exc: " + e);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(JSONObject error) {
                            Log.d("TAG", "citiesLst onFailure error: " + error);
                        }
                    });

                } else {
                    // The city rows are kept, only hidden, so they reappear unchanged when text
                    // returns.
                    citiesRecycler.setVisibility(View.GONE);
                    search_container.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires onTextChanged, which switches the view back to the
                // search container.
                etSearch.setText("");
            }
        });
        currentLocationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the member's stored city and location coordinates, then closes this picker.
                if( Member.getMemberCity() != null) {
                    searchableFragment.onListItemClicked(Member.getMemberCity(), Member.getMemberLocation().getLatitude(), Member.getMemberLocation().getLongitude());
                    closeFragment();
                }else {
                    Toast.makeText(context,"No location found",Toast.LENGTH_SHORT).show();
                }

            }
        });
    }


    /**
     * Switches to the city list and shows the large progress bar for two seconds; searchText is
     * not read.
     */
    public void searchFromLastSearches(String searchText) {
        search_container.setVisibility(View.GONE);
        citiesRecycler.setVisibility(View.VISIBLE);
        displayLoadingIndicator(largeProgressBar);
    }

    public int getType() {
        return type;
    }

    /**
     * Holders for fragments that other classes set and read back; this class does not use them.
     */
    public void setReservationsFragment(ReservationsFragment reservationsFragment) {
        this.reservationsFragment = reservationsFragment;
    }

    public void setLeaderboardFragment(LeaderboardFragment leaderboardFragment) {
        this.leaderboardFragment = leaderboardFragment;
    }

    public ReservationsFragment getReservationsFragment() {
        return reservationsFragment;
    }

    public LeaderboardFragment getLeaderboardFragment() {
        return leaderboardFragment;
    }

    public void setSearchFragment(SearchFragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    public SearchFragment getSearchFragment() {
        return searchFragment;
    }

    /**
     * Same two-second show-then-hide helper as in the places search; callers pass
     * largeProgressBar.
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
     * The only shown place where searchableFragment is set; the caller still has to supply the
     * "type" argument.
     */
    public static BaseFragment getInstance(LocationSearchableFragment searchableFragment) {
        SearchLocationFragment fragment = new SearchLocationFragment();
        fragment.setSearchableFragment(searchableFragment);
        return fragment;
    }

    public void setSearchableFragment(LocationSearchableFragment searchableFragment) {
        this.searchableFragment = searchableFragment;
    }
}
