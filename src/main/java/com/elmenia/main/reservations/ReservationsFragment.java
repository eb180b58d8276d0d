/*
 * Shows restaurants that can be booked for a chosen day, party size and city, narrowed by
 * neighbourhood and cuisine filters. loadData builds the filter chips and starts a chain of
 * requests. getWndCity looks up the city through WNDhttpRequest, and getRestsFromResy asks Resy
 * for open slots near that city's coordinates. A second list_restaurants call turns the returned
 * Foursquare ids into Restaurant objects, which displayRestaurant inflates into one of three
 * containers. The date, seat count, city id and filter strings are fields shared by the pickers,
 * the filter callbacks and the requests, and each request reads them at the moment it is built. An
 * upward swipe collapses the search controls into one title line, and tapping the title expands
 * them again.
 */
package com.elmenia.main.reservations;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.elmenia.R;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.main.map.LocationSearchMapFilters;
import com.elmenia.main.map.MapFiltersAdapter;
import com.elmenia.main.search.location.SearchLocationFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.ResyHttpRequest;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.location.LocationSearchableFragment;
import com.elmenia.util.models.City;
import com.elmenia.util.models.Cuisine;
import com.elmenia.util.models.MapFilter;
import com.elmenia.util.models.Restaurant;
import com.elmenia.util.models.ResyReservationTime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationSearchableFragment so it can be handed to SearchLocationFragment, and a
 * picked City arrives through onListItemClicked.
 */
public class ReservationsFragment extends BaseFragment implements LocationSearchableFragment {

    private RecyclerView resturantsRecycler, filtersRecycler;
    private ArrayList<Restaurant> resyRestaurants;
    private ArrayList<Restaurant> sevenRoomsRestaurants;
    private ArrayList<Restaurant> openTableRestaurants;
    private float lon, lat;
    private SharedPreferences preferences;
    private String cityId, cityName;
    private LinearLayout cityConatiner, dateContainer, numberContainer, titleContainer, restsNotFoundContainer;
    private TextView tvTitle, tvDate, tvPeopleCount, tvCityName;
    private String[] dates, numbers;
    private Calendar calendar;
    private SimpleDateFormat simpleDateFormat;
    private ArrayList<MapFilter> mapFilters;
    private MapFiltersAdapter adapter;
    private int offset = 0;
    /**
     * Party size sent to Resy as num_seats. It starts at 2, and the people picker sets it to the
     * picker index plus one, which gives 1 to 8.
     */
    private int numOfSits;
    /**
     * Reservation day in yyyy-MM-dd form, sent as the Resy day parameter. It starts as today and
     * changes only when the date dialog's okay button is pressed.
     */
    private String dateOfReservation;
    private String locationName;
    /**
     * Last City parsed from the city lookup or passed to setCity. Its longitude and latitude build
     * the Resy search URL.
     */
    private City city;
    private Handler handler;
    private ImageView btn_cancel, ivPin, btnCancelFilters;
    private LinearLayout resyContainer, sevenroomsContainer, opentableContainer;
    /**
     * Raw screen Y of the last ACTION_DOWN. Both swipe listeners share it to decide on ACTION_UP
     * whether the finger moved up.
     */
    private int touchStartY = 0;
    /**
     * True while the search controls are collapsed into the title line. It decides whether the
     * cancel button closes the fragment or expands the controls.
     */
    private boolean arrowRotated;
    private TextView searchByNameBtn;
    /**
     * City id as returned by the server lookup, kept as a string. It is passed to the
     * neighbourhood filter screen and the OpenTable listing, and it stays null until a lookup
     * succeeds.
     */
    private String wndCityId;
    /**
     * Resy slots keyed by Foursquare id. It is rebuilt on each Resy response and read when the
     * server's restaurant list comes back, to attach the slots to matching restaurants.
     */
    private HashMap<String, ArrayList<ResyReservationTime>> resyTimesHashMap;
    private ArrayList<Restaurant> finalResturants;
    private int checksCounter = 0;
    /**
     * Filter id strings sent with every list_restaurants request, where an empty string means no
     * filter. setHoodIds and setCusine_ids replace them, and the clear-filters button resets both
     * to empty.
     */
    private String hood_ids = "";
    private String cusine_ids = "";
    private ScrollView scrollView;
    private ProgressBar largeProgressBar;

    /**
     * Stores the numeric city id as a string argument, because onFirstTime reads it back with
     * getString and the requests send it as a string parameter.
     */
    public static BaseFragment getInstance(int cityId, String cityName) {
        Log.d("TAG", "cityId: " + cityId);
        BaseFragment fragment = new ReservationsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("city_id", String.valueOf(cityId));
        bundle.putString("city_name", cityName);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Rebuilds the filter chips from scratch, then reloads with clear set so the rows of the
     * previous search are removed before new ones arrive. setCity calls this too after a city
     * change.
     */
    @Override
    protected void loadData() {
        loadReservationsFilters();
        loadReservableRestaurants(true);
    }

    /**
     * Inflates and wires the view once. findViews must run before setListeners, because the
     * listeners are attached to the views that findViews assigns.
     */
    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reservations, container, false);

