/*
 * Shows restaurants around the map's visible area. Each load sends the current bounds, camera
 * centre, filter flags and a paging offset to the list_nearby_restaurants endpoint, then writes
 * the parsed page into one shared list. That list backs a snapping horizontal carousel and a
 * vertical list, and map pins are drawn for a 25-item window of it. Camera changes, the filter
 * tiles, the sort and price dialogs and the friend and cuisine pickers all end in loadResturants,
 * and reaching the carousel's end appends the next page. The member's position comes from
 * coarse-location permission, a GPS-enabled check, then location updates that the server resolves
 * to a city, with an IP-based lookup as fallback, and successful paths end in changeLocation. The
 * map is created by the first changeLocation call and is null until its ready callback, so earlier
 * camera work is skipped by null checks.
 */
package com.elmenia.main.map;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.login.infrastructure.Validate;
import com.elmenia.main.MainActivity;
import com.elmenia.main.camera.ResturantsAdapter;
import com.elmenia.main.search.SearchFragment;
import com.elmenia.main.search.location.SearchLocationFragment;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.Methods;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.custom_views.lists.EdgeDetectionLinearLayoutManager;
import com.elmenia.util.custom_views.lists.EdgeDetectionListener;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.location.LocationSearchableFragment;
import com.elmenia.util.location.MemberLocationStatus;
import com.elmenia.util.models.City;
import com.elmenia.util.models.CityParent;
import com.elmenia.util.models.MapFilter;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Restaurant;
import com.elmenia.util.permissions.PermissionManager;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationSearchableFragment so the city search screen, given this instance through
 * SearchLocationFragment.getInstance, can hand back a chosen city through onListItemClicked.
 */
public class MapFragment extends BaseFragment implements LocationSearchableFragment {

    /**
     * Request code for the system location-settings screen opened by gpsSettingsBtn.
     * onActivityResult checks the GPS provider again on any return with this code, whatever the
     * result code.
     */
    public static final int ENABLE_LOCATION_SERVICES_REQUEST_CODE = 1;

    private GoogleMap mMap;

    /**
     * displayUserLocation gates every camera move to the member's own position and the city
     * switches driven by location results. firstTime stays true until initMap runs, so the first
     * changeLocation call builds the map instead of moving the camera.
     */
    private boolean displayUserLocation = true, firstTime = true;

    private TextView titleTv;
    private ImageView ivSearch,
            btnCancelFilters, ivArrowDown;
    private Handler handler;

    /**
     * memberLocationMarker is replaced on each showCurrentLocation call. visibleRestaurantMarker
     * is the single highlighted pin for the carousel item in focus, re-added after loads and
     * whenever the carousel settles.
     */
    private Marker memberLocationMarker, visibleRestaurantMarker;
    private LocationManager locationManager;

    /**
     * restaurants is the one list both adapters were built with, so it is changed in place (clear
     * and addAll) and never reassigned; replacing it would detach the adapters. temp holds the
     * page parsed by the latest response.
     */
    private ArrayList<Restaurant> restaurants, temp;
    /**
     * Pins for the current window only: markers.get(i) stands for
     * restaurants.get(markersStartIndex + i), which is how a tapped pin finds its carousel
     * position.
     */
    private ArrayList<Marker> markers;

    private int markersStartIndex;

    private LocationResturantsAdapter locationResturantsAdapter;

    private ProgressBar loadingPb;

    private Button gpsSettingsBtn;

    private RelativeLayout horizontalRecyclerRelativeLayout;

    private ProgressBar loadingPbForHorizontalRecycler;

    private String userHomeCity;

    /**
     * Paging offset sent to the server. Each end-of-list event adds 25, and loadResturants sets it
     * back to 0 for a fresh load or when fewer than 25 restaurants are held.
     */
    private int offset;

    private LinearLayout noLocationFoundContainer, noPermissionContainer;

    private ImageView ivChangeToList, ivChangeToMap;

    private RecyclerView restaurantsRecycler, verticalResturantsRecycler;

    private ResturantsAdapter resturantsAdapter;

    /**
     * Toggled by filter tiles 0 and 5 and sent as wanted_only and reservation_enabled. Both are
     * set back to false by the clear-filters button.
     */
    private boolean wantedOnly, reservationOnly;

    /**
     * Query defaults that the clear-filters button restores. cuisine_ids is sent as given, even
     * when empty. prices is a comma-separated subset of the levels 1 to 4, rebuilt by the price
     * dialog.
     */
    private String cuisine_ids = "", sort = "score", prices = "1,2,3,4";

    private String userID;

    /**
     * refreshedDotsOnScrollToPrevious records that pins were already redrawn for the page below
     * the back-scroll threshold. restaurantsRecyclerScrolled is set by any scroll of the vertical
     * list and makes the switch back to the map realign the carousel.
     */
    private boolean refreshedDotsOnScrollToPrevious, restaurantsRecyclerScrolled;

    /**
     * Back-scroll threshold, an index into restaurants. It is set to offset on each paged load and
     * lowered by 25 as the user scrolls the carousel back past earlier pages.
     */
    private int scrollToPreviousOffset;

    private FrameLayout mapFragmentFrameLayout;

    /**
     * Bounds and camera from the most recent camera change. They are null until the map reports
     * its first camera position, and loadResturants reads their coordinates directly, so no load
     * can run before then.
     */
    private LatLng ne, sw;

    private CameraPosition cameraPos;

    /**
     * Set only by the City overload of changeLocation. While it is null, camera changes load
     * nothing, and getTier returns its fixed fallback.
     */
    private CityParent shownCity;

    private Button askForPermissionBtn;

    private EdgeDetectionLinearLayoutManager locationRestaurantEdgeDetectLayoutManager, verticalResturantsRecyclerEdgeDetectLayoutManager;

    /**
     * Last chosen friend. It is kept only so the friend picker can be reopened with that choice
     * filled in.
     */
    private String selectedImageUrl, selectedUserName, selectedFullName;

    private AlertDialog priceDialog;

    private RecyclerView recyclerFilters;

    private MapFiltersAdapter mapFiltersAdapter;

    private ArrayList<MapFilter> mapFilters;

    private SnapHelperOneByOne snapHelperOneByOne;

    private Tracker mTracker;
    private AnalyticsApplication analytics;

    /**
     * Price checkbox states, where index i stands for price level i + 1. They are copied into the
     * dialog when it opens and written back only by its OK and Cancel buttons.
     */
    private boolean[] checkedItem = {false, false, false, false};

    /**
     * Views must be found first, because changeLocation writes titleTv. The lists are created
     * before changeLocation, because the map it starts can fire camera callbacks that load into
     * restaurants. Those callbacks arrive asynchronously, after this method has also built the
     * adapters.
     */
    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        Methods.hideKeyboard(context, view);

        this.findViewsAndAttachListeners(view);

        restaurants = new ArrayList<>();
        temp = new ArrayList<>();
        markers = new ArrayList<>();

