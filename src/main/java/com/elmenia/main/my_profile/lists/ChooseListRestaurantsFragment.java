/*
 * Lets the user search restaurants and gather a selection to add to one list, identified by the
 * list_id argument. Each nonempty edit of the search box starts a search_restaurants request. Only
 * the newest reply fills the search results. confirmRestaurants copies the results marked selected
 * into the selection list, and removeRestaurant takes one out again. The confirm button posts the
 * selection to add_list_restaurants and, on success, swaps this screen for the list's
 * ResturantsListFragment. A city from the member profile, or one picked through the location
 * screen, narrows each search. Three containers (search results, selection, empty notice) are
 * switched so that exactly one shows.
 */
package com.elmenia.main.my_profile.lists;

import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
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
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Restaurant;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseListRestaurantsFragment extends BaseFragment implements LocationSearchableFragment {

    private ImageView ivLocation, ivBack, ivClear, ivSearch;
    private EditText etSearch;
    private LinearLayout noResturantsFoundContainer, selectedRestaurantsContainer, searchContainer;
    private FloatingActionButton ivConfirm;
    private RecyclerView selectedRestaurantsRecycler, searchRestaurantsRecycler;
    private ArrayList<Restaurant> selectedResturants, searchResturants;
    private ResturantsAdapter selectedResturantsAdapter, searchResturantsAdapter;
    private TextView tvNoResturantsFound;
    private String textForSearch;
    /**
     * The city used to filter searches, with lat and lon as the point sent with it. They are null
     * and 0.0 when the member has no city, and then no location parameters are sent.
     */
    private City city;
    private double lat, lon;
    /**
     * Offset of the first result to request. A new search text resets it to 0.
     */
    private int searchOffset;
    private int list_id;
    /**
     * Incremented by each loadSearch. A reply is applied only if its captured id still equals this
     * counter, so an older search finishing late cannot overwrite newer results.
     */
    private volatile int searchRequestId;

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_list_restaurants, container, false);
        findViews(view);
        setListeners();

        list_id = getArguments().getInt("list_id");
        city = Member.getMemberCity();
        if (city != null) {
            lon = city.getLng();
            lat = city.getLat();
        }

        searchResturants = new ArrayList<>();
        selectedResturants = new ArrayList<>();

        // Both recyclers use ResturantsAdapter with this fragment as the owner. The adapters hold
        // the two ArrayLists created just above, so later changes to those lists appear after a
        // notify call.
        selectedResturantsAdapter = new ResturantsAdapter(context, selectedResturants, null, false, false, ChooseListRestaurantsFragment.this, false, true, false);
        selectedRestaurantsRecycler.setLayoutManager(new LinearLayoutManager(context));
        selectedRestaurantsRecycler.setAdapter(selectedResturantsAdapter);

        searchResturantsAdapter = new ResturantsAdapter(context, searchResturants, null, false, false, ChooseListRestaurantsFragment.this, false, true, false);
        searchRestaurantsRecycler.setLayoutManager(new LinearLayoutManager(context));
        searchRestaurantsRecycler.setAdapter(searchResturantsAdapter);

        return view;
    }

    private void findViews(View view) {
        ivBack = (ImageView) view.findViewById(R.id.ivBack);
        ivClear = (ImageView) view.findViewById(R.id.ivClear);
        ivLocation = (ImageView) view.findViewById(R.id.ivLocation);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        tvNoResturantsFound = (TextView) view.findViewById(R.id.tvNoResturantsFound);

        noResturantsFoundContainer = (LinearLayout) view.findViewById(R.id.noResturantsFoundContainer);
        selectedRestaurantsContainer = (LinearLayout) view.findViewById(R.id.selectedRestaurantsContainer);
        searchContainer = (LinearLayout) view.findViewById(R.id.searchContainer);
        searchRestaurantsRecycler = (RecyclerView) view.findViewById(R.id.searchRestaurantsRecycler);
        selectedRestaurantsRecycler = (RecyclerView) view.findViewById(R.id.selectedRestaurantsRecycler);
        ivConfirm = (FloatingActionButton) view.findViewById(R.id.ivConfirm);
        ivSearch = (ImageView) view.findViewById(R.id.ivSearch);
    }

    private void setListeners() {
        ivConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addResturantsToList();
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.clearFocus();
                closeFragment();
            }
        });

        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping search swaps the search icon for the clear icon and focuses the box.
                // Clearing does the reverse and empties the text, which fires onTextChanged with
                // length 0.
                ivSearch.setVisibility(View.INVISIBLE);
                ivClear.setVisibility(View.VISIBLE);
                etSearch.requestFocus();
            }
        });

        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivSearch.setVisibility(View.VISIBLE);
                ivClear.setVisibility(View.INVISIBLE);
                etSearch.setText("");
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every nonempty change starts a fresh search from offset 0 that replaces the
                // shown results. Typing "piz" therefore sends three requests, and only the reply
                // for "piz" is kept.
                if (s.length() > 0) {
                    noResturantsFoundContainer.setVisibility(View.GONE);
                    selectedRestaurantsContainer.setVisibility(View.GONE);
                    searchContainer.setVisibility(View.VISIBLE);
                    textForSearch = s.toString();
                    searchOffset = 0;
                    loadSearch(s.toString(), true);
                } else {
                    // With no text, the selection is shown if it has any restaurant. Otherwise the
                    // empty notice is shown.
                    if (selectedResturants.size() > 0) {
                        searchContainer.setVisibility(View.GONE);
                        noResturantsFoundContainer.setVisibility(View.GONE);
                        selectedRestaurantsContainer.setVisibility(View.VISIBLE);
                    } else {
                        selectedRestaurantsContainer.setVisibility(View.GONE);
                        searchContainer.setVisibility(View.GONE);
                        noResturantsFoundContainer.setVisibility(View.VISIBLE);
                    }
                }
            }


            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ivLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location screen is opened with this fragment as its
                // LocationSearchableFragment, so a picked city comes back through
                // onListItemClicked.
                changeFragment(SearchLocationFragment.getInstance(ChooseListRestaurantsFragment.this), true, false, false);
            }
        });

    }

    private void addResturantsToList() {
        // The selected ids are joined with commas, with no trailing comma. For example, ids 4, 9
        // and 12 give "4,9,12". An empty selection sends an empty string.
        String restaurant_ids = "";
        for (int i = 0; i < selectedResturants.size(); i++) {
            restaurant_ids += selectedResturants.get(i).getId();
            if (i < selectedResturants.size() - 1) {
                restaurant_ids += ",";
            }
        }
        // The user id is captured here so the success callback can pass it as list_creator_id.
        final int user_id = Member.getCurrentMember().getId();

        new WNDhttpRequest.Builder(context, "add_list_restaurants", HttpMethod.POST)
                .addParams("list_id", list_id)
                .addParams("restaurant_ids", restaurant_ids)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler handler) {
                        // The next screen's arguments are built in the callback: this list's id
                        // and name, the current member as creator, and list_status 0.
                        final ResturantsListFragment resturantsListFragment = new ResturantsListFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("list_id", list_id);
                        bundle.putInt("list_creator_id", user_id);
                        bundle.putInt("list_status", 0);
                        bundle.putString("list_name", getArguments().getString("list_name"));
                        resturantsListFragment.setArguments(bundle);
                        // UI work is posted through the handler given with the response. The
                        // keyboard is hidden, then this screen is closed before the list screen is
                        // opened.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                closeFragment();
                                changeFragment(resturantsListFragment, true, false, false);
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        // On failure the reply is only logged, and the screen stays as it was.
                        Log.d("TAG", "addRestaurantsToList onFailure error: " + response);
                    }
                });
    }

    @Override
    protected void loadData() {

    }

    /**
     * Sends the search with the current offset and, when a city is set, its id and coordinates.
     * With clear true the reply replaces the results, and with false it is appended.
     */
    private void loadSearch(String textForSearch, final boolean clear) {
        // Pre-increment gives each request a new id and makes it the current one before the
        // request is built.
        final int requestId = ++searchRequestId;
        WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(context, "search_restaurants", HttpMethod.GET)
                .addParams("search", textForSearch)
                .addParams("context", 1)
                .addParams("offset", searchOffset);

        if (city != null) {
            builder.addParams("city_id", city.getId()).addParams("lat", lat).addParams("lng", lon);
        }

        builder.sendCookie().build(new OnServerResponseListener() {
            @Override
            public void onSuccess(JSONObject response, Handler handler) {
                try {
                    JSONArray jResturants = response.getJSONArray("restaurants");
                    Type listType = new TypeToken<ArrayList<Restaurant>>() {
                    }.getType();
                    // The reply's restaurants array is parsed into Restaurant objects before
                    // posting. A reply without that array ends in the JSONException catch and
                    // changes nothing on screen.
                    final ArrayList<Restaurant> page = new Gson().fromJson(jResturants.toString(), listType);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the newest search's reply is shown.
                            if (requestId != searchRequestId) {
                                return;
                            }
                            if (clear) {
                                searchResturants.clear();
                            }
                            searchResturants.addAll(page);
                            // After merging, an empty result list hides the recycler and shows the
                            // not-found text. Otherwise the recycler is shown and refreshed.
                            if (searchResturants.size() == 0) {
                                searchRestaurantsRecycler.setVisibility(View.GONE);
                                tvNoResturantsFound.setVisibility(View.VISIBLE);
                            } else {
                                tvNoResturantsFound.setVisibility(View.GONE);
                                searchRestaurantsRecycler.setVisibility(View.VISIBLE);
                                searchResturantsAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject response) {

            }
        });
    }

    /**
     * Clearing the text first makes onTextChanged switch the view. The selection container is then
     * shown explicitly, even if the selection is still empty.
     */
    public void confirmRestaurants() {
        etSearch.setText("");
        for (int i = 0; i < searchResturants.size(); i++) {
            // contains uses Restaurant.equals, so a result already in the selection is not added
            // twice.
            if (searchResturants.get(i).isSelected() && !selectedResturants.contains(searchResturants.get(i))) {
                selectedResturants.add(searchResturants.get(i));
            }
        }
        searchContainer.setVisibility(View.GONE);
        noResturantsFoundContainer.setVisibility(View.GONE);
        selectedRestaurantsContainer.setVisibility(View.VISIBLE);

        selectedResturantsAdapter.notifyDataSetChanged();
    }

    /**
     * Takes the restaurant out of the selection, whichever list its row was tapped in;
     * notifyItemRemoved updates only its row.
     */
    public void removeRestaurant(Restaurant restaurant) {
        // indexOf also uses equals. The restaurant must be in the selection, since an index of -1
        // would make remove throw.
        int position = selectedResturants.indexOf(restaurant);
        selectedResturants.remove(position);
        selectedResturantsAdapter.notifyItemRemoved(position);
    }

    @Override
    public void onListItemClicked(City city1, double lat1, double lon1) {
        setCity(city1, lat1, lon1);
        loadSearch(etSearch.getText().toString(), true);
    }

    private void setCity(City city, double lat, double lon) {
        this.city = city;
        this.lat = lat;
        this.lon = lon;
    }
}