        findViews(view);
        setListeners();

        handler = new Handler();
        resyRestaurants = new ArrayList<>();
        sevenRoomsRestaurants = new ArrayList<>();
        openTableRestaurants = new ArrayList<>();
        finalResturants = new ArrayList<>();

        preferences = context.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
        lon = preferences.getFloat("lon", 0f);
        lat = preferences.getFloat("lat", 0f);
        // cityId starts as the argument set by getInstance; setCity replaces it later with the
        // chosen city's id.
        cityId = getArguments().getString("city_id");
        locationName = getArguments().getString("city_name");
        tvCityName.setText(locationName);

        // Default search is two seats today. The date is formatted with a four-digit year and
        // two-digit month and day, matching what the Resy URL expects as day.
        numOfSits = 2;
        calendar = Calendar.getInstance();
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateOfReservation = simpleDateFormat.format(calendar.getTime());

        return view;
    }

    private void findViews(View view) {
        resturantsRecycler = (RecyclerView) view.findViewById(R.id.resturantsRecycler);
        filtersRecycler = (RecyclerView) view.findViewById(R.id.recyclerFilters);
        cityConatiner = (LinearLayout) view.findViewById(R.id.cityConatiner);
        dateContainer = (LinearLayout) view.findViewById(R.id.dateContainer);
        numberContainer = (LinearLayout) view.findViewById(R.id.numberContainer);
        titleContainer = (LinearLayout) view.findViewById(R.id.titleContainer);
        restsNotFoundContainer = (LinearLayout) view.findViewById(R.id.restsNotFoundContainer);
        resyContainer = (LinearLayout) view.findViewById(R.id.resyContainer);
        sevenroomsContainer = (LinearLayout) view.findViewById(R.id.sevenroomsContainer);
        opentableContainer = (LinearLayout) view.findViewById(R.id.opentableContainer);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvDate = (TextView) view.findViewById(R.id.tvDate);
        tvPeopleCount = (TextView) view.findViewById(R.id.tvPeopleCount);
        tvCityName = (TextView) view.findViewById(R.id.tvCityName);
        btn_cancel = (ImageView) view.findViewById(R.id.btn_cancel);
        ivPin = (ImageView) view.findViewById(R.id.ivPin);
        searchByNameBtn = (TextView) view.findViewById(R.id.searchByNameBtn);
        btnCancelFilters = (ImageView) view.findViewById(R.id.btnCancelFilters);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        largeProgressBar = (ProgressBar) view.findViewById(R.id.large_progress_bar);
    }

    private void setListeners() {
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the controls are collapsed, the cancel button triggers the title click to
                // expand them. Otherwise it leaves the screen through closeFragment.
                if (!arrowRotated) {
                    closeFragment();
                } else {
                    tvTitle.callOnClick();
                }
            }
        });

        dateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatesPicker();
            }
        });

        numberContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNumbers();
            }
        });

        searchByNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReservationsSearchPlacesFragment fragment = new ReservationsSearchPlacesFragment();
                fragment.setCityId(cityId);
                changeFragment(fragment, true, true, false);
            }
        });

        cityConatiner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fragment is passed in as the LocationSearchableFragment. Its
                // onListItemClicked callback forwards the picked City to setCity.
                changeFragment(SearchLocationFragment.getInstance(ReservationsFragment.this), true, true, false);
            }
        });

        // Collapses the search controls on an upward drag across the list. The reload runs only
        // while the date row is still visible, that is on the first collapse, so further swipes on
        // an already collapsed view do not fetch again.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchStartY = (int) event.getRawY();
                }

                // Upward means the raw Y at ACTION_UP is below the ACTION_DOWN value. For example,
                // down at 800 and up at 650 gives -150, which collapses; up at 900 gives +100,
                // which does nothing.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // detect drag
                    if ((int) event.getRawY() - touchStartY < 0) {

                        if (dateContainer.getVisibility() == View.VISIBLE) {
                            loadReservableRestaurants(true);
                        }

                        btn_cancel.animate().rotation(90).start();
                        arrowRotated = true;
                        dateContainer.setVisibility(View.GONE);
                        numberContainer.setVisibility(View.GONE);
                        cityConatiner.setVisibility(View.GONE);
                        searchByNameBtn.setVisibility(View.GONE);
                        titleContainer.setVisibility(View.VISIBLE);
                        // Title text joins the date label, the people label and the city label,
                        // with a separator character built from code point 183 between each pair.
                        tvTitle.setText(tvDate.getText() + " " + new String(Character.toChars(183)) + " " + tvPeopleCount.getText() + " " + new String(Character.toChars(183)) + " " + tvCityName.getText());
                    }
                }

                // Returning true while the controls are expanded consumes the touch, so the list
                // cannot scroll until it has collapsed. After collapse this returns false and the
                // ScrollView scrolls normally.
                return dateContainer.getVisibility() == View.VISIBLE;
            }
        });

        // Same collapse gesture for the empty-result view. On the first collapse it also swaps
        // this view for the list before reloading, and it returns true in every case, so this view
        // keeps all its touches.
        restsNotFoundContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchStartY = (int) event.getRawY();
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // detect drag
                    if ((int) event.getRawY() - touchStartY < 0) {

                        if (dateContainer.getVisibility() == View.VISIBLE) {
                            restsNotFoundContainer.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                            loadReservableRestaurants(true);
                        }

                        btn_cancel.animate().rotation(90).start();
                        arrowRotated = true;
                        dateContainer.setVisibility(View.GONE);
                        numberContainer.setVisibility(View.GONE);
                        cityConatiner.setVisibility(View.GONE);
                        searchByNameBtn.setVisibility(View.GONE);
                        titleContainer.setVisibility(View.VISIBLE);
                        tvTitle.setText(tvDate.getText() + " " + new String(Character.toChars(183)) + " " + tvPeopleCount.getText() + " " + new String(Character.toChars(183)) + " " + tvCityName.getText());
                    }
                }

                return true;
            }
        });

        // Reverses the collapse: rotates the arrow back, shows the controls and hides the title
        // with INVISIBLE instead of GONE, so the title keeps its space in the layout. No reload
        // starts here; the next upward swipe fetches with whatever date and seats are then set.
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_cancel.animate().rotation(0).start();
                arrowRotated = false;
                dateContainer.setVisibility(View.VISIBLE);
                numberContainer.setVisibility(View.VISIBLE);
                cityConatiner.setVisibility(View.VISIBLE);
                searchByNameBtn.setVisibility(View.VISIBLE);
                titleContainer.setVisibility(View.INVISIBLE);
                tvTitle.setText("");
            }
        });

        // Both filter strings are emptied before the reload, so the request goes out unfiltered.
        // Every chip is then unselected in the adapter's list, which loadReservationsFilters must
        // already have built.
        btnCancelFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cusine_ids = "";
                hood_ids = "";
                loadReservableRestaurants(true);
                btnCancelFilters.setVisibility(View.GONE);

                for (int i = 0; i < mapFilters.size(); i++) {
                    mapFilters.get(i).setSelected(false);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Each reload starts from the city lookup, so the city is fetched again before Resy is asked.
     * clear decides whether earlier rows are removed.
     */
    private void loadReservableRestaurants(boolean clear) {
        getWndCity(clear);
    }

    private void getWndCity(final boolean clear) {

        // The city lookup sends cityId. The coordinates of the returned city drive the Resy
        // search below.
        new WNDhttpRequest.Builder(context, "get_city", HttpMethod.GET)
                .addParams("id", cityId)
                .addParams("includes", "geo")
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, final Handler handler) {
                        Log.d("TAG", "getWNDCity onSuccess");

                        // The whole response is mapped onto City. wndCityId keeps the city's id as
                        // a string for the filter screens and listing requests.
                        city = new Gson().fromJson(response.toString(), City.class);
                        wndCityId = city.getId() + "";

                        // The URL captures numOfSits and dateOfReservation at the moment the city
                        // response arrives, so a picker change after this point only affects the
                        // next reload. With 2 seats it reads
                        // long=<lng>&lat=<lat>&num_seats=2&day=<date>.
                        final String url = "https://platform.resy.com/1/reservation/find?" +
                                "long=" + city.getLng() + "&lat=" + city.getLat() +
                                "&num_seats=" + numOfSits + "&day=" + dateOfReservation;
                        Log.d("TAG", "resy url: " + url);
                        // Removing the old rows goes through the handler given to onSuccess, the
                        // same way the later row additions do.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (clear) {
                                    resyContainer.removeAllViews();
                                    sevenroomsContainer.removeAllViews();
                                    opentableContainer.removeAllViews();
                                }
                            }
                        });

                        // Runs straight from the callback without waiting for the posted clear, so
                        // the Resy request and the clearing proceed independently.
                        getRestsFromResy(url);
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        Log.d("TAG", "getWNDCity onFailure error: " + response);
                        showProgressBar(false);
                    }
                });
    }

    /**
     * Works in two steps. First it parses Resy slots into resyTimesHashMap along with a
     * comma-separated list of Foursquare ids. Then it sends those ids with the current filters to
     * list_restaurants, attaches each restaurant's slots by Foursquare id and shows those that
     * have slots.
     */
    private void getRestsFromResy(String url) {

        new ResyHttpRequest.Builder(context, url, HttpMethod.GET)
                .build(new OnServerResponseListener() {

                    @Override
                    public void onSuccess(JSONObject response, Handler handler) {
                        Log.d("TAG", "getRestsFromResy onSuccess");
                        try {
                            JSONArray availableArr = response.getJSONArray("available");
                            String fourIds = "";
                            // The map is replaced rather than cleared on each response, and the
                            // nested callback reads it through the field when its own response
                            // arrives.
                            resyTimesHashMap = new HashMap<>();

                            if (availableArr.length() > 0) {

                                for (int i = 0; i < availableArr.length(); i++) {
                                    JSONObject restObj = (JSONObject) availableArr.get(i);
                                    // A missing id.foursquare or reservations key throws
                                    // JSONException. That abandons the whole response, and the
                                    // catch below only hides the progress bar.
                                    final String fourId = restObj.getJSONObject("id").getString("foursquare");
                                    JSONArray timesArr = restObj.getJSONArray("reservations");
                                    ArrayList<ResyReservationTime> times = new ArrayList<>();
                                    for (int p = 0; p < timesArr.length(); p++) {
                                        ResyReservationTime resyReservationTime = new Gson().fromJson(timesArr.get(p).toString(), ResyReservationTime.class);
                                        times.add(resyReservationTime);
                                    }
                                    // Ids A and B give "A,B," here and "A,B" once the last
                                    // character is cut below. A repeated id appears twice in the
                                    // list, while the map keeps the slots of the later entry.
                                    fourIds += fourId + ",";
                                    resyTimesHashMap.put(fourId, times);

                                }

                                // Trimming runs only when there is at least one entry, because on
                                // an empty string length - 1 is -1 and substring would throw. With
                                // no entries foursquare_ids is sent empty.
                                fourIds = fourIds.substring(0, fourIds.length() - 1);
                            }

                            final String finalFoursquareIds = fourIds;
                            // The list request is started inside the posted runnable, on the
                            // handler supplied with the Resy response.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    new WNDhttpRequest.Builder(context, "list_restaurants", HttpMethod.GET)
                                            .addParams("foursquare_ids", finalFoursquareIds)
                                            .addParams("cuisine_ids", cusine_ids)
                                            .addParams("neighborhood_ids", hood_ids)
                                            .build(new OnServerResponseListener() {

                                                @Override
                                                public void onSuccess(JSONObject response, Handler handler) {
                                                    Log.d("TAG", "getRestsFromResy WNDRequest onSuccess");
                                                    try {
                                                        JSONArray restsArray = response.getJSONArray("restaurants");
                                                        Type type = new TypeToken<ArrayList<Restaurant>>() {
                                                        }.getType();
                                                        final ArrayList<Restaurant> temp = new Gson().fromJson(restsArray.toString(), type);
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // A restaurant whose Foursquare id is not in the map
                                                                // gets null times and is skipped, so the filters can
                                                                // only narrow the Resy set. Those with times still
                                                                // go through displayRestaurant's id check, so one
                                                                // with Resy id 0 and no SevenRooms id is put in
                                                                // opentableContainer with the check button.
                                                                for (int q = 0; q < temp.size(); q++) {
                                                                    temp.get(q).setAvailableTimes(resyTimesHashMap.get(temp.get(q).getFoursquare_id()));
                                                                    if (temp.get(q).getAvailableTimes() != null) {
                                                                        displayRestaurant(temp.get(q));
                                                                    }
                                                                }
                                                                // The progress bar is hidden once the second
                                                                // request returns, or when the city or Resy
                                                                // request fails.
                                                                showProgressBar(false);
                                                            }
                                                        });

                                                    } catch (JSONException e) {
                                                        Log.d("TAG", "getRestsFromResy WNDRequest catch error: " + e);
                                                    }
                                                }

                                                @Override
                                                public void onFailure(JSONObject response) {
                                                    Log.d("TAG", "getRestsFromResy WNDRequest onFailure error: " + response);
                                                    showProgressBar(false);
                                                }
                                            });
                                }
                            });
                        } catch (JSONException e) {
                            Log.d("TAG", "getRestsFromResy catch error: " + e);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showProgressBar(false);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        Log.d("TAG", "getRestsFromResy onFailure error: " + response);
                        showProgressBar(false);
                    }
                });
    }

    /**
     * Same parsing and listing as getRestsFromResy, but it fetches Resy through the blocking
     * getJSON on a new thread. It posts the list request through the handler field created in
     * onFirstTime, and it passes every returned restaurant to displayRestaurant whether or not
     * slots were found.
     */
    private void getRestsFromResyDep(final String url) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String jsonString = getJSON(url);
                    JSONObject all = new JSONObject(jsonString);
                    JSONArray availableArr = all.getJSONArray("available");
                    String fourIds = "";
                    resyTimesHashMap = new HashMap<>();

                    if (availableArr.length() > 0) {

                        for (int i = 0; i < availableArr.length(); i++) {
                            JSONObject restObj = (JSONObject) availableArr.get(i);
                            final String fourId = restObj.getJSONObject("id").getString("foursquare");
                            JSONArray timesArr = restObj.getJSONArray("reservations");
                            ArrayList<ResyReservationTime> times = new ArrayList<>();
                            for (int p = 0; p < timesArr.length(); p++) {
                                ResyReservationTime resyReservationTime = new Gson().fromJson(timesArr.get(p).toString(), ResyReservationTime.class);
                                times.add(resyReservationTime);
                            }

                            fourIds += fourId + ",";
                            resyTimesHashMap.put(fourId, times);
                        }

                        fourIds = fourIds.substring(0, fourIds.length() - 1);
                    }

                    // The string is copied into a final local because the anonymous Runnable can
                    // only capture effectively final variables, and fourIds is reassigned above.
                    final String finalFoursquareIds = fourIds;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new WNDhttpRequest.Builder(context, "list_restaurants", HttpMethod.GET)
                                    .addParams("foursquare_ids", finalFoursquareIds)
                                    .addParams("cuisine_ids", cusine_ids)
                                    .addParams("neighborhood_ids", hood_ids)
                                    .build(new OnServerResponseListener() {

                                        @Override
                                        public void onSuccess(JSONObject response, Handler handler) {
                                            try {
                                                JSONArray restsArray = response.getJSONArray("restaurants");
                                                Type type = new TypeToken<ArrayList<Restaurant>>() {
                                                }.getType();
                                                ArrayList<Restaurant> temp = new Gson().fromJson(restsArray.toString(), type);
                                                for (int q = 0; q < temp.size(); q++) {
                                                    temp.get(q).setAvailableTimes(resyTimesHashMap.get(temp.get(q).getFoursquare_id()));
                                                    displayRestaurant(temp.get(q));
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            showProgressBar(false);
                                        }

                                        @Override
                                        public void onFailure(JSONObject response) {
                                            showProgressBar(false);
                                        }
                                    });
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Looks the city up by place_id instead of id and records wndCityId. For the matching city or
     * a child of it, it loads SevenRooms availability; a failed lookup does nothing. The parent id
     * is a string parsed with Integer.valueOf, so a non-numeric parent id throws
     * NumberFormatException.
     */
    private void getRestFromSevenRooms() {
        new WNDhttpRequest.Builder(context, "get_city", HttpMethod.GET)
                .addParams("place_id", cityId)
                .addParams("includes", "geo")
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler handler) {
                        City city = new Gson().fromJson(response.toString(), City.class);
                        wndCityId = city.getId() + "";

                        // sevenrooms options are loaded only for city 5843 or its sub-areas
                        if ((city.getId() == 5843) || ((city.getParent() != null) && Integer.valueOf(city.getParent().getId()) == 5843)) {
                            loadSevenRoomsReservableOptions();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject response) {

                    }
                });
    }

    /**
     * Blocking GET with a fixed Authorization header, so it must run off the main thread, where
     * Android rejects network calls. For status 200 or 201 it returns the body, with every line
     * followed by a newline; otherwise it returns null. An IOException is logged and turned into
     * null rather than thrown.
     */
    public String getJSON(String url) throws IOException {
        String response = null;
        String jsonString = "";
        HttpURLConnection urlConnection = null;

        try {
            URL anUrl = new URL(url);
            urlConnection = (HttpURLConnection) anUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Authorization",
                    "PlatformAPI client_id=\"YOUR_RESY_CLIENT_ID\"");
            urlConnection.getInputStream();

            int code = urlConnection.getResponseCode();
            if (code == 200 || code == 201) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                urlConnection.getInputStream()));
                StringBuilder responseOutput = new StringBuilder();
                String output = "";
                while ((output = reader.readLine()) != null) {
                    responseOutput.append(output + "\n");
                }
                reader.close();
                //JSON output
                jsonString = responseOutput.toString();

                return jsonString;
            } else {
                return null;
            }
        } catch (IOException e) {
            Log.e("TAG", "response: " + e.getMessage());
        } finally {
            // disconnect runs in finally on every path, including both early returns and the
            // caught IOException.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    Log.e("TAG", "response: " + e.getMessage());
                }
            }
        }

        return response;
    }

    /**
     * Lists reservation-enabled restaurants of wndCityId, sorted by the -score key, from offset 0,
     * with the current cuisine and neighbourhood filters. The progress bar is shown before the
     * request and hidden on success and on failure.
     */
    private void getRestsOpenTableRests() {
        final Integer trueValue = 1;
        showProgressBar(true);

        new WNDhttpRequest.Builder(context, "list_restaurants", HttpMethod.GET)
                .addParams("min_posts", trueValue)
                .addParams("sort", "-score")
                .addParams("offset", 0)
                .addParams("reservation_enabled", trueValue)
                .addParams("city_id", wndCityId)
                .addParams("cuisine_ids", cusine_ids)
                .addParams("neighborhood_ids", hood_ids)
                .build(new OnServerResponseListener() {

                    @Override
                    public void onSuccess(JSONObject response, Handler handler) {
                        try {
                            JSONArray restsArray = response.getJSONArray("restaurants");
                            Type type = new TypeToken<ArrayList<Restaurant>>() {
                            }.getType();
                            ArrayList<Restaurant> temp = new Gson().fromJson(restsArray.toString(), type);
                            for (int i = 0; i < temp.size(); i++) {
                                // Keeps only rows with Resy id 0, no SevenRooms id and a nonzero
                                // OpenTable id. displayRestaurant routes exactly these to
                                // opentableContainer with the check button.
                                if (temp.get(i).getResy_id() == 0
                                        && temp.get(i).getSevenrooms_id() == null
                                        && temp.get(i).getOpentable_id() != 0) {
                                    displayRestaurant(temp.get(i));
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        showProgressBar(false);
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        showProgressBar(false);
                    }
                });
    }

    /**
     * Inflates one row, fills its image, name, location and cuisines, and adds it to a container
     * chosen by the restaurant's ids. A restaurant that has a Resy or SevenRooms id but no
     * available times is built and then never attached.
     */
    private void displayRestaurant(final Restaurant restaurant) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.reservation_list_item, null, false);
        String imgUrl = restaurant.getLead_thumbnail_url();

        if (null != imgUrl && !imgUrl.startsWith("http")) {
            imgUrl = "http://" + imgUrl;
        }

        ImageView ivResturant = (ImageView) view.findViewById(R.id.ivResturant);
        TextView tvRestaurant = (TextView) view.findViewById(R.id.tvRestaurant);
        TextView tvDescription = (TextView) view.findViewById(R.id.tvDescription);
        TextView tvLocation = (TextView) view.findViewById(R.id.tvLocation);
        LinearLayout list_item_container = (LinearLayout) view.findViewById(R.id.list_item_container);
        RecyclerView hoursRecycler = (RecyclerView) view.findViewById(R.id.hoursRecycler);
        final Button btn = (Button) view.findViewById(R.id.checkBtn);

        Picasso.with(context).load(imgUrl).placeholder(R.drawable.search_restaurant_placeholder).into(ivResturant);
        tvRestaurant.setText(restaurant.getName());
        // Country falls back to an empty string when the city or its country is missing. The
        // address is joined to it by the separator character with no spaces around it.
        String country = restaurant.getCity() != null ? restaurant.getCity().getCountry() : "";
        tvLocation.setText(restaurant.getAddress() + new String(Character.toChars(183)) + (country == null ? "" : country));
        Cuisine[] cuisines = restaurant.getCuisines();
        String cusines = "";
        // Each cuisine adds a space, its name, a space and the separator. The substring below
        // drops only the final separator, so cuisines A and B give " A <sep> B ", still with a
        // leading and a trailing space. With no cuisines the text stays empty.
        for (int i = 0; i < cuisines.length; i++) {
            cusines += " " + cuisines[i].getName() + " " + new String(Character.toChars(183));
        }
        tvDescription.setText(cusines.length() > 0 ? cusines.substring(0, cusines.length() - 1) : cusines);

        list_item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFragment(RestaurantFragment.getInstance(restaurant.getId()), true, true, false);
            }
        });

        // Only a restaurant with no Resy id and no SevenRooms id gets the check button and is
        // attached to opentableContainer. A restaurant with Resy times is attached to
        // resyContainer.
        if (restaurant.getResy_id() == 0 && restaurant.getSevenrooms_id() == null) {
            hoursRecycler.setVisibility(View.GONE);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check button opens a dialog whose MyWebView loads the restaurant's
                    // OpenTable profile with JavaScript on. Setting a plain WebViewClient keeps
                    // the pages followed from links inside that view instead of passing them to
                    // another app.
                    View loginView = ((Activity) context).getLayoutInflater().inflate(R.layout.resy_login_dialog, null);
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setView(loginView);
                    final AlertDialog dialog = alert.create();

                    MyWebView webView = (MyWebView) loginView.findViewById(R.id.webView);
                    WebSettings settings = webView.getSettings();
                    settings.setJavaScriptEnabled(true);

                    webView.loadUrl("https://www.opentable.com/restaurant/profile/" + restaurant.getOpentable_id() + ",16780");
                    webView.setWebViewClient(new WebViewClient());
                    dialog.show();
                }
            });

            opentableContainer.addView(view);
        } else if (restaurant.getAvailableTimes() != null) {
            resyContainer.addView(view);
        }
    }

    /**
     * Asks the server for SevenRooms availability for the current party size and date, and passes
     * every returned restaurant to displayRestaurant, which places each one by its ids. The
     * progress bar is hidden on both outcomes.
     */
    private void loadSevenRoomsReservableOptions() {
        showProgressBar(true);

        new WNDhttpRequest.Builder(context, "search_sevenrooms_availability", HttpMethod.GET)
                .addParams("restaurant_id", "")
                .addParams("party_size", numOfSits)
                .addParams("date", dateOfReservation)
                .build(new OnServerResponseListener() {

                    @Override
                    public void onSuccess(JSONObject response, Handler handler) {
                        try {
                            JSONArray restsArray = response.getJSONArray("restaurants");
                            Type type = new TypeToken<ArrayList<Restaurant>>() {
                            }.getType();
                            ArrayList<Restaurant> temp = new Gson().fromJson(restsArray.toString(), type);
                            for (int i = 0; i < temp.size(); i++) {
                                displayRestaurant(temp.get(i));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        showProgressBar(false);
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        showProgressBar(false);
                    }
                });
    }

    /**
     * Builds three chips in fixed order: index 0 wanna try, index 1 hood, index 2 cuisine.
     * setHoodIds and setCusine_ids address chips 1 and 2 by index, so this order must stay as it
     * is.
     */
    private void loadReservationsFilters() {
        mapFilters = new ArrayList<>();
        mapFilters.add(new MapFilter("wanna try", R.drawable.white_wanna_try, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wanna try only toggles its own selected state and icon. It changes no filter
                // string and starts no reload.
                mapFilters.get(0).setSelected(!mapFilters.get(0).isSelected());
                if (mapFilters.get(0).isSelected()) {
                    mapFilters.get(0).setImageURl(R.drawable.blue_wanna_try);
                } else {
                    mapFilters.get(0).setImageURl(R.drawable.white_wanna_try);
                }
                adapter.notifyItemChanged(0);
            }
        }));
        mapFilters.add(new MapFilter("hood", R.drawable.place, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The neighbourhood screen gets the current hood_ids and wndCityId and this
                // fragment through setReservationFragment. setHoodIds is this fragment's public
                // entry for applying the chosen ids.
                HoodFilterFragment fragment = new HoodFilterFragment();
                Bundle bundle = new Bundle();
                bundle.putString("hood_ids", hood_ids);
                bundle.putString("wnd_city_id", wndCityId);
                fragment.setArguments(bundle);
                fragment.setReservationFragment(ReservationsFragment.this);
                changeFragment(fragment, true, false, false);
            }
        }));

        mapFilters.add(new MapFilter("cuisine", R.drawable.white_cuisine, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cuisine screen is the shared LocationSearchMapFilters in its
                // reservationCuisine mode. It gets the current cusine_ids and this fragment;
                // setCusine_ids applies the result.
                LocationSearchMapFilters fragment = new LocationSearchMapFilters();
                Bundle bundle = new Bundle();
                bundle.putString("type", "reservationCuisine");
                bundle.putString("cuisine_ids", cusine_ids);
                fragment.setArguments(bundle);
                fragment.setReservationFragment(ReservationsFragment.this);
                changeFragment(fragment, true, false, false);
            }
        }));

        // The adapter is created after all three chips are in the list and shares that list, so
        // later setSelected calls plus notifyItemChanged redraw the chip in place.
        adapter = new MapFiltersAdapter(context, mapFilters);
        filtersRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        filtersRecycler.setAdapter(adapter);
    }

    /**
     * Only the okay button changes state. It sets the label from dates and sets dateOfReservation
     * to today plus the picker index. No reload starts; the new day is used by the next reload.
     */
    private void showDatesPicker() {
        View dialogView = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_choose_date, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setView(dialogView);
        final AlertDialog dialog = alert.create();

        TextView tv_dialog_title = (TextView) dialogView.findViewById(R.id.tv_dialog_title);
        tv_dialog_title.setText("When are you going?");

        final NumberPicker datesPicker = (NumberPicker) dialogView.findViewById(R.id.datesPicker);
        loadDates(datesPicker);

        Button btn_cancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btn_okay = (Button) dialogView.findViewById(R.id.btn_okay);
        btn_okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvDate.setText(dates[datesPicker.getValue()]);
                // The calendar is rebuilt from now rather than from the earlier choice, so the
                // index is always an offset from today. Index 3 gives today plus 3 days, matching
                // dates[3], the second formatted entry after Today and Tomorrow.
                calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_YEAR, datesPicker.getValue());
                dateOfReservation = simpleDateFormat.format(calendar.getTime());
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Fills ten entries: Today, Tomorrow, then 8 days formatted as short stand-alone month and
     * day, starting two days ahead. Index i therefore always means today plus i days, from 0 to 9.
     */
    private void loadDates(NumberPicker datesPicker) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 2);
        SimpleDateFormat dateFormat = new SimpleDateFormat("LLL dd");

        String dts = "Today,Tomorrow";
        for (int i = 0; i < 8; i++) {
            dts += "," + dateFormat.format(calendar.getTime());
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Splitting on commas works because the "LLL dd" format puts no comma inside a formatted
        // date.
        dates = dts.split(",");

        datesPicker.setMinValue(0);
        datesPicker.setMaxValue(dates.length - 1);
        datesPicker.setDisplayedValues(dates);
        // Wrapping is off, so the wheel stops at Today and at the last day instead of cycling
        // round.
        datesPicker.setWrapSelectorWheel(false);
    }

    /**
     * Reuses the date dialog layout and its datesPicker view for party size. Only okay updates the
     * label and numOfSits, and no reload starts.
     */
    private void showNumbers() {
        View dialogView = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_choose_date, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setView(dialogView);
        final AlertDialog dialog = alert.create();

        TextView tv_dialog_title = (TextView) dialogView.findViewById(R.id.tv_dialog_title);
        tv_dialog_title.setText("How many people?");

        final NumberPicker numbersPicker = (NumberPicker) dialogView.findViewById(R.id.datesPicker);
        loadNumbers(numbersPicker);

        Button btn_cancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btn_okay = (Button) dialogView.findViewById(R.id.btn_okay);
        btn_okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 2 shows "For 3" and sets numOfSits to 3.
                tvPeopleCount.setText("For " + numbers[numbersPicker.getValue()]);
                // picker index 0 stands for one seat
                numOfSits = numbersPicker.getValue() + 1;
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Values 1 to 8 sit at indices 0 to 7, which is why the okay handler adds one to the index.
     */
    private void loadNumbers(NumberPicker datesPicker) {
        String dts = "1,2,3,4,5,6,7,8";
        numbers = dts.split(",");

        datesPicker.setMinValue(0);
        datesPicker.setMaxValue(numbers.length - 1);
        datesPicker.setDisplayedValues(numbers);
        datesPicker.setWrapSelectorWheel(false);
    }

    /**
     * The coordinates are not used; only the City is applied.
     */
    @Override
    public void onListItemClicked(City city, double latitude, double longitude) {
        setCity(city);
    }

    /**
     * Replaces city and cityId, updates the label and runs loadData. That rebuilds the chips with
     * none selected, while hood_ids and cusine_ids keep their values and are sent with the reload.
     */
    public void setCity(City destiCity) {
        city = destiCity;
        cityId = String.valueOf(city.getId());
        cityName = city.getName();
        tvCityName.setText("" + cityName);
        loadData();
    }

    /**
     * Shows the clear button only while the adapter reports that some chip is still on.
     */
    private void manageClearFiltersBtnVisibility() {
        if (adapter.isAllFiltersOff()) {
            btnCancelFilters.setVisibility(View.GONE);
        } else {
            btnCancelFilters.setVisibility(View.VISIBLE);
        }
    }

    private void showProgressBar(boolean visibility) {
        largeProgressBar.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * The argument must not be null, because isEmpty is called on it. An empty string unselects
     * chip 2 and lets the adapter decide the clear button. Any other value selects the chip, sets
     * its icon and forces the clear button on. Both paths reload with clear.
     */
    public void setCusine_ids(String cusine_ids) {
        this.cusine_ids = cusine_ids;
        if (cusine_ids.isEmpty()) {
            mapFilters.get(2).setSelected(false);
            adapter.notifyItemChanged(2);
            manageClearFiltersBtnVisibility();
        } else {
            mapFilters.get(2).setSelected(true);
            mapFilters.get(2).setImageURl(R.drawable.blue_chef_hat);
            adapter.notifyItemChanged(2);
            btnCancelFilters.setVisibility(View.VISIBLE);
        }

        loadReservableRestaurants(true);
    }

    /**
     * Same rules as setCusine_ids for chip 1: the argument must not be null, an empty string
     * unselects the chip, and any other value selects it with its icon and shows the clear button.
     * Both paths reload with clear.
     */
    public void setHoodIds(String hood_ids) {
        this.hood_ids = hood_ids;
        if (hood_ids.isEmpty()) {
            mapFilters.get(1).setSelected(false);
            adapter.notifyItemChanged(1);
            manageClearFiltersBtnVisibility();
        } else {
            mapFilters.get(1).setSelected(true);
            mapFilters.get(1).setImageURl(R.drawable.pin_dark);
            adapter.notifyItemChanged(1);
            btnCancelFilters.setVisibility(View.VISIBLE);
        }

        loadReservableRestaurants(true);
    }
}
