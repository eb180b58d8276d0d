/*
 * Shows the restaurants that can be booked for a chosen day, party size, city and set of filters,
 * and lets the user change each of these. Every change leads to loadReservableRestaurants. That
 * method clears the per-source lists and starts asynchronous lookups through startResyRequest and,
 * for one city group, startSevenRoomsRequest. Open Table lookups are then started from inside
 * those callbacks. Each callback fills its own list and sets a done flag, and the callback that
 * finds a partner flag already set calls combineData. combineData refills finalResturants, the
 * list given to the recycler adapter, and clears the flags. An upward swipe collapses the header
 * into a one-line title and a tap on the title expands it; analytics events go through the static
 * mTracker set in onResume.
 */
package com.elmenia.main.reservations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.map.LocationSearchMapFilters;
import com.elmenia.main.map.MapFiltersAdapter;
import com.elmenia.main.search.location.SearchLocationFragment;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.ResyHttpRequest;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.location.LocationSearchableFragment;
import com.elmenia.util.location.MemberLocationStatus;
import com.elmenia.util.models.City;
import com.elmenia.util.models.MapFilter;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Restaurant;
import com.elmenia.util.models.ResyReservationTime;
import com.elmenia.util.models.TimeSlot;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being a BaseFragment, this class is a LocationSearchableFragment, so a location picker
 * given this instance can hand a chosen city back through onListItemClicked.
 */
public class NewReservationFragment extends BaseFragment implements LocationSearchableFragment {

    /**
     * Static, so one tracker is shared by every instance; onResume assigns it, and the click
     * handlers and onListItemClicked read it, so they depend on onResume having run before any of
     * them fires.
     */
    public static Tracker mTracker;
    private AnalyticsApplication analytics;

    private Handler handler;
    private RecyclerView filtersRecycler, restaurantsRecycler;
    private LinearLayout dateContainer, numberContainer, titleContainer, restsNotFoundContainer, cityConatiner;
    private ImageView btn_cancel, ivPin, btnCancelFilters;
    private ProgressBar largeProgressBar;
    private TextView tvCityName, tvDate, tvPeopleCount, tvTitle, searchByNameBtn;
    private ReservationRestaurantsAdapter restaurantsAdapter;
    private MapFiltersAdapter adapter;
    private Calendar calendar;
    private SimpleDateFormat simpleDateFormat;
    /**
     * The day sent to every lookup, formatted yyyy-MM-dd. It starts as today and changes only when
     * a date is confirmed in the date picker.
     */
    private String dateOfReservation;
    /**
     * Labels shown by the two pickers; a picker's selected index reads directly into these arrays
     * when OK is pressed.
     */
    private String[] dates, numbers;
    /**
     * touchStartY holds the raw Y of the last ACTION_DOWN on either touch-watched view and is
     * shared by both listeners; numOfSits is the party size sent as num_seats and party_size, 2
     * until the user picks another.
     */
    private int touchStartY = 0, numOfSits, offset = 0, checksCounter = 0;
    /**
     * The three done flags record which sources of the current load have reported; arrowRotated is
     * true while the header is collapsed; newYork decides which flag the Resy callbacks wait on.
     */
    private boolean arrowRotated, resyDone = false, newYork = false, sevenDone = false, openDone;
    /**
     * Sent as cuisine_ids and neighborhood_ids on every backend lookup; an empty string means that
     * filter is off.
     */
    private String hood_ids = "", cuisine_ids = "";

    private City city;
    private String cityId, cityName, wndCityId;

    private SharedPreferences preferences;
    private double lat, lon;
    private String locationName;

    /**
     * Holds three filters in a fixed order, wanna try at 0, hood at 1 and cuisine at 2, and the
     * rest of the class reaches them by these indexes.
     */
    private ArrayList<MapFilter> mapFilters;
    /**
     * One list per source for the current load, plus finalResturants, the list handed to the
     * adapter, which combineData clears and refills in place before notifying it.
     */
    private ArrayList<Restaurant> resyRestaurants, sevenRoomsRestaurants, openTableRestaurants, finalResturants;

    /**
     * Android recreates fragments through a public no-argument constructor, so all setup lives in
     * onFirstTime instead.
     */
    public NewReservationFragment() {

    }

