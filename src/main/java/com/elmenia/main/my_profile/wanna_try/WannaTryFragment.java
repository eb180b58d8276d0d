/*
 * Shows the current member's wanted restaurants for one city, with a switchable list of wanted
 * cities and three filter chips: cuisine, sort and neighborhood. loadData first checks the
 * member's location status and shows a location-off screen instead of loading when the provider is
 * disabled. Otherwise it sets the header, builds the chips and fetches the wanted cities, whose
 * success callback then fetches restaurants for cityId. The filter fields cuisine_ids, sort and
 * hood are sent with every restaurant request. Results are appended to the shared restaurants
 * list, so every filter change clears that list before it fetches again.
 */
package com.elmenia.main.my_profile.wanna_try;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.main.camera.ResturantsAdapter;
import com.elmenia.main.globals.drawer.WannaTryCitiesAdapter;
import com.elmenia.main.globals.drawer.WannaTryNeighborhoodsFragment;
import com.elmenia.main.map.LocationSearchMapFilters;
import com.elmenia.main.map.MapFiltersAdapter;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.location.MemberLocationStatus;
import com.elmenia.util.models.City;
import com.elmenia.util.models.MapFilter;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Restaurant;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WannaTryFragment extends BaseFragment {

    private AppBarLayout appBarLayout;
    private RelativeLayout changeLocationContainer;
    private ImageView ivArrow, ivBack, btnCancelFilters;
    private RecyclerView resturantsRecycler, locationsRecycler;
    private RecyclerView recyclerFilters;
    private TextView tvLocation;
    private LinearLayout recyclersContainer, noResturantsFoundContainer, noCitiesFoundContainer;
    private Button changeLocationBtn, browseFeedBtn, settingsBtn;
    private LinearLayout locationServicesOffContainer;
    private ResturantsAdapter resturantsAdapter;
    private MapFiltersAdapter filtersAdapter;
    private WannaTryCitiesAdapter wannaTryCitiesAdapter;
    private ArrayList<City> cities;
    private ArrayList<Restaurant> restaurants;
    private ArrayList<MapFilter> filters;
    private Handler handler;
    /**
     * City whose restaurants are requested. It is set in onFirstTime or through setCityId, and it
     * stays 0 when the member has no known location.
     */
    private int cityId;
    private int userId;
    private String cityName;
    /**
     * Cuisine filter sent as-is to the server, and an empty string means no cuisine filter. It is
     * replaced through setCuisine_ids and reset to empty by the cancel button.
     */
    private String cuisine_ids = "";
    /**
     * Server sort key, and its default matches option 0 of the sort dialog. The only values
     * assigned are num_wants, recency, name and distance.
     */
    private String sort = "num_wants";
    /**
     * Neighborhood filter sent as neighborhood_ids, and an empty string means no neighborhood
     * filter.
     */
    private String hood = "";
    /**
     * Sent as the offset parameter of the wanted-cities request and starts at 0.
     */
    private int offset;
    /**
     * Index of the selected option in the sort dialog, in the range 0 to 3, kept so the dialog
     * reopens with the current choice checked.
     */
    private int checkedItem;
    private String[] sortOptions = {"Num wants", "Recency", "Name", "Distance"};

    /**
     * Request code passed with the location-settings intent started by the settings button.
     */
    public static final int ENABLE_LOCATION_SERVICES_WANNA_TRY_REQUEST_CODE = 10;

    public WannaTryFragment() {
    }

    @Override
    protected void loadData() {
        // When the provider is disabled, nothing is requested and the location-off screen stays up
        // until onActivityResult succeeds.
        if (checkProviderAvailability()) {
            changeHeader(cityName);
            // Rebuilds the filter chips and their adapter on every call, replacing the list
            // created in onFirstTime.
            loadMapFilters();
            // Restaurants are not fetched here, because getWantedLocations requests them only
            // after the cities arrive.
            getWantedLocations();
        }
    }

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wanna_try, container, false);
        findViews(view);
        setListeners();
        filters = new ArrayList<>();
        restaurants = new ArrayList<>();
        cities      = new ArrayList<>();
        // cityId and cityName are set only when a member location exists, so with no location the
        // header text stays null.
        if (Member.getMemberLocation() != null) {
            if (Member.getMemberCity() == null ) {
                // With a location but no saved city, a fixed default city id is used and the
                // header prompts the user to pick a city.
                cityId   = 5843;
                cityName = "Select City";
            } else {
                cityId   = Member.getMemberCity().getId();
                cityName = Member.getMemberCity().getName();
            }
        }
        userId = Member.getCurrentMember().getId();
        // The adapter keeps this exact list, so later code mutates restaurants with clear and
        // addAll instead of assigning a new list.
        resturantsAdapter = new ResturantsAdapter(context, restaurants, null, false, false, this, true, false, false);
        resturantsRecycler.setLayoutManager(new LinearLayoutManager(context));
        resturantsRecycler.setAdapter(resturantsAdapter);

        // The cities adapter shares the cities list in the same way, so later code must add to
        // that list rather than replace it.
        wannaTryCitiesAdapter = new WannaTryCitiesAdapter(context, cities, this);
        locationsRecycler.setLayoutManager(new LinearLayoutManager(context));
        locationsRecycler.setAdapter(wannaTryCitiesAdapter);

        return view;
    }

    /**
     * Only the PROVIDER_DISABLED status blocks loading, so any other status, including one never
     * set, counts as available.
     */
    private boolean checkProviderAvailability() {
        if (Member.getMemberLocationStatus() == MemberLocationStatus.PROVIDER_DISABLED) {
            displayProviderDisabledScreen();
            return false;
        }
        return true;
    }

    private void displayProviderDisabledScreen() {
        // Hides every other state container so that only the location-off message is visible.
        recyclersContainer.setVisibility(View.GONE);
        noCitiesFoundContainer.setVisibility(View.GONE);
        noResturantsFoundContainer.setVisibility(View.GONE);
        locationServicesOffContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Requests the wanted cities, appends them to the shared list and then requests restaurants.
     * Running in this order means the empty-state check in getWantedResturant already sees the
     * city count.
     */
    private void getWantedLocations() {
        (new WNDhttpRequest.Builder(context, "list_wanted_cities", HttpMethod.GET))
                .addParams("offset", offset)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject serverResponse, Handler handler) {
                        try {
                            JSONArray wannaCitiesArray = serverResponse.getJSONArray("cities");
                            // The anonymous TypeToken subclass keeps the generic element type, so
                            // Gson builds City objects instead of maps.
                            Type listType = new TypeToken<ArrayList<City>>() {
                            }.getType();
                            Gson gson = new Gson();
                            ArrayList<City> temp = gson.fromJson(wannaCitiesArray.toString(), listType);
                            cities.addAll(temp);
                            // Adapter changes and the follow-up request run through the handler
                            // the response listener passes in, separate from the parsing step.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    wannaTryCitiesAdapter.notifyDataSetChanged();
                                    getWantedResturant(cityId);
                                }
                            });
                        } catch (JSONException e) {
                            // On a parse error nothing is posted, so no restaurant request follows
                            // and the screen keeps its previous state.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject serverResponse) {
                    }
                });
    }

    private void findViews(View v) {
        appBarLayout = v.findViewById(R.id.appBarLayout);
        changeLocationContainer = v.findViewById(R.id.changeLocationContainer);
        ivBack = v.findViewById(R.id.iv_back);
        tvLocation = v.findViewById(R.id.tvLocation);
        ivArrow = v.findViewById(R.id.ivArrow);
        recyclersContainer = v.findViewById(R.id.recyclersContainer);
        btnCancelFilters = v.findViewById(R.id.btnCancelFilters);
        recyclerFilters = v.findViewById(R.id.recyclerFilters);
        resturantsRecycler = v.findViewById(R.id.resturantsRecycler);
        locationsRecycler = v.findViewById(R.id.locationsRecycler);
        noResturantsFoundContainer = v.findViewById(R.id.noResturantsFoundContainer);
        noCitiesFoundContainer = v.findViewById(R.id.noCitiesFoundContainer);
        changeLocationBtn = v.findViewById(R.id.changeLocationBtn);
        browseFeedBtn = v.findViewById(R.id.browseFeedBtn);
        locationServicesOffContainer = v.findViewById(R.id.locationServicesOffContainer);
        settingsBtn = v.findViewById(R.id.settingsBtn);
    }

    public void changeHeader(String locationName) {
        tvLocation.setText(locationName);
    }

    private void setListeners() {
        changeLocationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMode();
            }
        });
        changeLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMode();
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        // Resets all three filters to their defaults and refetches. It needs loadMapFilters to
        // have run first, because indices 0 to 2 are read from filters.
        btnCancelFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cuisine_ids = "";
                sort = "num_wants";
                hood = "";
                checkedItem = 0;
                // The restaurant list must be cleared before the request, since results are
                // appended to it.
                clearResturants();
                getWantedResturant(cityId);
                btnCancelFilters.setVisibility(View.GONE);
                for (int i = 0; i < filters.size(); i++) {
                    filters.get(i).setSelected(false);
                }
                // Indices 0, 1 and 2 are the cuisine, sort and hood chips, in the order
                // loadMapFilters adds them.
                filters.get(0).setImageURl(R.drawable.white_cuisine);
                filters.get(1).setImageURl(R.drawable.white_sort);
                filters.get(2).setImageURl(R.drawable.white_price);
                filtersAdapter.notifyDataSetChanged();
            }
        });
        browseFeedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // context must be a MainActivity here for the casts that close the drawer and
                // switch to the feed.
                closeFragment();
                ((MainActivity) context).closeDrawer();
                ((MainActivity) context).moveToFeedFragment();
            }
        });
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The result comes back in onActivityResult, which checks the provider again.
                startActivityForResult(intent, ENABLE_LOCATION_SERVICES_WANNA_TRY_REQUEST_CODE);
            }
        });
    }

    /**
     * Uses the arrow's rotation as the mode flag, where 0 means the restaurant view is showing. A
     * tap during an animation reads a nonzero angle and takes the second branch.
     */
    public void changeMode() {
        if (ivArrow.getRotation() == 0) {
            // Turns the arrow to 180 degrees and swaps the restaurant area for the city list.
            ivArrow.animate().rotation(180);
            recyclersContainer.setVisibility(View.GONE);
            locationsRecycler.setVisibility(View.VISIBLE);
        } else {
            ivArrow.animate().rotation(360);
            // Both calls animate the same property, and the later target of 0 wins, so the next
            // check finds the arrow back at 0.
            ivArrow.animate().rotation(0);
            locationsRecycler.setVisibility(View.GONE);
            // The restaurant area comes back only when the list has items, so an empty list keeps
            // it hidden.
            recyclersContainer.setVisibility(restaurants.isEmpty() ? View.GONE : View.VISIBLE);
            resturantsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The parameter shadows the field, and every shown caller passes the field. All current filter
     * fields go with the request, and because results are appended, callers clear the list first.
     */
    public void getWantedResturant(int cityId) {
        (new WNDhttpRequest.Builder(context, "list_wanted_restaurants", HttpMethod.GET))
                .addParams("city_id", cityId)
                .addParams("neighborhood_ids", hood)
                .addParams("cuisine_ids", cuisine_ids)
                .addParams("sort", sort)
                .addParams("includes", "already_wanted")
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject serverResponse, Handler handler) {
                        // Stays null when parsing fails, and the posted block then leaves the list
                        // as it is but still updates the visibility.
                        ArrayList<Restaurant> tempList = null;
                        try {
                            JSONArray wannaListArray = serverResponse.getJSONArray("restaurants");
                            Type listType = new TypeToken<ArrayList<Restaurant>>() {
                            }.getType();
                            Gson gson = new Gson();
                            tempList = gson.fromJson(wannaListArray.toString(), listType);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A final copy is needed so the anonymous Runnable can capture the parsed
                        // list.
                        final ArrayList<Restaurant> finalTemp = tempList;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (finalTemp != null) {
                                    restaurants.addAll(finalTemp);
                                }
                                // Picks one of three screens. With no restaurants and no cities,
                                // the no-cities screen hides the header and arrow. With no
                                // restaurants but, for example, two cities, the no-restaurants
                                // screen keeps them so another city can be picked.
                                if (restaurants.size() == 0) {
                                    if (cities.size() == 0) {
                                        recyclersContainer.setVisibility(View.GONE);
                                        noResturantsFoundContainer.setVisibility(View.GONE);
                                        noCitiesFoundContainer.setVisibility(View.VISIBLE);
                                        ivArrow.setVisibility(View.GONE);
                                        tvLocation.setVisibility(View.GONE);
                                    } else {
                                        recyclersContainer.setVisibility(View.GONE);
                                        noCitiesFoundContainer.setVisibility(View.GONE);
                                        noResturantsFoundContainer.setVisibility(View.VISIBLE);
                                        ivArrow.setVisibility(View.VISIBLE);
                                        tvLocation.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // With results, the list is shown and only this branch
                                    // notifies the adapter.
                                    noResturantsFoundContainer.setVisibility(View.GONE);
                                    recyclersContainer.setVisibility(View.VISIBLE);
                                    noCitiesFoundContainer.setVisibility(View.GONE);
                                    ivArrow.setVisibility(View.VISIBLE);
                                    tvLocation.setVisibility(View.VISIBLE);
                                    resturantsAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject serverResponse) {
                    }
                });
    }

    /**
     * The chip order here fixes the indices used everywhere else: 0 is cuisine, 1 is sort and 2 is
     * hood.
     */
    private void loadMapFilters() {
        filters = new ArrayList<>();
        filters.add(new MapFilter("Cuisine", R.drawable.white_cuisine, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the cuisine picker with the current cuisine, city and neighborhood values,
                // together with a reference to this fragment.
                LocationSearchMapFilters cuisineFragment = new LocationSearchMapFilters();
                Bundle bundle = new Bundle();
                bundle.putString("type", "wannaTryCuisine");
                bundle.putString("cuisine_ids", cuisine_ids);
                bundle.putInt("cityId", cityId);
                bundle.putString("neighborhood_ids", hood);
                cuisineFragment.setArguments(bundle);
                cuisineFragment.setWaanaTryFragment(WannaTryFragment.this);
                changeFragment(cuisineFragment, true, true, false);
            }
        }));
        filters.add(new MapFilter("Sort", R.drawable.white_sort, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertForSortBy();
            }
        }));
        filters.add(new MapFilter("Hood", R.drawable.white_price, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the neighborhood picker with the current city and filter values, together
                // with a reference to this fragment.
                WannaTryNeighborhoodsFragment neighborhoodsFragment = new WannaTryNeighborhoodsFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("cityId", cityId);
                bundle.putString("neighborhood_ids", hood);
                bundle.putString("cuisine_ids", cuisine_ids);
                neighborhoodsFragment.setArguments(bundle);
                neighborhoodsFragment.setWannaTryFragment(WannaTryFragment.this);
                changeFragment(neighborhoodsFragment, true, true, false);
            }
        }));
        // A new adapter is built over the new list, replacing any adapter from an earlier call.
        filtersAdapter = new MapFiltersAdapter(context, filters);
        // The chips scroll in one horizontal row.
        recyclerFilters.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerFilters.setAdapter(filtersAdapter);
    }

    /**
     * Only empties the list and does not notify the adapter, so callers follow it with a fetch
     * whose result updates the view.
     */
    public void clearResturants() {
        restaurants.clear();
    }

    /**
     * Only stores the id, without refetching or changing the header, so callers must also clear
     * the list and call getWantedResturant.
     */
    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    private void showAlertForSortBy() {
        // Item positions map to sort keys in the switch below, so this order must match it.
        CharSequence[] items = {"Num wants", "Recency", "Name", "Distance"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int which) {
                // Any selection clears the list first, because the request below appends results.
                clearResturants();
                checkedItem = which;
                // Option 0 restores the default key and switches the sort chip off. Any other
                // option, for example option 2, sets the key to name and marks the chip with the
                // blue icon.
                switch (which) {
                    case 0:
                        sort = "num_wants";
                        filters.get(1).setSelected(false);
                        filters.get(1).setImageURl(R.drawable.white_sort);
                        break;
                    case 1:
                        sort = "recency";
                        filters.get(1).setSelected(true);
                        filters.get(1).setImageURl(R.drawable.blue_sort);
                        break;
                    case 2:
                        sort = "name";
                        filters.get(1).setSelected(true);
                        filters.get(1).setImageURl(R.drawable.blue_sort);
                        break;
                    case 3:
                        sort = "distance";
                        filters.get(1).setSelected(true);
                        filters.get(1).setImageURl(R.drawable.blue_sort);
                        break;
                }
                // Runs after the sort chip's flag is updated, so turning sorting back to default
                // can still leave the button shown while another filter is on.
                manageClearFiltersBtnVisibility();
                filtersAdapter.notifyItemChanged(1);
                getWantedResturant(cityId);
                // The dialog closes only after the new request has been sent.
                arg0.dismiss();
            }
        });
        builder.show();
    }

    /**
     * A null argument would throw at isEmpty, and an empty string means the cuisine filter is off.
     */
    public void setCuisine_ids(String cuisine_ids) {
        this.cuisine_ids = cuisine_ids;
        if (cuisine_ids.isEmpty()) {
            filters.get(0).setSelected(false);
            filters.get(0).setImageURl(R.drawable.white_cuisine);
            filtersAdapter.notifyItemChanged(0);
            // On clearing, the cancel button is recomputed because the sort or hood filter may
            // still be active.
            manageClearFiltersBtnVisibility();
        } else {
            filters.get(0).setSelected(true);
            filters.get(0).setImageURl(R.drawable.blue_chef_hat);
            filtersAdapter.notifyItemChanged(0);
            // show cancel filter button
            btnCancelFilters.setVisibility(View.VISIBLE);
        }
        // Clears then refetches so results for the new cuisine filter replace the old ones.
        clearResturants();
        getWantedResturant(cityId);
    }

    private void manageClearFiltersBtnVisibility() {
        // Shows the cancel button when any chip is still marked as selected.
        if (filtersAdapter.isAllFiltersOff()) {
            btnCancelFilters.setVisibility(View.GONE);
        } else {
            btnCancelFilters.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors setCuisine_ids for the hood chip at index 2, where an empty string turns the
     * neighborhood filter off.
     */
    public void setHoods(String hood) {
        this.hood = hood;
        if (hood.isEmpty()) {
            filters.get(2).setSelected(false);
            filters.get(2).setImageURl(R.drawable.white_price);
            filtersAdapter.notifyItemChanged(2);
            manageClearFiltersBtnVisibility();
        } else {
            filters.get(2).setSelected(true);
            filters.get(2).setImageURl(R.drawable.blue_sort);
            filtersAdapter.notifyItemChanged(2);
            btnCancelFilters.setVisibility(View.VISIBLE);
        }
        // Clears then refetches so results for the new neighborhood filter replace the old ones.
        clearResturants();
        getWantedResturant(cityId);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TAG", "WannaTryFragment onResume");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called on return from the location-settings screen. It re-checks the provider and
        // shows the disabled screen if the provider is still off; otherwise it loads the data.
        LocationManager providerManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, and a disabled result leaves the stored status
        // unchanged rather than resetting it.
        if (providerManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            Member.setMemberLocationStatus(MemberLocationStatus.PROVIDER_ENABLED);
        if (checkProviderAvailability()) {
            // Hides the off screen here because loadData never hides it.
            locationServicesOffContainer.setVisibility(View.GONE);
            loadData();
        }
    }
}