        // No stored position: the title reads Select City and location permission is requested. A
        // position but no city: the title is the same, at the stored coordinates. Both known: the
        // stored city is shown.
        if (Member.getMemberLocation() == null) {
            changeLocation("Select City", 0, 0);
            // Without a location the map asks for one itself (request 5).
            requestUserLocationPermission();
        } else if (Member.getMemberCity() == null) {
            changeLocation("Select City", Member.getMemberLocation().getLatitude(),
                    Member.getMemberLocation().getLongitude());
        } else {
            changeLocation(Member.getMemberCity(), Member.getMemberLocation().getLatitude(),
                    Member.getMemberLocation().getLongitude());
        }

        // Both adapters below receive the same restaurants list, so a single load updates the
        // carousel and the vertical list together.
        locationResturantsAdapter = new LocationResturantsAdapter(context, restaurants, this);

        locationRestaurantEdgeDetectLayoutManager = new EdgeDetectionLinearLayoutManager(context, new EdgeDetectionListener() {
            @Override
            public void handleEdge(int edge) {
                // Edge 0 is treated as the far end of the carousel. Moving offset on by 25 and
                // setting the back-scroll threshold to it makes the next load fetch and append the
                // following page.
                if (edge == 0) {

                    offset += 25;
                    scrollToPreviousOffset = offset;
                    // call get Locations and append the result to the carousal in the edge
                    Runtime.getRuntime().gc();
                    // Passing scrolled as true keeps the existing items and appends, unless fewer
                    // than 25 are held, in which case loadResturants restarts at page 0.
                    loadResturants(ne, sw, cameraPos, false, null, true);
                }
            }
        });

        locationRestaurantEdgeDetectLayoutManager.setOrientation(EdgeDetectionLinearLayoutManager.HORIZONTAL);

        restaurantsRecycler.setLayoutManager(locationRestaurantEdgeDetectLayoutManager);

        restaurantsRecycler.setAdapter(locationResturantsAdapter);

        resturantsAdapter = new ResturantsAdapter(context, restaurants, null, false, false, MapFragment.this, false, false, false);

        verticalResturantsRecyclerEdgeDetectLayoutManager = new EdgeDetectionLinearLayoutManager(context, new EdgeDetectionListener() {
            @Override
            public void handleEdge(int edge) {
                if (edge == 0) {

                    offset += 25;
                    scrollToPreviousOffset = offset;
                    // call get Locations and append the result to the carousal in the edge
                    Runtime.getRuntime().gc();
                    // The bottom spinner is shown for the vertical list. The carousel's own
                    // spinner is switched on inside loadResturants for every paged load.
                    loadingPb.setVisibility(View.VISIBLE);
                    loadResturants(ne, sw, cameraPos, false, null, true);
                }
            }
        });

        verticalResturantsRecycler.setLayoutManager(verticalResturantsRecyclerEdgeDetectLayoutManager);

        verticalResturantsRecycler.setAdapter(resturantsAdapter);

        // Must run before any paged load, since loadResturants and its callbacks switch this
        // spinner on and off without a null check.
        addLoadingViewForHorizontalRecycler();

        loadMapFilters();