    @Override
    public void onResume() {
        super.onResume();
        analytics = (AnalyticsApplication) getActivity().getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("Resy_Reservations-MainScreenEntered");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void loadData() {
        loadReservationsFilters();
        if (checkLocationExist()) {
            lat = Member.getMemberLocation().getLatitude();
            lon = Member.getMemberLocation().getLongitude();
            city = Member.getMemberCity();
            if (city != null) {
                cityId = String.valueOf(city.getId());
                tvCityName.setText(city.getName());
                loadReservableRestaurants();
            }
        } else {
            // The reply is read for lat and lon keys; a reply without them throws JSONException,
            // which is only logged, so no load starts.
            com.elmenia.util.location.Location.fetchLocationFromAPI(new OnServerResponseListener() {
                @Override
                public void onSuccess(JSONObject response, Handler handler) {
                    try {
                        lat = response.getDouble("lat");
                        lon = response.getDouble("lon");
                        Location location = new Location("ip-api");
                        location.setLatitude(lat);
                        location.setLongitude(lon);
                        // Only when Member accepts the new location is the member's city refreshed
                        // and read back; if setMemberLocation returns false the fragment keeps its
                        // current city and does not load.
                        if (Member.setMemberLocation(location)) {
                            Member.updateMemberLocation(city);
                            Member.setMemberLocationStatus(MemberLocationStatus.LOCATION_ARRIVED);
                            city = Member.getMemberCity();
                            cityId = String.valueOf(city.getId());
                            // The load is posted through the handler passed with the response
                            // rather than called directly inside this callback.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadReservableRestaurants();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        Log.d("TAG", "Reservation fetchLocationIpApi catch error: " + e);
                    }
                }

                @Override
                public void onFailure(JSONObject response) {
                    Log.d("TAG", "Reservation fetchLocationIpApi onFailure error: " + response);
                    // The toast is the only feedback; no retry follows and the list stays as it
                    // was.
                    Toast.makeText(context, "can't get location", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * True exactly when Member holds a location; the member's city is not checked here, which is
     * why loadData tests it separately.
     */
    private boolean checkLocationExist() {
        if (Member.getMemberLocation() != null) {
            return true;
        }
        return false;
    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reservations_new, container, false);
        findViews(view);
        setListeners();
        handler = new Handler();
        resyRestaurants = new ArrayList<>();
        sevenRoomsRestaurants = new ArrayList<>();
        openTableRestaurants = new ArrayList<>();
        finalResturants = new ArrayList<>();
        preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Saved coordinates are stored as floats and widened to double here; 0 is used when
        // nothing was saved.
        lon = preferences.getFloat("lon", 0);
        lat = preferences.getFloat("lat", 0);
        cityId = getArguments().getString("city_id");
        locationName = getArguments().getString("city_name");
        tvCityName.setText(locationName);
        // This may be null here; loadData and setCity replace it before a load uses it.
        city = Member.getMemberCity();
        numOfSits = 2;
        calendar = Calendar.getInstance();
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateOfReservation = simpleDateFormat.format(calendar.getTime());

        // The adapter receives the seat count and date as values, so later changes must be pushed
        // to it through setNumOfSits and setDateOfReservation, as the two picker dialogs do.
        restaurantsAdapter = new ReservationRestaurantsAdapter(context, finalResturants, this, numOfSits, dateOfReservation);
        restaurantsRecycler.setLayoutManager(new LinearLayoutManager(context));
        restaurantsRecycler.setAdapter(restaurantsAdapter);
        return view;
    }

    /**
     * Looks up each view once into the fields; it must run before setListeners, which attaches
     * handlers to these fields.
     */
    private void findViews(View v) {
        filtersRecycler = (RecyclerView) v.findViewById(R.id.recyclerFilters);
        cityConatiner = (LinearLayout) v.findViewById(R.id.cityConatiner);
        dateContainer = (LinearLayout) v.findViewById(R.id.dateContainer);
        numberContainer = (LinearLayout) v.findViewById(R.id.numberContainer);
        titleContainer = (LinearLayout) v.findViewById(R.id.titleContainer);
        restsNotFoundContainer = (LinearLayout) v.findViewById(R.id.restsNotFoundContainer);
        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        tvDate = (TextView) v.findViewById(R.id.tvDate);
        tvPeopleCount = (TextView) v.findViewById(R.id.tvPeopleCount);
        tvCityName = (TextView) v.findViewById(R.id.tvCityName);
        btn_cancel = (ImageView) v.findViewById(R.id.btn_cancel);
        ivPin = (ImageView) v.findViewById(R.id.ivPin);
        searchByNameBtn = (TextView) v.findViewById(R.id.searchByNameBtn);
        btnCancelFilters = (ImageView) v.findViewById(R.id.btnCancelFilters);
        largeProgressBar = (ProgressBar) v.findViewById(R.id.large_progress_bar);
        restaurantsRecycler = (RecyclerView) v.findViewById(R.id.restaurantsRecycler);
    }


    /**
     * Attaches every header, list and filter-reset handler; several of them share touchStartY and
     * arrowRotated, which track the collapsed or expanded state of the header.
     */
    private void setListeners() {

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the header is collapsed, this button reuses the title's click handler to
                // expand it again; it closes the fragment only while the header is expanded.
                if (!arrowRotated) {
                    closeFragment();
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Resy-Reservations")
                            .setAction("Pressed-Exit")
                            .build());
                } else {
                    tvTitle.callOnClick();
                }
            }
        });

        dateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatesPicker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Resy-Reservations")
                        .setAction("Pressed-DiningDate")
                        .build());
            }
        });

        numberContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNumbers();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Resy-Reservations")
                        .setAction("Pressed-NumDiners")
                        .build());
            }
        });

        searchByNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name search receives cityId, the string form of the city id, and none of the
                // date, seat or filter settings.
                ReservationsSearchPlacesFragment fragment = new ReservationsSearchPlacesFragment();
                fragment.setCityId(cityId);
                changeFragment(fragment, true, true, false);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Resy-Reservations")
                        .setAction("Pressed-Search")
                        .build());
            }
        });

        cityConatiner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this fragment as the LocationSearchableFragment; onListItemClicked below
                // is this class's side of that interface.
                changeFragment(SearchLocationFragment.getInstance(NewReservationFragment.this), true, true, false);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Resy-Reservations")
                        .setAction("PressedChangeLocation")
                        .setAction("PressedChangeLocation")
                        .build());
            }
        });


        // Collapses the header on the first upward drag over the list. dy is the current raw Y
        // minus the ACTION_DOWN Y, so a drag from 800 to 760 gives -40 and collapses, while a
        // downward drag gives a positive value and does nothing.
        restaurantsRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchStartY = (int) event.getRawY();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int dy = (int) event.getRawY() - touchStartY;
                    if (dy < 0) {
                        // The arrowRotated guard stops later MOVE events in the same drag from
                        // repeating the animation and rebuilding the title.
                        if (!arrowRotated) {
                            btn_cancel.animate().rotation(90).start();
                            dateContainer.setVisibility(View.GONE);
                            numberContainer.setVisibility(View.GONE);
                            cityConatiner.setVisibility(View.GONE);
                            searchByNameBtn.setVisibility(View.GONE);
                            titleContainer.setVisibility(View.VISIBLE);
                            // The collapsed title joins date, party size and city, separated by
                            // the character with code point 183 and a space on each side.
                            tvTitle.setText(tvDate.getText()
                                    + " " + new String(Character.toChars(183)) + " " +
                                    tvPeopleCount.getText()
                                    + " " + new String(Character.toChars(183)) + " " +
                                    tvCityName.getText());
                            arrowRotated = true;
                        }
                    }
                }
                // Returning true consumes the event while the date row is still shown, so the list
                // does not scroll until the header has collapsed; after that the list handles the
                // touch itself.
                if (dateContainer.getVisibility() == View.VISIBLE) {
                    return true;
                }
                return false;
            }
        });

        // Gives the empty-results view the same collapse, but decides on ACTION_UP and without the
        // arrowRotated guard, so every upward swipe repeats it. Returning true for ACTION_DOWN is
        // what lets the later ACTION_UP reach this listener.
        restsNotFoundContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchStartY = (int) event.getRawY();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int dy = (int) event.getRawY() - touchStartY;
                    if (dy < 0) {
                        // The empty-results view hides itself only when the header was still
                        // expanded, so a swipe while already collapsed leaves it visible.
                        if (dateContainer.getVisibility() == View.VISIBLE) {
                            restsNotFoundContainer.setVisibility(View.GONE);
                        }
                        btn_cancel.animate().rotation(90).start();
                        arrowRotated = true;
                        dateContainer.setVisibility(View.GONE);
                        numberContainer.setVisibility(View.GONE);
                        cityConatiner.setVisibility(View.GONE);
                        searchByNameBtn.setVisibility(View.GONE);
                        titleContainer.setVisibility(View.VISIBLE);
                        tvTitle.setText(tvDate.getText()
                                + " " + new String(Character.toChars(183)) + " " +
                                tvPeopleCount.getText()
                                + " " + new String(Character.toChars(183)) + " " +
                                tvCityName.getText());
                    }
                }
                return true;
            }
        });

        // Expands the header and undoes each change the collapse made. The title row becomes
        // INVISIBLE rather than GONE, so it keeps its space in the layout.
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

        // Clears all three filters at once and reloads. The icons at indexes 0 to 2 are reset by
        // position, so this depends on the order built in loadReservationsFilters and on
        // mapFilters already existing.
        btnCancelFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cuisine_ids = "";
                hood_ids = "";
                btnCancelFilters.setVisibility(View.GONE);
                for (int i = 0; i < mapFilters.size(); i++) {
                    mapFilters.get(i).setSelected(false);
                }
                mapFilters.get(0).setImageURl(R.drawable.white_wanna_try);
                mapFilters.get(1).setImageURl(R.drawable.place);
                mapFilters.get(2).setImageURl(R.drawable.white_cuisine);
                adapter.notifyDataSetChanged();
                loadReservableRestaurants();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Resy-Reservations")
                        .setAction("PressedResetFilters")
                        .build());
            }
        });
    }

    /**
     * Builds the three filters in the order the rest of the class indexes them. The wanna-try
     * filter toggles in place and reloads. The hood and cuisine filters open a picker fragment
     * with the current ids and this fragment and do not reload themselves; their loads come from
     * setHoodIds and setCuisine_ids.
     */
    private void loadReservationsFilters() {
        mapFilters = new ArrayList<>();
        mapFilters.add(new MapFilter("wanna try", R.drawable.white_wanna_try, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the selection and swaps the icon to match it, then redraws only item 0.
                mapFilters.get(0).setSelected(!mapFilters.get(0).isSelected());
                if (mapFilters.get(0).isSelected()) {
                    mapFilters.get(0).setImageURl(R.drawable.blue_wanna_try);
                } else {
                    mapFilters.get(0).setImageURl(R.drawable.white_wanna_try);
                }
                adapter.notifyItemChanged(0);
                // Every lookup started by this reload checks this flag to decide whether to add
                // the wanted_by member id.
                loadReservableRestaurants();
                manageClearFiltersBtnVisibility();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Resy-Reservations")
                        .setAction("PressedWannaTryButton")
                        .build());
            }
        }));

        mapFilters.add(new MapFilter("hood", R.drawable.place, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HoodFilterFragment fragment = new HoodFilterFragment();
                Bundle b = new Bundle();
                b.putString("hood_ids", hood_ids);
                // The picker gets the id from the city object rather than the cityId string, so
                // city must be set before the hood filter is tapped.
                b.putString("wnd_city_id", String.valueOf(city.getId()));
                fragment.setArguments(b);
                fragment.setNewReservationFragment(NewReservationFragment.this);
                changeFragment(fragment, true, false, false);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Resy-Reservations")
                        .setAction("PressedHoodButton")
                        .build());
            }
        }));

        mapFilters.add(new MapFilter("cuisine", R.drawable.white_cuisine, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationSearchMapFilters fragment = new LocationSearchMapFilters();
                Bundle args = new Bundle();
                args.putString("type", "reservationCuisine");
                args.putString("cuisine_ids", cuisine_ids);
                fragment.setArguments(args);
                fragment.setNewReservationFragment(NewReservationFragment.this);
                changeFragment(fragment, true, false, false);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Resy-Reservations")
                        .setAction("PressedCuisineButton")
                        .build());
            }
        }));
        adapter = new MapFiltersAdapter(context, mapFilters);
        filtersRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        filtersRecycler.setAdapter(adapter);
    }

    /**
     * Public entry that packs a chosen time slot, seat count, date and restaurant name into
     * arguments for ResyConfirmationDialog and shows it without a tag.
     */
    public void openResyDialog(int timeId, String time, int numOfSeats, String date, String restaurantName) {
        ResyConfirmationDialog dialog = new ResyConfirmationDialog();
        Bundle b = new Bundle();
        b.putInt("time_id", timeId);
        b.putString("time_slot", time);
        b.putInt("num_of_seats", numOfSeats);
        b.putString("date", date);
        b.putString("restaurant_name", restaurantName);
        dialog.setArguments(b);
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Starts a fresh load for the current city, seats, date and filters, and keeps the spinner up
     * until combineData hides it. Every branch starts startResyRequest. Only a city with id 5843,
     * or one whose parent has that id, also starts startSevenRoomsRequest and sets newYork. city
     * must be non-null here because its id is read.
     */
    private void loadReservableRestaurants() {
        showProgressBar(true);
        clearOldData();
        // Clears the flags so a callback from this load cannot pair with a flag left over from an
        // earlier load that never merged.
        resyDone = sevenDone = openDone = false;
        // Coordinates, seat count and the yyyy-MM-dd day go straight into the query; with four
        // seats the query carries num_seats=4.
        final String url = "https://platform.resy.com/1/reservation/find?long="
                + lon + "&lat=" + lat + "&num_seats=" + numOfSits + "&day=" + dateOfReservation;
        // A city with no parent is tested on its own id alone.
        if (city.getId() != 5843 && (city.getParent() == null || city.getParent().getId() != 5843)) {
            newYork = false;
            startResyRequest(url);
        } else {
            newYork = true;
            startSevenRoomsRequest();
            startResyRequest(url);
        }
    }

    /**
     * finalResturants is not touched here, so the previous results stay on screen until
     * combineData replaces them.
     */
    private void clearOldData() {
        sevenRoomsRestaurants.clear();
        resyRestaurants.clear();
        openTableRestaurants.clear();
    }

    /**
     * Asks the backend endpoint search_sevenrooms_availability for restaurants with open slots at
     * the current party size and date, sending the session cookie and the active filters. Each
     * restaurant's timeslots array is parsed into TimeSlot objects and attached by array position.
     */
    private void startSevenRoomsRequest() {
        WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(context, "search_sevenrooms_availability", HttpMethod.GET)
                .addParams("party_size", numOfSits)
                .addParams("date", dateOfReservation)
                .addParams("cuisine_ids", cuisine_ids)
                .addParams("neighborhood_ids", hood_ids)
                .sendCookie();

        if (mapFilters.get(0).isSelected()) {
            builder.addParams("wanted_by", Member.getCurrentMember().getId());
        }
        builder.build(new OnServerResponseListener() {
            @Override
            public void onSuccess(JSONObject response, Handler handler) {
                Log.d("TAG", "startSevenRoomsRequest onSuccess");
                try {
                    JSONArray array = response.getJSONArray("restaurants");
                    // The TypeToken keeps the ArrayList<Restaurant> element type, which Gson needs
                    // in order to build Restaurant objects rather than generic maps.
                    Type listType = new TypeToken<ArrayList<Restaurant>>() {
                    }.getType();
                    final List<Restaurant> list = new Gson().fromJson(array.toString(), listType);
                    for (int i = 0; i < list.size(); i++) {
                        // list and array share positions, so JSON entry i supplies the time slots
                        // for restaurant i.
                        JSONArray timeslots = array.getJSONObject(i).getJSONArray("timeslots");
                        ArrayList<TimeSlot> slots = new ArrayList<>();
                        for (int j = 0; j < timeslots.length(); j++) {
                            TimeSlot slot = new Gson().fromJson(timeslots.get(j).toString(), TimeSlot.class);
                            slots.add(slot);
                        }
                        list.get(i).setTimeSlots(slots);
                    }
                    Log.d("TAG", "sevenRooms list size: " + list.size());
                    sevenRoomsRestaurants.clear();
                    sevenRoomsRestaurants.addAll(list);
                    // Merges if a partner source has already reported. In a newYork load, that
                    // partner is the Resy lookup, or Open Table when Resy found nothing or failed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sevenDone = true;
                            synchronized (this) {
                                if (resyDone || openDone) {
                                    combineData();
                                    Log.d("TAG", "combine data called from sevenRoomsRequest");
                                }
                            }
                        }
                    });

                } catch (JSONException e) {
                    // A malformed reply still marks this source done, with sevenRoomsRestaurants
                    // left as cleared, so the other source can still merge.
                    Log.d("TAG", "startSevenRoomsRequest catch error: " + e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sevenDone = true;
                            if (resyDone || openDone) {
                                combineData();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(JSONObject response) {
                // Failure is handled inline without posting, and marks the source done with an
                // empty list.
                Log.d("TAG", "startSevenRoomsRequest onFailure error: " + response);
                sevenDone = true;
                if (resyDone || openDone) {
                    combineData();
                }
            }
        });
    }

    /**
     * Queries Resy availability, then turns the returned venues into the app's own restaurant
     * records through a list_restaurants call keyed by foursquare id, and attaches each venue's
     * reservation times. Both branches parse the reply the same way; they differ in when Open
     * Table is queried and in which flag the merge waits on.
     */
    private void startResyRequest(String url) {
        new ResyHttpRequest.Builder(context, url, HttpMethod.GET).build(new OnServerResponseListener() {
            @Override
            public void onSuccess(JSONObject response, Handler handler) {
                Log.d("TAG", "startResyRequest onSuccess");
                if (newYork) {
                    try {
                        JSONArray resyArray = response.getJSONArray("available");
                        String foursquareIds = "";
                        // Maps each foursquare id to its parsed times; a repeated id keeps only
                        // the times seen last, though it is listed twice in the id string.
                        HashMap<String, ArrayList<ResyReservationTime>> resyTimesHashMap = new HashMap<>();
                        // The length check means the id string always ends in a comma, so the
                        // substring below has one to remove.
                        if (resyArray.length() > 0) {
                            for (int i = 0; i < resyArray.length(); i++) {
                                JSONObject res = (JSONObject) resyArray.get(i);
                                // Each entry must carry id.foursquare and reservations; a missing
                                // key throws JSONException, which the catch below only logs.
                                String foursquareId = res.getJSONObject("id").getString("foursquare");
                                JSONArray reservationTimesArray = res.getJSONArray("reservations");
                                ArrayList<ResyReservationTime> availableTimes = new ArrayList<>();
                                for (int j = 0; j < reservationTimesArray.length(); j++) {
                                    ResyReservationTime time = new Gson().fromJson(reservationTimesArray.get(j).toString(), ResyReservationTime.class);
                                    availableTimes.add(time);
                                }
                                foursquareIds += foursquareId + ",";
                                resyTimesHashMap.put(foursquareId, availableTimes);
                            }
                            // Drops the trailing comma: ids a and b build "a,b," and become "a,b".
                            final String finalFoursquareIds = foursquareIds.substring(0, foursquareIds.length() - 1);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Sends only the ids Resy returned, with the same cuisine,
                                    // hood and wanted_by filters as the other lookups, so the
                                    // filters also narrow the Resy venues.
                                    WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(context, "list_restaurants", HttpMethod.GET)
                                            .addParams("foursquare_ids", finalFoursquareIds)
                                            .addParams("cuisine_ids", cuisine_ids)
                                            .addParams("neighborhood_ids", hood_ids);
                                    if (mapFilters.get(0).isSelected()) {
                                        builder.addParams("wanted_by", Member.getCurrentMember().getId());
                                    }
                                    builder.build(new OnServerResponseListener() {
                                        @Override
                                        public void onSuccess(JSONObject response, Handler handler) {
                                            Log.d("TAG", "startResyRequest WNDRequest onSuccess");
                                            try {
                                                JSONArray array = response.getJSONArray("restaurants");
                                                Type listType = new TypeToken<ArrayList<Restaurant>>() {
                                                }.getType();
                                                final List<Restaurant> list = new Gson().fromJson(array.toString(), listType);
                                                resyRestaurants.clear();
                                                resyRestaurants.addAll(list);
                                                // Times are looked up by each returned restaurant's
                                                // foursquare id, not by position; an id with no key
                                                // in the map gets null from the HashMap.
                                                for (int k = 0; k < resyRestaurants.size(); k++) {
                                                    resyRestaurants.get(k).setAvailableTimes(resyTimesHashMap.get(resyRestaurants.get(k).getFoursquare_id()));
                                                }
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // In this branch the merge waits only on sevenDone,
                                                        // because startSevenRoomsRequest was started
                                                        // together with this request.
                                                        resyDone = true;
                                                        synchronized (this) {
                                                            if (sevenDone) {
                                                                combineData();
                                                                Log.d("TAG", "combine data called from resyRequest (newYork)");
                                                            }
                                                        }
                                                    }
                                                });
                                            } catch (JSONException e) {
                                                Log.d("TAG", "startResyRequest WNDRequest catch error: " + e);
                                            }
                                        }

                                        @Override
                                        public void onFailure(JSONObject response) {
                                            Log.d("TAG", "startResyRequest WNDRequest onFailure error: " + response);
                                        }
                                    });
                                }
                            });
                        } else {
                            // An empty Resy reply never reaches the list_restaurants lookup: Open
                            // Table stands in for it and is merged with SevenRooms.
                            Log.d("TAG", "list size == 0 at resy, starting openTable");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startOpenTableRequest();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        Log.d("TAG", "startResyRequest catch error: " + e);
                    }
                } else {
                    // Open Table starts before the Resy reply is even parsed, so both run while
                    // the list_restaurants lookup below is pending.
                    startOpenTableRequest();
                    Log.d("TAG", "not new york starting openTable");
                    try {
                        JSONArray resyArray = response.getJSONArray("available");
                        String foursquareIds = "";
                        HashMap<String, ArrayList<ResyReservationTime>> resyTimesHashMap = new HashMap<>();
                        // Parsed and resolved exactly as in the newYork branch above; only the
                        // flag awaited afterwards differs.
                        if (resyArray.length() > 0) {
                            for (int i = 0; i < resyArray.length(); i++) {
                                JSONObject res = (JSONObject) resyArray.get(i);
                                String foursquareId = res.getJSONObject("id").getString("foursquare");
                                JSONArray reservationTimesArray = res.getJSONArray("reservations");
                                ArrayList<ResyReservationTime> availableTimes = new ArrayList<>();
                                for (int j = 0; j < reservationTimesArray.length(); j++) {
                                    ResyReservationTime time = new Gson().fromJson(reservationTimesArray.get(j).toString(), ResyReservationTime.class);
                                    availableTimes.add(time);
                                }
                                foursquareIds += foursquareId + ",";
                                resyTimesHashMap.put(foursquareId, availableTimes);
                            }
                            final String finalFoursquareIds = foursquareIds.substring(0, foursquareIds.length() - 1);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(context, "list_restaurants", HttpMethod.GET)
                                            .addParams("foursquare_ids", finalFoursquareIds)
                                            .addParams("cuisine_ids", cuisine_ids)
                                            .addParams("neighborhood_ids", hood_ids);
                                    if (mapFilters.get(0).isSelected()) {
                                        builder.addParams("wanted_by", Member.getCurrentMember().getId());
                                    }
                                    builder.build(new OnServerResponseListener() {
                                        @Override
                                        public void onSuccess(JSONObject response, Handler handler) {
                                            Log.d("TAG", "startResyRequest WNDRequest onSuccess");
                                            try {
                                                JSONArray array = response.getJSONArray("restaurants");
                                                Type listType = new TypeToken<ArrayList<Restaurant>>() {
                                                }.getType();
                                                final List<Restaurant> list = new Gson().fromJson(array.toString(), listType);
                                                resyRestaurants.clear();
                                                resyRestaurants.addAll(list);
                                                for (int k = 0; k < resyRestaurants.size(); k++) {
                                                    resyRestaurants.get(k).setAvailableTimes(resyTimesHashMap.get(resyRestaurants.get(k).getFoursquare_id()));
                                                }
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // In this branch the merge waits on Open Table
                                                        // instead of SevenRooms. openDone is set by
                                                        // startOpenTableRequest's success and failure callbacks.
                                                        resyDone = true;
                                                        synchronized (this) {
                                                            if (openDone) {
                                                                combineData();
                                                                Log.d("TAG", "combine data called from resyRequest (notNewYork)");
                                                            }
                                                        }
                                                    }
                                                });
                                            } catch (JSONException e) {
                                                Log.d("TAG", "startResyRequest WNDRequest catch error: " + e);
                                            }
                                        }

                                        @Override
                                        public void onFailure(JSONObject response) {
                                            Log.d("TAG", "startResyRequest WNDRequest onFailure error: " + response);
                                        }
                                    });
                                }
                            });
                        } else {
                            Log.d("TAG", "list size == 0 at resy, merging openTable alone");
                            // With no Resy venues, Resy is marked done with an empty list and the
                            // merge happens at once if Open Table has already answered; otherwise
                            // Open Table's callback merges.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    resyDone = true;
                                    if (openDone) {
                                        combineData();
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        Log.d("TAG", "startResyRequest catch error: " + e);
                    }
                }
            }

            @Override
            public void onFailure(JSONObject response) {
                Log.d("TAG", "startResyRequest onFailure error: " + response);
                // A failed Resy lookup counts as an empty one.
                resyDone = !newYork;
                // Open Table is queried in both branches. In a newYork load resyDone stays false,
                // so Open Table and SevenRooms merge whichever one finds the other's flag set.
                startOpenTableRequest();
            }
        });
    }

    /**
     * Loads the current city's reservation-enabled restaurants from the backend, with min_posts 1,
     * sort -score and offset 0, plus the active filters. Outside the newYork case its flag pairs
     * with resyDone; inside it, with resyDone or sevenDone.
     */
    private void startOpenTableRequest() {
        WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(context, "list_restaurants", HttpMethod.GET)
                .addParams("min_posts", 1)
                .addParams("sort", "-score")
                .addParams("offset", 0)
                .addParams("reservation_enabled", 1)
                .addParams("city_id", city.getId())
                .addParams("cuisine_ids", cuisine_ids)
                .addParams("neighborhood_ids", hood_ids);

        if (mapFilters.get(0).isSelected()) {
            builder.addParams("wanted_by", Member.getCurrentMember().getId());
        }
        builder.build(new OnServerResponseListener() {
            @Override
            public void onSuccess(JSONObject response, Handler handler) {
                Log.d("TAG", "startOpenTableRequest onSuccess");
                try {
                    JSONArray array = response.getJSONArray("restaurants");
                    Type listType = new TypeToken<ArrayList<Restaurant>>() {
                    }.getType();
                    final List<Restaurant> list = new Gson().fromJson(array.toString(), listType);
                    openTableRestaurants.clear();
                    openTableRestaurants.addAll(list);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            openDone = true;
                            synchronized (this) {
                                // If the partner source has not reported yet, this only sets
                                // openDone, and the partner's callback merges when it arrives.
                                if (resyDone || sevenDone) {
                                    Log.d("TAG", "combine data called from openTableRequest (notNewYork)");
                                    combineData();
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    Log.d("TAG", "startOpenTableRequest catch error: " + e);
                }
            }

            @Override
            public void onFailure(JSONObject response) {
                Log.d("TAG", "startOpenTableRequest onFailure error: " + response);
                // Failure counts as an empty result: the flag is set so the merge is not held
                // back, and openTableRestaurants stays cleared.
                openDone = true;
                if (resyDone || sevenDone) {
                    combineData();
                }
            }
        });
    }

    /**
     * Merge step reached once both sources of the current load have reported back.
     */
    private void combineData() {
        // The merged order is Resy, then Open Table outside the id-5843 case, and SevenRooms,
        // Resy, then Open Table inside it; an empty source adds nothing.
        finalResturants.clear();
        // Repeats the city test from loadReservableRestaurants instead of reading newYork, so a
        // city change between load and merge decides the order.
        if (city.getId() != 5843 && (city.getParent() == null || city.getParent().getId() != 5843)) {
            finalResturants.addAll(resyRestaurants);
            finalResturants.addAll(openTableRestaurants);
        } else {
            finalResturants.addAll(sevenRoomsRestaurants);
            finalResturants.addAll(resyRestaurants);
            finalResturants.addAll(openTableRestaurants);
        }
        restaurantsAdapter.notifyDataSetChanged();
        // Scrolls to the top so the new results are shown from their first entry.
        restaurantsRecycler.scrollToPosition(0);
        // After the flags are cleared, any callback arriving later needs a freshly set partner
        // flag before it can merge again.
        resyDone = false;
        sevenDone = false;
        openDone = false;
        Log.d("TAG", "combineData adapter notified");
        showProgressBar(false);
    }

    /**
     * Shows a one-column picker of ten days. On OK, index n becomes today plus n days: index 0 is
     * today and index 3 is three days ahead. The label is copied to tvDate and loading starts
     * again. Cancel only closes the dialog.
     */
    private void showDatesPicker() {
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_choose_date, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_dialog_title);
        tvTitle.setText("When are you going?");
        final NumberPicker datesPicker = (NumberPicker) view.findViewById(R.id.datesPicker);
        loadDates(datesPicker);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnOkay = (Button) view.findViewById(R.id.btn_okay);
        btnOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvDate.setText(dates[datesPicker.getValue()]);
                // The calendar is reset to now before adding, so repeated choices do not pile
                // their offsets on each other.
                calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_YEAR, datesPicker.getValue());
                dateOfReservation = simpleDateFormat.format(calendar.getTime());
                // The adapter holds its own date value, so it is updated before the reload.
                restaurantsAdapter.setDateOfReservation(dateOfReservation);
                loadReservableRestaurants();
                dialog.dismiss();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Resy-Reservations")
                        .setAction("ChangedDate")
                        .build());
            }
        });
        dialog.show();
    }

    /**
     * Builds ten labels: Today, Tomorrow, then eight days starting two days ahead in LLL dd form.
     * Label i always names today plus i days, which is the offset showDatesPicker adds. The labels
     * are gathered in one comma-joined string and split back into the dates array.
     */
    private void loadDates(NumberPicker datesPicker) {
        String datesStr = "Today,Tomorrow";
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 2);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("LLL dd");
        for (int i = 0; i < 8; i++) {
            datesStr += "," + simpleDateFormat.format(cal.getTime());
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        dates = datesStr.split(",");
        datesPicker.setMinValue(0);
        datesPicker.setMaxValue(dates.length - 1);
        datesPicker.setDisplayedValues(dates);
        // Wrapping is off, so scrolling stops at Today and at the last day instead of cycling.
        datesPicker.setWrapSelectorWheel(false);
    }

    /**
     * Reuses the date dialog layout and its datesPicker widget with a different title. Picker
     * index i means i + 1 people: index 2 shows For 3 and sets numOfSits to 3, then loading starts
     * again.
     */
    private void showNumbers() {
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_choose_date, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_dialog_title);
        tvTitle.setText("How many people?");
        final NumberPicker numbersPicker = (NumberPicker) view.findViewById(R.id.datesPicker);
        loadNumbers(numbersPicker);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnOkay = (Button) view.findViewById(R.id.btn_okay);
        btnOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvPeopleCount.setText("For " + numbers[numbersPicker.getValue()]);
                numOfSits = numbersPicker.getValue() + 1;
                // The adapter keeps its own seat count, so it is updated before the reload.
                restaurantsAdapter.setNumOfSits(numOfSits);
                loadReservableRestaurants();
                dialog.dismiss();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Resy-Reservations")
                        .setAction("ChangedNumOfDiners")
                        .build());
            }
        });
        dialog.show();
    }

    /**
     * Eight choices, 1 to 8; index and value differ by one, which showNumbers relies on when it
     * sets numOfSits.
     */
    private void loadNumbers(NumberPicker numbersPicker) {
        String numbersStr = "1,2,3,4,5,6,7,8";
        numbers = numbersStr.split(",");
        numbersPicker.setMinValue(0);
        numbersPicker.setMaxValue(numbers.length - 1);
        numbersPicker.setDisplayedValues(numbers);
        numbersPicker.setWrapSelectorWheel(false);
    }

    /**
     * Switches to another city and reloads around that city's own coordinates, replacing any
     * location-based lat and lon. The city must be non-null, since its id and name are read at
     * once.
     */
    public void setCity(City city) {
        restaurantsRecycler.scrollToPosition(0);
        this.city = city;
        cityId = String.valueOf(city.getId());
        cityName = city.getName();
        tvCityName.setText("" + cityName);
        lat = city.getLat();
        lon = city.getLng();
        loadReservableRestaurants();
    }

    /**
     * Hides the reset button only when the adapter reports every filter off; otherwise it stays
     * visible.
     */
    private void manageClearFiltersBtnVisibility() {
        if (adapter.isAllFiltersOff()) {
            btnCancelFilters.setVisibility(View.GONE);
        } else {
            btnCancelFilters.setVisibility(View.VISIBLE);
        }
    }

    private void showProgressBar(boolean b) {
        largeProgressBar.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * An empty string turns the cuisine filter off and restores its icon; any other value selects
     * it and shows the reset button. Either way a new load starts with the new ids. A null
     * argument throws at isEmpty.
     */
    public void setCuisine_ids(String cuisine_ids) {
        this.cuisine_ids = cuisine_ids;
        if (cuisine_ids.isEmpty()) {
            mapFilters.get(2).setSelected(false);
            adapter.notifyItemChanged(2);
            mapFilters.get(2).setImageURl(R.drawable.white_cuisine);
            manageClearFiltersBtnVisibility();
        } else {
            mapFilters.get(2).setSelected(true);
            mapFilters.get(2).setImageURl(R.drawable.blue_chef_hat);
            adapter.notifyItemChanged(2);
            btnCancelFilters.setVisibility(View.VISIBLE);
        }
        loadReservableRestaurants();
    }

    /**
     * Same pattern as setCuisine_ids for filter index 1: empty clears the hood filter, anything
     * else selects it, and a reload follows. A null argument throws at isEmpty.
     */
    public void setHoodIds(String hood_ids) {
        this.hood_ids = hood_ids;
        if (hood_ids.isEmpty()) {
            mapFilters.get(1).setSelected(false);
            mapFilters.get(1).setImageURl(R.drawable.place);
            adapter.notifyItemChanged(1);
            manageClearFiltersBtnVisibility();
        } else {
            mapFilters.get(1).setSelected(true);
            mapFilters.get(1).setImageURl(R.drawable.pin_dark);
            adapter.notifyItemChanged(1);
            btnCancelFilters.setVisibility(View.VISIBLE);
        }
        loadReservableRestaurants();
    }

    @Override
    public void onListItemClicked(City city, double lat, double lng) {
        setCity(city);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Resy-Reservations")
                .setAction("ChangedCity")
                .build());
    }
}
