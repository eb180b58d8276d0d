/*
 * Lets the user pick the restaurant a photo post belongs to. It lists results of the
 * "search_restaurants" server call through ResturantsAdapter, which also receives the photo path,
 * edit flag and bitmap. onFirstTime reads the arguments and any EXIF position in the image.
 * loadData then chooses coordinates from the image, the stored member location, or an IP lookup.
 * Typing, tab changes and picks from SearchLocationFragment all lead to loadNearbyResturants,
 * which refills the list shared with the adapter and uses a sequence counter so that only the
 * newest response is applied. The second tab instead shows a row built locally.
 */
package com.elmenia.main.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.search.location.SearchLocationFragment;
import com.elmenia.util.GeoDegree;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.location.LocationSearchableFragment;
import com.elmenia.util.location.MemberLocationStatus;
import com.elmenia.util.models.City;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Restaurant;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseRestaurantFragment extends BaseFragment implements LocationSearchableFragment {

    private RecyclerView resturantsRecycler;
    private ResturantsAdapter resturantsAdapter;
    /**
     * Shared with the adapter by reference and refilled in place. Assigning a new list here would
     * leave the adapter showing the old one.
     */
    private ArrayList<Restaurant> restaurants;
    /**
     * Holds the last successfully parsed server list, so a response that fails to parse shows the
     * previous results again instead of an empty list.
     */
    private ArrayList<Restaurant> temp;
    private ImageView btnBack;
    private TabLayout chooseResturantTabLayout;
    private ImageView btnClear;
    private ImageView btnLocation;
    private EditText etSearch;
    private ProgressBar largeProgressBar;

    private String path;
    private String filterName;
    private boolean editPost;
    /**
     * The search box text, trimmed and with spaces turned into "+". It is updated on every
     * keystroke and reused by the fallback searches in loadData and on tab 0.
     */
    private String textForSearch = "";
    /**
     * The last coordinates passed to loadNearbyResturants, read from EXIF, or chosen in the
     * location picker. Rows built locally copy them as strings.
     */
    private double lat;
    private double lon;
    private boolean imageHasLocation = false;
    private Bitmap bitmap;
    private City city;
    /**
     * Incremented once per request. Responses tagged with an older value are dropped.
     */
    private int requestSeq;

    /**
     * Must be called before onFirstTime, because the bitmap is handed to the adapter only there.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    protected void loadData() {
        // EXIF coordinates take priority. They are sent with no city id and empty search text.
        if(imageHasLocation){
            loadNearbyResturants("", false, false, 0,lat, lon);
        }
        else if (Member.getMemberLocation() == null) {
            // There is no member location yet. Ask the IP-based API for coordinates, then resolve
            // the city through saveWNDcity before loading.
            com.elmenia.util.location.Location.fetchLocationFromAPI(new OnServerResponseListener() {
                @Override
                public void onSuccess(JSONObject response, final Handler handler) {
                    try {
                        final double lat = response.getDouble("lat");
                        final double lon = response.getDouble("lon");
                        com.elmenia.util.location.Location.saveWNDcity(context, lat, lon, new OnServerResponseListener() {
                            @Override
                            public void onSuccess(JSONObject response, final Handler handler) {
                                // handling location status for multiple API calls
                                if (Member.getMemberLocationStatus() != MemberLocationStatus.LOCATION_ARRIVED) {
                                    try {
                                        // The city is parsed from the response. It and the
                                        // LOCATION_ARRIVED status are recorded, and the nearby
                                        // load is posted to the handler, only when
                                        // setMemberLocation returns true.
                                        Gson gson = new Gson();
                                        City city = gson.fromJson(response.toString(), City.class);

                                        Location location = new Location("ip-api");
                                        location.setLatitude(lat);
                                        location.setLongitude(lon);
                                        if (Member.setMemberLocation(location)) {
                                            Member.updateMemberLocation(city);
                                            Member.setMemberLocationStatus(MemberLocationStatus.LOCATION_ARRIVED);
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadNearbyResturants(textForSearch,false, false, Member.getMemberCity().getId(), Member.getMemberLocation().getLatitude(), Member.getMemberLocation().getLongitude());
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(JSONObject error) {
                                // If the city cannot be resolved, fall back to a text-only search
                                // with zero coordinates.
                                loadNearbyResturants(textForSearch,true, false, 0,0, 0);

                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // If the coordinates cannot be read from the IP response, the same
                        // text-only fallback is posted to the handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadNearbyResturants(textForSearch,true, false, 0,0, 0);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(JSONObject error) {
                    loadNearbyResturants(textForSearch,true, false, 0,0, 0);
                }
            });
        } else if (Member.getMemberCity() == null) {
            // A location is known but no city: text-only search.
            loadNearbyResturants(textForSearch,true, false, 0,0, 0);
        } else {
            // Both are known: nearby search using the member's city id and stored coordinates.
            loadNearbyResturants(textForSearch,false, false, Member.getMemberCity().getId(), Member.getMemberLocation().getLatitude(), Member.getMemberLocation().getLongitude());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_choose_restaurant, container, false);

        findViews(fragmentView);
        setListeners();
        setTabsFont();
        // Placeholder city until one is picked through onListItemClicked.
        city = new City("", "", "", null, "", 0, 0, "", 0, 0, 0);
        getActivity().getWindow().setSoftInputMode
                (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // getArguments() is dereferenced directly, so the fragment must be created with arguments.
        // "path" is the image file used by both the adapter and the EXIF read below.
        path = getArguments().getString("path");
        filterName = getArguments().getString("image_filter");
        editPost = getArguments().getBoolean("edit_post", false);

        restaurants = new ArrayList<>();
        temp = new ArrayList<>();
        resturantsRecycler.setLayoutManager(new LinearLayoutManager(context));
        resturantsAdapter = new ResturantsAdapter(context, restaurants, path, true, false, this, false, false, editPost);
        resturantsAdapter.setBitmap(bitmap);
        resturantsRecycler.setAdapter(resturantsAdapter);

        // If the file lacks valid GPS tags or reading it throws IOException, imageHasLocation
        // stays false and loadData falls back to the member location.
        try {
            ExifInterface ei = new ExifInterface(path);
            final GeoDegree geoDegree = new GeoDegree(ei);
            if (geoDegree.isValid()) {
                lat = geoDegree.getLatitudeE6();
                lon = geoDegree.getLongitudeE6();
                imageHasLocation = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fragmentView;
    }

    private void findViews(View fragmentView) {
        btnBack = (ImageView) fragmentView.findViewById(R.id.btn_back);
        etSearch = (EditText) fragmentView.findViewById(R.id.etSearch);
        btnClear = (ImageView) fragmentView.findViewById(R.id.btn_clear);
        btnLocation = (ImageView) fragmentView.findViewById(R.id.btn_location);
        chooseResturantTabLayout = (TabLayout) fragmentView.findViewById(R.id.chooseResturantTabLayout);
        resturantsRecycler = (RecyclerView) fragmentView.findViewById(R.id.resturantsRecycler);

        largeProgressBar = (ProgressBar) fragmentView.findViewById(R.id.large_progress_bar);
    }

    /**
     * With searchOnly, only "search" is sent. Otherwise "lat" and "lng" are sent, "city_id" is
     * added when it is nonzero, and "search" is added when searchWithLocation is set. The lat and
     * lon fields are overwritten even with zeros, so after a text-only search the locally built
     * rows carry "0.0".
     */
    private void loadNearbyResturants(final String text, boolean searchOnly, boolean searchWithLocation, int city_id, double lat, double lon) {
        String search_data= text;
        // Captured before sending. If the user types "pi" and then "piz", requests 1 and 2 go out,
        // and a late reply to request 1 fails the check below and is ignored.
        final int seq = ++requestSeq;
        toggleProgressBarVisibility(true);
        this.lat = lat;
        this.lon = lon;

        // Space-separated words are joined with commas, so "thai food" becomes "thai,food".
        // Consecutive spaces give empty entries: "a  b" becomes "a,,b".
        if(text.contains(" ")){
            String words[]=text.split(" ");
            search_data = "";
            for(int j=0;j<words.length;j++){
                search_data += words[j];
                if(j<words.length - 1)
                    search_data += ",";
            }
        }

        // sendCookie attaches the stored session cookie to the GET request.
        WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(context, "search_restaurants", HttpMethod.GET).sendCookie();

        if (searchOnly) {
            builder.addParams("search", search_data);
        } else {
            if(city_id!=0) {
                builder.addParams("city_id", city_id);
            }
            builder.addParams("lat", lat);
            builder.addParams("lng", lon);
            if(searchWithLocation){
                builder.addParams("search", search_data);
            }
        }

        builder.build(new OnServerResponseListener() {
            @Override
            public void onSuccess(JSONObject response, final Handler handler) {
                // Stays null when the "restaurants" array is missing or malformed.
                ArrayList<Restaurant> parsed = null;
                try {
                    JSONArray resturantsArray = response.getJSONArray("restaurants");

                    Type restauranLisType = new TypeToken<ArrayList<Restaurant>>() {
                    }.getType();
                    Gson gson = new Gson();
                    parsed = gson.fromJson(resturantsArray.toString(), restauranLisType);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final ArrayList<Restaurant> result = parsed;
                // The list is refilled on the main thread, with the adapter refresh.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A newer request has started since this one, so its result is discarded
                        // and the progress bar is left to the newer request.
                        if (seq != requestSeq)
                            return;
                        // A null result keeps the previous temp list.
                        if (result != null)
                            temp = result;
                        restaurants.clear();
                        restaurants.addAll(temp);
                        // For non-empty search text, a row labelled "Add new restaurant" is
                        // appended. It carries the current box text and the coordinates of this
                        // request.
                        if(!text.isEmpty())
                        restaurants.add(new Restaurant(null, null, etSearch.getText().toString().trim(), String.valueOf(lat), null, null, 0, null, null,
                                null, 0, 0, 0, 0, 0, 0, 0, String.valueOf(lon), null, false, null, null, "Add new restaurant", null,
                                0, null, null, 0, null, null, null, 0, null, false, null, false, false,
                                null, null, null, null, 0, null, null, null, false, null, true));
                        resturantsAdapter.notifyDataSetChanged();
                        toggleProgressBarVisibility(false);
                    }
                });
            }

            @Override
            public void onFailure(JSONObject error) {
                // On failure only the progress bar is hidden. The list keeps its current contents.
                toggleProgressBarVisibility(false);
                Log.d("TAG", "loadNearbyRestaurants onFailure error: " + error);
            }
        });
    }

    private void setListeners() {
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the TextWatcher, which runs the search again with empty
                // text.
                if(!etSearch.getText().toString().trim().isEmpty())
                    etSearch.setText("");
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
        chooseResturantTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                switch (position) {
                    case 1:
                        // Tab 1 replaces the list with the most recently created restaurant saved
                        // in "prefs". "-1" is the default that means nothing is saved, and then
                        // the list stays empty.
                        restaurants.clear();
                        SharedPreferences preferences = context.getSharedPreferences("prefs", 0);
                        String restaurant_name = preferences.getString("lastRestaurantsCreatedName", "-1");
                        if(!restaurant_name.equals("-1")) {
                            String restaurant_image_url = preferences.getString("lastRestaurantsCreatedImageUrl", "-1");
                            restaurants.add(new Restaurant(restaurant_image_url, null, restaurant_name, String.valueOf(lat), null, null, 0, null, null,
                                    null, 0, 0, 0, 0, 0, 0, 0, String.valueOf(lon), null, false, null, null, "Add most recent kitchen", null,
                                    0, null, null, 0, null, null, null, 0, null, false, null, false, false,
                                    null, null, null, null, 0, null, null, null, true, null, false));
                            resturantsAdapter.notifyDataSetChanged();
                        }
                        else
                            resturantsAdapter.notifyDataSetChanged();
                        break;
                    case 0:
                        // Tab 0 runs a text-only server search with the current box text.
                        loadNearbyResturants(textForSearch,true, false, 0,0, 0);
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
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                final String text = etSearch.getText().toString().trim().replace(" ", "+");

                // The search key runs the search and toggles the soft keyboard. It returns true so
                // the key is treated as handled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchRestaurants(text);
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    return true;
                } else {
                    return false;
                }
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change starts a new request. Each one bumps requestSeq, so only the reply
                // for the latest text is shown.
                textForSearch = s.toString().trim().replace(" ", "+");
                searchRestaurants(textForSearch);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the location picker with this fragment registered as the receiver of
                // onListItemClicked.
                BaseFragment fragment = new SearchLocationFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("type", 111);
                fragment.setArguments(bundle);
                ((SearchLocationFragment) fragment).setSearchableFragment(ChooseRestaurantFragment.this);
                changeFragment(fragment, true, true, false);
            }
        });
    }

    private void searchRestaurants(String text) {
        // Tab 0 queries the server. Any other tab shows a single local row built from the typed
        // text, with no request.
        if(chooseResturantTabLayout.getSelectedTabPosition()==0) {
            loadNearbyResturants(textForSearch, true, false, 0, 0, 0);
        }else {
            restaurants.clear();
            restaurants.add(new Restaurant(null, null, etSearch.getText().toString().trim(), String.valueOf(lat), null, null, 0, null, null,
                    null, 0, 0, 0, 0, 0, 0, 0, String.valueOf(lon), null, false, null, null, "Add new restaurant", null,
                    0, null, null, 0, null, null, null, 0, null, false, null, false, false,
                    null, null, null, null, 0, null, null, null, true, null, false));
            resturantsAdapter.notifyDataSetChanged();
        }
    }

    private void setTabsFont() {
        // Replaces each tab's label with a centred TextView in the asset font, keeping the tab's
        // existing text.
        for (int i = 0; i < chooseResturantTabLayout.getTabCount(); i++) {
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + "apercu_bold.ttf"));
            tv.setText(chooseResturantTabLayout.getTabAt(i).getText());
            chooseResturantTabLayout.getTabAt(i).setCustomView(tv);
        }
    }

    public String getPath() {
        return path;
    }

    public String getFilterName() {
        return filterName;
    }

    @Override
    public void onListItemClicked(City city,double lat, double lon) {
        this.city = city;
        this.lat = lat;
        this.lon = lon;
        loadNearbyResturants("",false,false,city.getId(), lat, lon);
    }

    /**
     * Shown when each request starts and hidden on failure or when the newest response is applied.
     */
    private void toggleProgressBarVisibility(boolean visible) {
        largeProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