        return view;
    }

    /**
     * Builds the carousel's spinner in code and centres it in the carousel's container. It starts
     * hidden and is shown only while a paged load is in flight.
     */
    private void addLoadingViewForHorizontalRecycler() {
        loadingPbForHorizontalRecycler = new ProgressBar(context);

        loadingPbForHorizontalRecycler.
                setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loader_small));

        RelativeLayout.LayoutParams loadingPbParams = new RelativeLayout.LayoutParams((int) context.getResources().
                getDimension(R.dimen.loading_progress_bar_horizontal_map_recycler), (int) context.getResources().
                getDimension(R.dimen.loading_progress_bar_horizontal_map_recycler));
        loadingPbParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        loadingPbForHorizontalRecycler.setLayoutParams(loadingPbParams);

        loadingPbForHorizontalRecycler.setVisibility(View.GONE);

        horizontalRecyclerRelativeLayout.addView(loadingPbForHorizontalRecycler);

    }

    /**
     * Builds the six filter tiles in a fixed order: wanna try, cuisine, sort, friends, price,
     * reservation. Other methods address them by index 0 to 5, so changing the order or count here
     * breaks the clear button, the pickers and loadResturants' friend check.
     */
    private void loadMapFilters() {

        mapFilters = new ArrayList<>();
        mapFilters.add(new MapFilter("wanna try", R.drawable.white_wanna_try, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tile's selected flag is flipped here, and changeWannaTry flips wantedOnly
                // separately. Both start false and are reset together, which keeps them in step.
                mapFilters.get(0).setSelected(!mapFilters.get(0).isSelected());
                if (mapFilters.get(0).isSelected()) {
                    mapFilters.get(0).setImageURl(R.drawable.blue_wanna_try);
                } else {
                    mapFilters.get(0).setImageURl(R.drawable.white_wanna_try);
                }
                mapFiltersAdapter.notifyItemChanged(0);
                changeWannaTry();
                mTracker.send(new HitBuilders.EventBuilder().setCategory("BrowseMap-Filters").setAction("WannaTryPressed").build());
            }
        }));
        mapFilters.add(new MapFilter("cuisine", R.drawable.white_cuisine, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the cuisine picker with the current ids and a reference back to this
                // fragment. setCuisine_ids is the public entry point that applies a new selection.
                LocationSearchMapFilters cuisineFrag = new LocationSearchMapFilters();
                Bundle bundle = new Bundle();
                bundle.putString("type", "cuisine");
                bundle.putString("cuisine_ids", cuisine_ids);
                cuisineFrag.setArguments(bundle);
                cuisineFrag.setMapFragment(MapFragment.this);
                changeFragment(cuisineFrag, true, false, false);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("BrowseMap-Filters").setAction("PressedCuisineButton").build());
            }
        }));
        mapFilters.add(new MapFilter("sort by", R.drawable.white_sort, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlertForSortBy();
                mTracker.send(new HitBuilders.EventBuilder().setCategory("BrowseMap-Filters").setAction("PressedSortByButton").build());
            }
        }));
        mapFilters.add(new MapFilter("friends", R.drawable.white_person, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationSearchMapFilters userFrag = new LocationSearchMapFilters();
                Bundle bundle = new Bundle();
                bundle.putString("type", "friends");
                // The previous friend's details are passed only when one was chosen, so the picker
                // can show that choice.
                if (selectedUserName != null) {
                    bundle.putString("imageUrl", selectedImageUrl);
                    bundle.putString("userName", selectedUserName);
                    bundle.putString("fullName", selectedFullName);
                }
                userFrag.setArguments(bundle);
                userFrag.setMapFragment(MapFragment.this);
                changeFragment(userFrag, true, false, false);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("BrowseMap-Filters").setAction("PressedFriendsButton").build());
            }
        }));
        mapFilters.add(new MapFilter("price", R.drawable.white_price, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlertForPrice();
                mTracker.send(new HitBuilders.EventBuilder().setCategory("BrowseMap-Filters").setAction("PressedPricesButton").build());
            }
        }));
        mapFilters.add(new MapFilter("reservation", R.drawable.white_r, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapFilters.get(5).setSelected(!mapFilters.get(5).isSelected());
                if (mapFilters.get(5).isSelected()) {
                    mapFilters.get(5).setImageURl(R.drawable.r_dark);
                } else {
                    mapFilters.get(5).setImageURl(R.drawable.white_r);
                }
                mapFiltersAdapter.notifyItemChanged(5);
                changeReservationFilter();
                mTracker.send(new HitBuilders.EventBuilder().setCategory("BrowseMap-Filters").setAction("ReservationsPressed").build());
            }
        }));

        mapFiltersAdapter = new MapFiltersAdapter(context, mapFilters);

        // A plain horizontal layout for the tile row. It has no edge detection, because the tiles
        // never page.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerFilters.setLayoutManager(layoutManager);
        recyclerFilters.setAdapter(mapFiltersAdapter);
    }

    /**
     * Binds every view and listener used later. It creates the snap helper before the carousel
     * scroll listener, because that listener's idle check uses it.
     */
    private void findViewsAndAttachListeners(View view) {

        titleTv = (TextView) view.findViewById(R.id.tvLocation);
        loadingPb = (ProgressBar) view.findViewById(R.id.bottom_loading);

        gpsSettingsBtn = (Button) view.findViewById(R.id.gpsSettingsBtn);
        gpsSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system location settings. Whatever the user does there, the return
                // lands in onActivityResult, which checks the provider again.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, ENABLE_LOCATION_SERVICES_REQUEST_CODE);
            }
        });

        horizontalRecyclerRelativeLayout = (RelativeLayout) view.findViewById(R.id.horizontal_recycler_relative_layout);

        restaurantsRecycler = (RecyclerView) view.findViewById(R.id.restaurantsRecycler);

        recyclerFilters = (RecyclerView) view.findViewById(R.id.recyclerFilters);

        verticalResturantsRecycler = (RecyclerView) view.findViewById(R.id.verticalResturantsRecycler);

        ivChangeToList = (ImageView) view.findViewById(R.id.ivChangeToList);

        btnCancelFilters = (ImageView) view.findViewById(R.id.btnCancelFilters);
        ivSearch = (ImageView) view.findViewById(R.id.ivSearch);
        ivArrowDown = (ImageView) view.findViewById(R.id.ivArrowDown);

        ivChangeToMap = (ImageView) view.findViewById(R.id.ivChangeToMap);

        mapFragmentFrameLayout = (FrameLayout) view.findViewById(R.id.mapFragmentFrameLayout);

        noLocationFoundContainer = (LinearLayout) view.findViewById(R.id.noLocationFoundContainer);
        noPermissionContainer = (LinearLayout) view.findViewById(R.id.noPermissionContainer);

        askForPermissionBtn = (Button) view.findViewById(R.id.askForPermissionBtn);

        handler = new Handler();
        // The snap helper holds the carousel to one item per gesture, and the idle scroll handler
        // asks it which item is centred.
        snapHelperOneByOne = new SnapHelperOneByOne();
        snapHelperOneByOne.attachToRecyclerView(restaurantsRecycler);

        titleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFragment(SearchLocationFragment.getInstance(MapFragment.this), true, false, false);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("BrowseMap").setAction("ChangeLocationPressed").build());
            }
        });

        ivArrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFragment(SearchLocationFragment.getInstance(MapFragment.this), true, false, false);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("BrowseMap").setAction("ChangeLocationPressed").build());
            }
        });

        // Resets every filter field and tile to its default and reloads page 0. userID is left as
        // is, but with the friends tile deselected loadResturants no longer sends posted_by.
        btnCancelFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wantedOnly = false;
                reservationOnly = false;
                cuisine_ids = "";
                sort = "score";
                checkedItem[0] = false;
                checkedItem[1] = false;
                checkedItem[2] = false;
                checkedItem[3] = false;

                mapFilters.get(0).setSelected(false);
                mapFilters.get(1).setSelected(false);
                mapFilters.get(2).setSelected(false);
                mapFilters.get(3).setSelected(false);
                mapFilters.get(4).setSelected(false);
                mapFilters.get(5).setSelected(false);

                mapFilters.get(0).setImageURl(R.drawable.white_wanna_try);
                mapFilters.get(1).setImageURl(R.drawable.white_cuisine);
                mapFilters.get(2).setImageURl(R.drawable.white_sort);
                mapFilters.get(3).setImageURl(R.drawable.white_person);
                mapFilters.get(4).setImageURl(R.drawable.white_price);
                mapFilters.get(5).setImageURl(R.drawable.white_r);

                // The price string goes back to all four levels, matching the cleared checkbox
                // states.
                setPrices("1,2,3,4");
                loadResturants(ne, sw, cameraPos, false, null, false);
                btnCancelFilters.setVisibility(View.GONE);

                for (int i = 0; i < mapFilters.size(); i++) {
                    mapFilters.get(i).setSelected(false);
                }
                mapFiltersAdapter.notifyDataSetChanged();


                mTracker.send(new HitBuilders.EventBuilder().setCategory("BrowseMap").setAction("ResetFilters").build());
            }
        });

        ivChangeToMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeView(view);
            }
        });

        ivChangeToList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeView(view);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Browse-List").setAction("Entered").build());
            }
        });

        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("TAG", "ivSearch btn clicked");
                SearchFragment searchFragment = new SearchFragment();
                changeFragment(searchFragment, true, false, false);

                mTracker.send(new HitBuilders.EventBuilder().setCategory("BrowseMap").setAction("SearchButtonPressed").build());
            }
        });

        // Redraws pins when the user scrolls the carousel back below the window currently on the
        // map. Example after two paged loads, with a threshold of 50: dropping below 50 draws pins
        // for 25 to 49 and sets the flag. Dropping below 25 then lowers the threshold to 25,
        // clears the flag and draws pins for 0 to 24.
        restaurantsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only leftward scrolls (negative dx) are checked. The last visible index is
                // raised by one, so it compares as a count against the threshold.
                if (dx < 0) {
                    int lastVisibleItem = locationRestaurantEdgeDetectLayoutManager.findLastVisibleItemPosition();

                    lastVisibleItem++;
                    if (lastVisibleItem < scrollToPreviousOffset) {
                        if (!refreshedDotsOnScrollToPrevious) {
                            showDotsOnMap(true, false);
                            refreshedDotsOnScrollToPrevious = true;
                        } else if (lastVisibleItem < scrollToPreviousOffset - 25) {
                            refreshedDotsOnScrollToPrevious = false;
                            scrollToPreviousOffset = scrollToPreviousOffset - 25;
                            showDotsOnMap(true, false);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once the carousel comes to rest, the centred item's coordinates get the
                // highlighted pin. Its icon shows whether the restaurant is already marked as
                // wanted. The position indexes restaurants directly, because the adapter shows
                // that same list.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View centerView = snapHelperOneByOne.findSnapView(locationRestaurantEdgeDetectLayoutManager);
                    if (centerView != null) {
                        int pos = locationRestaurantEdgeDetectLayoutManager.getPosition(centerView);
                        Log.d("TAG", "scrollState current position: " + pos);

                        LatLng pinLocation = new LatLng(Double.valueOf(restaurants.get(pos).getLat()), Double.valueOf(restaurants.get(pos).getLng()));

                        if (visibleRestaurantMarker != null) {
                            visibleRestaurantMarker.remove();
                        }

                        visibleRestaurantMarker = mMap.addMarker(new MarkerOptions().position(pinLocation));

                        if (restaurants.get(pos).isAlready_wanted()) {
                            visibleRestaurantMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_wt_activated));
                        } else {
                            visibleRestaurantMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_activated));
                        }
                    }
                }
            }
        });

        // Any scroll of the vertical list sets the flag. changeView uses it to decide whether the
        // carousel must be moved back to the current page.
        verticalResturantsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!restaurantsRecyclerScrolled) {
                    restaurantsRecyclerScrolled = true;
                }
            }
        });

        askForPermissionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestUserLocationPermission();
            }
        });
    }

    /**
     * Switches between the map with its carousel and the full vertical list by swapping
     * visibilities. ivChangeToList being visible therefore means map mode, which loadResturants
     * checks. Returning to the map after the list was scrolled jumps the carousel to offset, the
     * start of the last loaded page.
     */
    private void changeView(View view) {
        switch (view.getId()) {
            case R.id.ivChangeToList:
                ivChangeToList.setVisibility(View.GONE);

                ivChangeToMap.setVisibility(View.VISIBLE);

                mapFragmentFrameLayout.setVisibility(View.GONE);

                restaurantsRecycler.setVisibility(View.GONE);

                verticalResturantsRecycler.setVisibility(View.VISIBLE);

                mapFiltersAdapter.notifyDataSetChanged();

                break;

            case R.id.ivChangeToMap:
                if (restaurantsRecyclerScrolled) {
                    restaurantsRecyclerScrolled = false;
                    restaurantsRecycler.scrollToPosition(offset);
                }

                ivChangeToMap.setVisibility(View.GONE);

                ivChangeToList.setVisibility(View.VISIBLE);

                mapFragmentFrameLayout.setVisibility(View.VISIBLE);

                restaurantsRecycler.setVisibility(View.VISIBLE);

                verticalResturantsRecycler.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Only the settings request code is handled. Returning from the settings screen checks the GPS
     * provider again and, if it is now on, starts location updates.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ENABLE_LOCATION_SERVICES_REQUEST_CODE:
                requestUserLocationProvider();
                break;
        }
    }

    /**
     * firstTime is cleared before the map exists, so later changeLocation calls take the delayed
     * camera-move path. Those calls check mMap, which stays null until onMapReady.
     */
    private void initMap() {
        firstTime = false;

        final SupportMapFragment mapFragment = new SupportMapFragment();

        ((MainActivity) context).getSupportFragmentManager().beginTransaction()
                .replace(R.id.mapFragmentFrameLayout, mapFragment).commit();

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                mMap = googleMap;

                CityParent cityName = shownCity;

                // Zoom is held between 12 and 15, and rotation and tilt are disabled. The delayed
                // camera moves in changeLocation apply the same limits again.
                mMap.setMinZoomPreference(12f);
                mMap.setMaxZoomPreference(15f);

                mMap.getUiSettings().setRotateGesturesEnabled(false);
                mMap.getUiSettings().setTiltGesturesEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);

                // Stores the visible bounds and camera after every camera change, for all later
                // loads, including filter and paging loads. With a City shown, every camera change
                // also reloads page 0 for the new area.
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;

                        ne = bounds.northeast;
                        sw = bounds.southwest;

                        cameraPos = cameraPosition;

                        if (shownCity != null) {
                            loadResturants(ne, sw, cameraPos, false, null, false);
                        }
                    }
                });

                // Finds the tapped pin in markers and scrolls the carousel to its restaurant.
                // Example: with markersStartIndex 25, the pin at index 3 scrolls to position 28.
                // Returning true consumes the tap, so the map's default marker behaviour does not
                // run.
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        for (int i = 0; i < markers.size(); i++) {
                            if (markers.get(i).equals(marker)) {
                                restaurantsRecycler.smoothScrollToPosition(markersStartIndex + i);
                            }
                        }

                        return true;
                    }
                });
                // Earlier showCurrentLocation calls did nothing while mMap was null, so the
                // member's pin is drawn here once the map is ready.
                showCurrentLocation();
            }
        });
    }

    /**
     * Does nothing without a map or a stored member position. Otherwise it replaces the member
     * pin, anchored at its centre, and recentres only when displayUserLocation is set.
     */
    private void showCurrentLocation() {
        if (mMap != null) {
            if (Member.getMemberLocation() != null) {
                LatLng memberLocation = new LatLng(Member.getMemberLocation().getLatitude(), Member.getMemberLocation().getLongitude());

                if (memberLocationMarker != null) {
                    memberLocationMarker.remove();
                }

                memberLocationMarker = mMap.addMarker(new MarkerOptions()
                        .position(memberLocation)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.current))
                        .anchor(0.5f, 0.5f));

                if (displayUserLocation) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(memberLocation));
                }
            }
        }
    }

    /**
     * Example: a tier-2 city with a named parent sets shownCity to the parent, but the title still
     * shows the city's own name. getTier and the camera-change loads see the parent. On the first
     * call lat and lon go unused, because initMap only builds the map. Later calls move the camera
     * after a 500 ms delay, and the move is skipped if the map is still null.
     */
    private void changeLocation(City city, final double lat, final double lon) {
        // a city below tier 1 is shown through its named parent
        shownCity = city;
        if (city.getParent() != null) {
            if (city.getTier() != 1) {
                if (city.getParent() != null && city.getParent().getName() != null) {
                    shownCity = city.getParent();
                }
            }
        } else {
            shownCity = city;
        }
        titleTv.setText(city.getName());

        if (firstTime) {
            initMap();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mMap != null) {
                        LatLng latLng = new LatLng(lat, lon);
                        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                        mMap.setMinZoomPreference(12f);
                        mMap.setMaxZoomPreference(15f);
                        mMap.getUiSettings().setRotateGesturesEnabled(false);
                        mMap.getUiSettings().setTiltGesturesEnabled(false);
                    }
                }
            }, 500);

        }
    }

    /**
     * Sets the title only and leaves shownCity untouched. If no City was shown before, camera
     * changes still load nothing after this call.
     */
    private void changeLocation(String cityName, final double lat, final double lon) {
        titleTv.setText(cityName);

        if (firstTime) {
            initMap();
        } else {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mMap == null) {
                        return;
                    }
                    LatLng latLng = new LatLng(lat, lon);
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                    mMap.setMinZoomPreference(12f);
                    mMap.setMaxZoomPreference(15f);
                    mMap.getUiSettings().setRotateGesturesEnabled(false);
                    mMap.getUiSettings().setTiltGesturesEnabled(false);
                }
            }, 500);

        }
    }

    /**
     * IP-based fallback. It fetches coordinates, has the server resolve them to a city, then
     * stores the location and city and moves the map. The status is checked again at each network
     * step, so a location update that resolved first is not overwritten.
     */
    private void fetchLocationFromAPI() {
        com.elmenia.util.location.Location.fetchLocationFromAPI(new OnServerResponseListener() {
            @Override
            public void onSuccess(JSONObject object, final Handler handler) {
                // Once LOCATION_ARRIVED is set, the IP result is ignored and the map goes to the
                // stored member city and position.
                if (Member.getMemberLocationStatus() != MemberLocationStatus.LOCATION_ARRIVED) {
                    try {
                        final double lat = object.getDouble("lat");
                        final double lon = object.getDouble("lon");

                        com.elmenia.util.location.Location.saveWNDcity(context, lat, lon, new OnServerResponseListener() {
                            @Override
                            public void onSuccess(JSONObject object, Handler handler) {

                                if (Member.getMemberLocationStatus() != MemberLocationStatus.LOCATION_ARRIVED) {
                                    try {
                                        // The resolve response is parsed directly as a City, so
                                        // its JSON fields must match that model.
                                        final City city = new Gson().fromJson(object.toString(), City.class);

                                        final Location location = new Location("ip-api");
                                        location.setLatitude(lat);
                                        location.setLongitude(lon);
                                        // The new position is adopted only when
                                        // Member.setMemberLocation returns true and
                                        // displayUserLocation is set. Only then is the status
                                        // moved to LOCATION_ARRIVED.
                                        if (Member.setMemberLocation(location)) {
                                            if (displayUserLocation) {

                                                Member.updateMemberLocation(city);

                                                Member.setMemberLocationStatus(MemberLocationStatus.LOCATION_ARRIVED);

                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        changeLocation(city, lat, lon);
                                                        showCurrentLocation();
                                                    }
                                                });
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Runs on every successful resolve, whether or not the block above
                                // adopted the IP result. It recentres on whatever city and
                                // position Member now holds.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showCurrentLocation();
                                        changeLocation(Member.getMemberCity(), Member.getMemberLocation().getLatitude(),
                                                Member.getMemberLocation().getLongitude());
                                    }
                                });
                            }

                            // If resolving fails, a city cached in LOCATION_PREFS is used, with
                            // cached coordinates or the fixed defaults given to getFloat. Without
                            // a cached city the title reads Select City at fixed coordinates.
                            @Override
                            public void onFailure(JSONObject object) {
                                SharedPreferences locationPrefs = context.getSharedPreferences("LOCATION_PREFS", Context.MODE_PRIVATE);
                                if (locationPrefs.contains("City")) {
                                    final City city = new Gson().fromJson(locationPrefs.getString("City", null), City.class);
                                    final double savedLat = locationPrefs.getFloat("Lat", 40.712784f);
                                    final double savedLon = locationPrefs.getFloat("Lon", -74.005943f);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            changeLocation(city, savedLat, savedLon);
                                        }
                                    });
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            changeLocation("Select City", 40.7127837, -74.0059413);
                                            showCurrentLocation();
                                        }
                                    });
                                }
                            }
                        });
                    } catch (JSONException e) {
                        Log.d(MapFragment.class.getSimpleName(), "onSuccess: jsonException: " + e);
                    }
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showCurrentLocation();
                            changeLocation(Member.getMemberCity(), Member.getMemberLocation().getLatitude(),
                                    Member.getMemberLocation().getLongitude());
                        }
                    });
                }
            }

            @Override
            public void onFailure(JSONObject object) {
                // A failed IP lookup is only logged. The map keeps its current city and camera.
                Log.d(MapFragment.class.getSimpleName(), "error getting location with IP-API: " + object);
            }
        });
    }

    /**
     * Receives updates from both providers. Every update hides the no-location and no-permission
     * panels and asks the server for a city. On the first success, updates are removed, so later
     * readings do not move the map again.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final android.location.Location location) {

            noLocationFoundContainer.setVisibility(View.GONE);
            noPermissionContainer.setVisibility(View.GONE);

            com.elmenia.util.location.Location.saveWNDcity(context, location.getLatitude(), location.getLongitude(), new OnServerResponseListener() {
                @Override
                public void onSuccess(JSONObject object, Handler handler) {
                    locationManager.removeUpdates(locationListener);
                    final City city = new Gson().fromJson(object.toString(), City.class);
                    // The city is stored before the position. showCurrentLocation then draws the
                    // pin from this new position, and LOCATION_ARRIVED makes a running IP lookup
                    // stand down.
                    Member.updateMemberLocation(city);
                    Member.setMemberLocation(location);
                    showCurrentLocation();
                    Member.setMemberLocationStatus(MemberLocationStatus.LOCATION_ARRIVED);
                    if (displayUserLocation) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                changeLocation(city, location.getLatitude(), location.getLongitude());
                            }
                        });
                    }
                }

                @Override
                public void onFailure(JSONObject object) {
                    // The status is set to LOCATION_ERROR just before the check, so the check
                    // passes and the IP lookup starts. Location updates stay registered, so a
                    // later reading can still resolve.
                    Member.setMemberLocationStatus(MemberLocationStatus.LOCATION_ERROR);
                    Log.d("TAG", "gps location arrive but there is no WND city...");
                    if (Member.getMemberLocationStatus() != MemberLocationStatus.LOCATION_ARRIVED) {
                        fetchLocationFromAPI();
                    }
                }
            });
        }

        // The interface requires these callbacks. Provider changes are not tracked here.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Asks only for coarse location. If it is already granted, the flow goes straight to the
     * provider check without a dialog.
     */
    private void requestUserLocationPermission() {

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                ) {
            // The request code must match the case in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    PermissionManager.MAP_FRAGMENT_GPS_PERMISSION_REQUEST_CODE);
        } else {
            requestUserLocationProvider();
        }
    }

    /**
     * Reaching this point records PERMISSION_GRANTED. The check then looks only at the GPS
     * provider. If GPS is off, the provider-disabled panel with its settings button is shown, even
     * though the network provider is never asked about.
     */
    private void requestUserLocationProvider() {

        Member.setMemberLocationStatus(MemberLocationStatus.PERMISSION_GRANTED);

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            requestUserLocation();
        } else {
            Member.setMemberLocationStatus(MemberLocationStatus.PROVIDER_DISABLED);

            displayProviderDisabledScreen();
        }

    }

    /**
     * Shows the panel that holds gpsSettingsBtn. It is hidden again by a location update or a city
     * picked from search.
     */
    private void displayProviderDisabledScreen() {
        noLocationFoundContainer.setVisibility(View.VISIBLE);
    }

    private void requestUserLocation() {
        Member.setMemberLocationStatus(MemberLocationStatus.PROVIDER_ENABLED);

        // Updates are requested at most every 1000 ms or 1 m. The providers (GPS only with fine
        // location granted) feed the same listener, and the first fix that resolves to a city wins.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
        } catch (SecurityException e) {
            // With coarse location only, the network provider below still feeds the listener.
        }
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);
        // The status moves from PROVIDER_ENABLED to WAITING_FOR_LOCATION only once the requests
        // are registered.
        Member.setMemberLocationStatus(MemberLocationStatus.WAITING_FOR_LOCATION);
    }

    @Override
    protected void onOtherTime(View view) {
        Log.d("TAG", "map fragment onOtherTime()");
        // Updates that onDestroy removed before a fix resolved to a city are asked for again.
        if (locationManager != null && Member.getMemberLocationStatus() == MemberLocationStatus.WAITING_FOR_LOCATION)
            requestUserLocation();
    }

    @Override
    protected void loadData() {

    }

    /**
     * A denial shows the panel whose button asks again. A grant hides it and continues to the
     * provider check. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionManager.MAP_FRAGMENT_GPS_PERMISSION_REQUEST_CODE: {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Member.setMemberLocationStatus(MemberLocationStatus.PERMISSION_DENIED);
                    noPermissionContainer.setVisibility(View.VISIBLE);
                } else {
                    requestUserLocationProvider();
                    noPermissionContainer.setVisibility(View.GONE);
                }
                return;
            }
        }
    }

    /**
     * Fetches one page for the stored area and filters. posted_by is taken from the userID field
     * set by setUserID, not from the userID parameter. ne, sw and cameraPos must be non-null.
     */
    public void loadResturants(LatLng ne, LatLng sw, CameraPosition cameraPos, boolean userResturants, String userID, final boolean scrolled) {
        // Example: with 10 items held, an end-of-list event raises offset to 25, and this resets
        // it to 0, so page 0 is fetched again and the list is cleared rather than appended to.
        if (!scrolled || restaurants.size() < 25) {
            offset = 0;
            scrollToPreviousOffset = 0;
        }

        // Only paged loads show the carousel spinner. The vertical list's spinner is switched on
        // by its own edge handler.
        if (scrolled) {
            loadingPbForHorizontalRecycler.setVisibility(View.VISIBLE);
        }

        WNDhttpRequest.Builder requestBuilder = new WNDhttpRequest.Builder(context, "list_nearby_restaurants", HttpMethod.GET);
        requestBuilder.
                addParams("offset", offset).
                addParams("ne_lat", ne.latitude).
                addParams("ne_lng", ne.longitude).
                addParams("sw_lat", sw.latitude).
                addParams("sw_lng", sw.longitude).
                addParams("lat", cameraPos.target.latitude).
                addParams("lng", cameraPos.target.longitude).
                addParams("wanted_only", wantedOnly).
                addParams("reservation_enabled", reservationOnly).
                addParams("cuisine_ids", cuisine_ids).
                addParams("sort", sort).
                addParams("prices", prices);

        // A chosen friend (tile 3) keeps narrowing every load until it is cleared or reset.
        if (userResturants || mapFilters.get(3).isSelected()) {
            requestBuilder.addParams("posted_by", this.userID);
        }

        // Sends the session cookie. Parsing runs in the callback and every view change is posted
        // to the handler it supplies, so restaurants and the views change only inside posted
        // runnables.
        requestBuilder.sendCookie().build(new OnServerResponseListener() {
            @Override
            public void onSuccess(JSONObject object, Handler handler) {
                try {
                    JSONArray jsonArray = object.getJSONArray("restaurants");
                    Type listType = new TypeToken<ArrayList<Restaurant>>() {
                    }.getType();
                    temp = new Gson().fromJson(jsonArray.toString(), listType);
                    // The parsed page is captured in a final local, so the posted runnable appends
                    // this response's page even if a later response replaces temp first.
                    final ArrayList<Restaurant> page = temp;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the same rule as the offset reset above, so the list is cleared
                            // exactly when the request was made from offset 0.
                            if (!scrolled || restaurants.size() < 25) {
                                restaurants.clear();
                            }

                            restaurants.addAll(page);
                            // An empty result shows a snackbar on the activity's content view, or
                            // a toast if that view is absent. It then hides the carousel and
                            // removes every pin.
                            if (restaurants.size() == 0) {
                                View view = getActivity().findViewById(android.R.id.content);
                                if (view != null) {
                                    Validate.showSnackBar("No restaurants found", view);
                                } else {
                                    Toast.makeText(context, "No restaurants found", Toast.LENGTH_SHORT).show();
                                }
                                restaurantsRecycler.setVisibility(View.GONE);
                                locationResturantsAdapter.notifyDataSetChanged();
                                resturantsAdapter.notifyDataSetChanged();
                                removeAllDotsOnMap();
                            } else {
                                // The carousel is made visible again only in map mode, so a load
                                // while the vertical list is open keeps the carousel hidden.
                                if (ivChangeToList.getVisibility() == View.VISIBLE) {
                                    restaurantsRecycler.setVisibility(View.VISIBLE);
                                }
                                locationResturantsAdapter.notifyDataSetChanged();
                                resturantsAdapter.notifyDataSetChanged();
                                // Passing true for scrolledNextTime makes the pin window start at
                                // offset. Example: after a paged load with offset 25 and 50 items,
                                // pins cover 25 to 49. A fresh load draws pins for the whole list.
                                showDotsOnMap(scrolled, true);

                                LatLng pinLocation;

                                if (scrolled) {
                                    restaurantsRecycler.smoothScrollToPosition(Math.min(offset, restaurants.size() - 1));
                                    // On a paged load, offset is the index of the first restaurant
                                    // of the page just appended, or past the end if it was empty.
                                    // The carousel and the highlighted pin both move there, at most
                                    // to the last item.
                                    pinLocation = new LatLng(Double.valueOf(restaurants.get(Math.min(offset, restaurants.size() - 1)).getLat()), Double.valueOf(restaurants.get(Math.min(offset, restaurants.size() - 1)).getLng()));
                                } else {
                                    restaurantsRecycler.smoothScrollToPosition(0);
                                    pinLocation = new LatLng(Double.valueOf(restaurants.get(0).getLat()), Double.valueOf(restaurants.get(0).getLng()));
                                }

                                // showDotsOnMap just removed the previous highlighted pin, so
                                // exactly one is on the map after this.
                                visibleRestaurantMarker = mMap.addMarker(new MarkerOptions().position(pinLocation));

                                visibleRestaurantMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_activated));
                            }
                            loadingPb.setVisibility(View.GONE);
                            loadingPbForHorizontalRecycler.setVisibility(View.GONE);
                        }
                    });

                } catch (JSONException e) {
                    // On a malformed response only the spinners are hidden. The list and pins keep
                    // their previous contents.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingPb.setVisibility(View.GONE);
                            loadingPbForHorizontalRecycler.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onFailure(JSONObject object) {
                loadingPb.setVisibility(View.GONE);
                loadingPbForHorizontalRecycler.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Removes every window pin and the highlighted pin, and empties markers, so the index mapping
     * can be rebuilt from scratch.
     */
    private void removeAllDotsOnMap() {
        for (int i = 0; i < markers.size(); i++) {
            markers.get(i).remove();
        }
        markers.clear();
        if (visibleRestaurantMarker != null) {
            visibleRestaurantMarker.remove();
        }
    }

    /**
     * Draws pins for a window of restaurants and records its first index in markersStartIndex for
     * marker taps. When scrolled is false, all items from 0 are drawn. Otherwise the window is 25
     * items, or the whole list when fewer than 25 are held.
     */
    private void showDotsOnMap(boolean scrolled, boolean scrolledNextTime) {
        removeAllDotsOnMap();

        int firstStartOffset = offset;
        // Without scrolledNextTime the window starts one page below the back-scroll threshold,
        // clamped at 0. Example: a threshold of 50 gives 25 to 49, and 25 gives 0 to 24.
        if (!scrolledNextTime) {
            firstStartOffset = scrollToPreviousOffset - 25;
            if (firstStartOffset <= 0) {
                firstStartOffset = 0;
            }
        }

        int from = firstStartOffset;
        if (!scrolled) from = 0;
        markersStartIndex = from;

        // The i < size check stops a window that runs past the end. Example: offset 50 with 60
        // items gives a window of 50 to 74, but only 50 to 59 get pins.
        for (int i = from; i < (scrolled && restaurants.size() >= 25 ? (firstStartOffset + 25) : restaurants.size()); i++) {
            if (i < restaurants.size()) {
                Restaurant restaurant = restaurants.get(i);
                LatLng pinLocation = new LatLng(Double.valueOf(restaurant.getLat()), Double.valueOf(restaurant.getLng()));
                if (restaurant.isAlready_wanted()) {
                    markers.add(mMap.addMarker(new MarkerOptions()
                            .position(pinLocation)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.wanna_try_activated))
                            .anchor(0.5f, 0.5f)));
                } else {
                    markers.add(mMap.addMarker(new MarkerOptions()
                            .position(pinLocation)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_deactivated))
                            .anchor(0.5f, 0.5f)));
                }
            }
        }
    }

    /**
     * Returns the tier of shownCity, which after changeLocation may be the parent city rather than
     * the one picked.
     */
    public int getTier() {
        if (shownCity != null) {
            return shownCity.getTier();
        } else {
            // no city shown yet
            return 5843;
        }
    }

    /**
     * Acts only after a position has arrived. In any other status the map stays where it is.
     */
    public void changeLocationOfMapToCorrentLocation() {
        if (Member.getMemberLocationStatus() == MemberLocationStatus.LOCATION_ARRIVED) {

            double longitude = Member.getMemberLocation().getLongitude();
            double latitude = Member.getMemberLocation().getLatitude();

            changeLocation(Member.getMemberCity(), latitude, longitude);
        }
    }

    /**
     * cuisine_ids must be non-null. Empty clears the cuisine tile and rechecks the clear button,
     * and anything else selects the tile with the chef icon and shows the button. Either way page
     * 0 reloads.
     */
    public void setCuisine_ids(String cuisine_ids) {

        this.cuisine_ids = cuisine_ids;

        if (cuisine_ids.isEmpty()) {
            mapFilters.get(1).setSelected(false);
            mapFilters.get(1).setImageURl(R.drawable.white_cuisine);
            mapFiltersAdapter.notifyItemChanged(1);
            manageClearFiltersBtnVisibility();
        } else {
            mapFilters.get(1).setSelected(true);
            mapFilters.get(1).setImageURl(R.drawable.blue_chef_hat);
            mapFiltersAdapter.notifyItemChanged(1);
            btnCancelFilters.setVisibility(View.VISIBLE);
        }

        loadResturants(ne, sw, cameraPos, false, null, false);
    }

    /**
     * Turning the filter on shows the clear button at once. Turning it off leaves the adapter to
     * decide, which works because the tile click deselects the tile before calling here.
     */
    private void changeReservationFilter() {
        reservationOnly = !reservationOnly;

        if (reservationOnly) {
            btnCancelFilters.setVisibility(View.VISIBLE);
        } else {
            manageClearFiltersBtnVisibility();
        }

        loadResturants(ne, sw, cameraPos, false, null, false);
    }

    /**
     * Same pattern as the reservation toggle: wantedOnly is flipped, the clear button is updated
     * and page 0 reloads.
     */
    private void changeWannaTry() {
        wantedOnly = !wantedOnly;

        if (wantedOnly) {
            btnCancelFilters.setVisibility(View.VISIBLE);
        } else {
            manageClearFiltersBtnVisibility();
        }

        loadResturants(ne, sw, cameraPos, false, null, false);
    }

    /**
     * Builds a two-choice sort dialog whose radio buttons start from the current sort. Each row
     * and its radio button run the same action. Popularity sets sort to score and deselects tile
     * 2, distance sets sort to distance and selects it. Both reload page 0 and close the dialog.
     */
    private void showAlertForSortBy() {
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.location_sort_by_alert, null);

        AlertDialog.Builder sortAlert = new AlertDialog.Builder(context);
        sortAlert.setView(view);

        final AlertDialog dialog = sortAlert.create();

        final LinearLayout popularityBtn = (LinearLayout) view.findViewById(R.id.popularityBtn);
        final LinearLayout distanceBtn = (LinearLayout) view.findViewById(R.id.distanceBtn);

        RadioButton popularityRadioBtn = (RadioButton) popularityBtn.findViewById(R.id.popularityRadioBtn);
        RadioButton distanceRadioBtn = (RadioButton) distanceBtn.findViewById(R.id.distanceRadioBtn);

        if (sort.equals("score")) {
            popularityRadioBtn.setChecked(true);
            distanceRadioBtn.setChecked(false);
        } else {
            distanceRadioBtn.setChecked(true);
            popularityRadioBtn.setChecked(false);
        }

        popularityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sort = "score";
                loadResturants(ne, sw, cameraPos, false, null, false);
                mapFilters.get(2).setSelected(false);
                mapFilters.get(2).setImageURl(R.drawable.white_sort);
                mapFiltersAdapter.notifyItemChanged(2);
                manageClearFiltersBtnVisibility();
                dialog.dismiss();
            }
        });

        popularityRadioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sort = "score";
                loadResturants(ne, sw, cameraPos, false, null, false);
                mapFilters.get(2).setSelected(false);
                mapFilters.get(2).setImageURl(R.drawable.white_sort);
                mapFiltersAdapter.notifyItemChanged(2);
                manageClearFiltersBtnVisibility();
                dialog.dismiss();
            }
        });

        distanceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sort = "distance";
                mapFilters.get(2).setSelected(true);
                mapFilters.get(2).setImageURl(R.drawable.blue_sort);
                mapFiltersAdapter.notifyItemChanged(2);
                manageClearFiltersBtnVisibility();
                loadResturants(ne, sw, cameraPos, false, null, false);
                dialog.dismiss();
            }
        });

        distanceRadioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sort = "distance";
                mapFilters.get(2).setSelected(true);
                mapFilters.get(2).setImageURl(R.drawable.blue_sort);
                mapFiltersAdapter.notifyItemChanged(2);
                manageClearFiltersBtnVisibility();
                loadResturants(ne, sw, cameraPos, false, null, false);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Builds the price dialog from checkedItem. Tapping a row toggles its checkbox, but nothing is
     * stored until OK or Cancel, so closing the dialog any other way keeps the old prices.
     */
    private void showAlertForPrice() {

        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.location_price_alert, null);

        AlertDialog.Builder priceAlert = new AlertDialog.Builder(context);
        priceAlert.setView(view);

        final AlertDialog dialog = priceAlert.create();

        final CheckBox checkbox1 = (CheckBox) view.findViewById(R.id.checkbox1);
        final CheckBox checkbox2 = (CheckBox) view.findViewById(R.id.checkbox2);
        final CheckBox checkbox3 = (CheckBox) view.findViewById(R.id.checkbox3);
        final CheckBox checkbox4 = (CheckBox) view.findViewById(R.id.checkbox4);

        checkbox1.setChecked(checkedItem[0]);
        checkbox2.setChecked(checkedItem[1]);
        checkbox3.setChecked(checkedItem[2]);
        checkbox4.setChecked(checkedItem[3]);

        view.findViewById(R.id.location_price_alert_1_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkbox1.setChecked(!checkbox1.isChecked());
            }
        });

        view.findViewById(R.id.location_price_alert_2_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkbox2.setChecked(!checkbox2.isChecked());
            }
        });

        view.findViewById(R.id.location_price_alert_3_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkbox3.setChecked(!checkbox3.isChecked());
            }
        });

        view.findViewById(R.id.location_price_alert_4_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkbox4.setChecked(!checkbox4.isChecked());
            }
        });

        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        Button btnOkay = (Button) view.findViewById(R.id.btn_okay);

        // Cancel clears every box and goes back to all four levels. So closing with Cancel removes
        // the price filter rather than leaving it as it was.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkbox1.setChecked(false);
                checkbox2.setChecked(false);
                checkbox3.setChecked(false);
                checkbox4.setChecked(false);
                checkedItem[0] = false;
                checkedItem[1] = false;
                checkedItem[2] = false;
                checkedItem[3] = false;
                setPrices("1,2,3,4");
                mapFilters.get(4).setSelected(false);
                mapFilters.get(4).setImageURl(R.drawable.white_price);
                mapFiltersAdapter.notifyItemChanged(4);
                manageClearFiltersBtnVisibility();
                loadResturants(ne, sw, cameraPos, false, null, false);
                dialog.dismiss();
            }
        });

        btnOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                checkedItem[0] = checkbox1.isChecked();
                checkedItem[1] = checkbox2.isChecked();
                checkedItem[2] = checkbox3.isChecked();
                checkedItem[3] = checkbox4.isChecked();

                String filters = "";

                // Builds the level list from the boxes. Example: boxes 1 and 3 give "1,3,",
                // trimmed to "1,3". With no box ticked the string stays empty, it is sent as
                // empty, and the tile shows as off.
                for (int i = 0; i < 4; i++) {
                    if (checkedItem[i]) {
                        filters += (i + 1) + ",";
                    }
                }

                if (filters.endsWith(",")) {
                    filters = filters.substring(0, filters.length() - 1);
                }

                setPrices(filters);

                mapFilters.get(4).setSelected(!filters.isEmpty());
                mapFilters.get(4).setImageURl(filters.isEmpty() ? R.drawable.white_price : R.drawable.blue_price);
                mapFiltersAdapter.notifyItemChanged(4);
                loadResturants(ne, sw, cameraPos, false, null, false);
                manageClearFiltersBtnVisibility();

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void setPrices(String prices) {
        this.prices = prices;
    }

    /**
     * userID must be non-null. Empty deselects the friends tile and reloads without posted_by.
     * Anything else selects the tile, shows the clear button and reloads with posted_by set to
     * this id.
     */
    public void setUserID(String userID) {
        this.userID = userID;
        if (userID.isEmpty()) {
            mapFilters.get(3).setSelected(false);
            manageClearFiltersBtnVisibility();
            mapFiltersAdapter.notifyItemChanged(3);
            loadResturants(ne, sw, cameraPos, false, null, false);

        } else {
            mapFilters.get(3).setSelected(true);
            mapFiltersAdapter.notifyItemChanged(3);
            mapFilters.get(3).setImageURl(R.drawable.my_profile_activated);
            btnCancelFilters.setVisibility(View.VISIBLE);
            loadResturants(ne, sw, cameraPos, true, userID, false);

        }
    }

    /**
     * The adapter reports whether every tile is off. Callers must update the tiles' selected flags
     * before calling here, or the button reflects the previous state.
     */
    private void manageClearFiltersBtnVisibility() {
        if (mapFiltersAdapter.isAllFiltersOff()) {
            btnCancelFilters.setVisibility(View.GONE);
        } else {
            btnCancelFilters.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stored only to fill in the friend picker when it is opened again.
     */
    public void setSelectedUserInfo(String selectedImageUrl, String selectedUserName, String selectedFullName) {
        this.selectedImageUrl = selectedImageUrl;
        this.selectedUserName = selectedUserName;
        this.selectedFullName = selectedFullName;
    }

    /**
     * A city picked from search hides the no-location panel and moves the map there, through the
     * City overload, so shownCity and later loads follow it.
     */
    @Override
    public void onListItemClicked(City city, double lat, double lon) {
        noLocationFoundContainer.setVisibility(View.GONE);

        changeLocation(city, lat, lon);
        Methods.hideKeyboard(context, view);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("BrowseMap").setAction("ChangedCity").build());
    }

    // snaps to the item currently in view, never jumping past it on a fling
    class SnapHelperOneByOne extends LinearSnapHelper {

        /**
         * Returns the position of the item currently snapped, whatever the fling velocity, so a
         * fling never moves past the item in view. It returns NO_POSITION when the layout manager
         * cannot give scroll vectors or no item can be found.
         */
        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {

            if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
                return RecyclerView.NO_POSITION;
            }

            final View currentView = findSnapView(layoutManager);

            if (currentView == null) {
                return RecyclerView.NO_POSITION;
            }

            final int currentPosition = layoutManager.getPosition(currentView);

            if (currentPosition == RecyclerView.NO_POSITION) {
                return RecyclerView.NO_POSITION;
            }

            return currentPosition;
        }

    }

    /**
     * The analytics tracker is first obtained here, and every tile and button handler that logs an
     * event uses it. The location broadcast receiver is registered here and unregistered in
     * onPause, so the pair stays balanced.
     */
    @Override
    public void onResume() {
        super.onResume();
        analytics = (AnalyticsApplication) getActivity().getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("Browse - Map");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Browse-Map").setAction("Entered").build());

        context.registerReceiver(receiver, new IntentFilter("UPDATE_LOCATION"));
    }

    @Override
    public void onPause() {
        super.onPause();
        context.unregisterReceiver(receiver);
    }

    /**
     * Stops location updates if any were requested. onOtherTime asks for them again while the
     * status is still WAITING_FOR_LOCATION.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * On an UPDATE_LOCATION broadcast, redraws the member pin and recentres on the stored member
     * city and position. The stored position is read directly, so it must already be set.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showCurrentLocation();
            changeLocation(Member.getMemberCity(), Member.getMemberLocation().getLatitude(), Member.getMemberLocation().getLongitude());
        }
    };

}
