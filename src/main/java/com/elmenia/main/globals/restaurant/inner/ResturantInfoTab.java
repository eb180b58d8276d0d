/*
 * Shows one restaurant's details: neighborhood, address, shortened website, formatted phone
 * number, price as dollar signs, weekly opening hours, tags and a small fixed map with a pin.
 * setResturant must supply the restaurant before the views are built or the map loads, because
 * every fill step reads that field, and onAttach supplies the context. onFirstTime inflates the
 * layout, finds views, sets listeners and loads tags, then posts the main info fill 300 ms later
 * on a Handler that onDestroy clears. The map is embedded by loadMap, and onMapReady places the
 * marker and locks its gestures. Taps on the phone row, website row or map open the dialer or
 * other screens.
 */
package com.elmenia.main.globals.restaurant.inner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.internal.LinkedTreeMap;
import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.main.globals.WebViewFragment;
import com.elmenia.main.globals.comments.HashtagsAdapter;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.main.globals.restaurant.ShowMapFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.models.Restaurant;
import com.elmenia.util.models.TagOfResturant;

import java.util.ArrayList;
import java.util.List;

public class ResturantInfoTab extends BaseFragment implements OnMapReadyCallback {
    private TextView tvNeighborhood, tvAddressCity, tvNumOfDollars, tvPhoneNum, tvWebsite;
    private FrameLayout mapFrameLayout;
    private GoogleMap map;
    /**
     * Supplied by setResturant and read, without a null check, by the fill methods, the click
     * listeners and onMapReady, so it must be set before any of them runs.
     */
    private Restaurant resturant;
    private LinearLayout callToResturantContainer;
    private LinearLayout openWebContainer;
    private LinearLayout containerOfDays;
    private LinearLayout containerOfHoursInfo;
    private LinearLayout dialogFragmentContainerOfHoursInfo;
    private RecyclerView tagsRecycler;
    private ArrayList<TagOfResturant> hashtags;
    /**
     * Host set in onAttach and used for inflaters, asset fonts and the casts to Activity and
     * MainActivity.
     */
    private Context context;
    /**
     * Holds the delayed info fill, so onDestroy can cancel it if it has not yet run.
     */
    private Handler handler;
    /**
     * Set at the start of loadResturantInfo, so onOtherTime refills only when the delayed post
     * never ran.
     */
    private boolean infoLoaded;

    public ResturantInfoTab() {
    }

    @Override
    protected void loadData() {
        // The map is loaded here, separately from the text fields that onFirstTime fills.
        loadMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends an analytics event through the tracker held statically by RestaurantFragment, once
        // on every resume, including the first.
        RestaurantFragment.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Restaurant")
                .setAction("Bar-Info")
                .build());
    }

    @Override
    protected void onOtherTime(View view) {
        // A fill that onDestroy dropped before it ran is done when the tab comes back.
        if (!infoLoaded)
            loadResturantInfo();
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resturant_info_tab, container, false);
        findViews(view);
        setListeners();
        // Tags are loaded at once, while the heavier hours fill waits for the delayed post below.
        loadTagsRecycler();

        handler = new Handler();
        // Any post still pending when the fragment is destroyed is removed by onDestroy.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                loadResturantInfo();
            }
        }, 300);

        return view;
    }

    private void findViews(View view) {
        tvNeighborhood = (TextView) view.findViewById(R.id.tvNeighborhood);
        tvAddressCity = (TextView) view.findViewById(R.id.tvAddressCity);
        tvNumOfDollars = (TextView) view.findViewById(R.id.tvNumOfDollars);
        tvPhoneNum = (TextView) view.findViewById(R.id.tvPhoneNum);
        tvWebsite = (TextView) view.findViewById(R.id.tvWebsite);
        mapFrameLayout = (FrameLayout) view.findViewById(R.id.mapFrameLayout);
        tagsRecycler = (RecyclerView) view.findViewById(R.id.tagsRecycler);
        containerOfDays = (LinearLayout) view.findViewById(R.id.containerOfDays);
        containerOfHoursInfo = (LinearLayout) view.findViewById(R.id.containerOfHoursInfo);
        callToResturantContainer = (LinearLayout) view.findViewById(R.id.callToResturantContainer);
        openWebContainer = (LinearLayout) view.findViewById(R.id.openWebContainer);
    }

    private void setListeners() {
        callToResturantContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cast requires the host to be an Activity. The confirmation dialog uses the
                // app's own layout in place of the stock buttons.
                LayoutInflater dialogInflater = ((Activity) context).getLayoutInflater();
                View dialogView = dialogInflater.inflate(R.layout.dialog_layout, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setView(dialogView);
                final AlertDialog alertDialog = dialogBuilder.create();
                TextView tv_dialog_title = (TextView) dialogView.findViewById(R.id.tv_dialog_title);
                tv_dialog_title.setText("Are you want call to " + resturant.getName() + " ?");
                Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                Button btnOkay = (Button) dialogView.findViewById(R.id.btn_okay);
                btnOkay.setText("call");
                btnOkay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // ACTION_DIAL only opens the dialer with the number filled in, and the
                        // user still places the call, so no call permission is needed.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + resturant.getPhone()));
                        startActivity(intent);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
        openWebContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String web = resturant.getUrl();
                if (!web.startsWith("http://") && !web.startsWith("https://") && !web.isEmpty()) {
                    web = "http://" + web;
                }

                WebViewFragment webViewFragment = new WebViewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("web", web);
                webViewFragment.setArguments(bundle);
                // The web view reads the address from the "web" argument set just above.
                changeFragment(webViewFragment, true, true, false);
            }
        });
    }

    private void loadResturantInfo() {
        // Set before any work, so a fill that throws partway is not retried by onOtherTime.
        infoLoaded = true;
        if (resturant.getNeighborhood_name() != null && !resturant.getNeighborhood_name().isEmpty()) {
            tvNeighborhood.setText("" + resturant.getNeighborhood_name());
        } else {
            tvNeighborhood.setVisibility(View.GONE);
        }
        // Both parts are needed, and if either is missing the address view keeps its layout text.
        if (resturant.getAddress() != null && resturant.getCity() != null) {
            tvAddressCity.setText(resturant.getAddress() + ", " + resturant.getCity().getName());
        }

        if (resturant.getUrl() != null && !resturant.getUrl().isEmpty()) {
            String web = resturant.getUrl().replace("http://", "");
            web = web.replace("www.", "");
            if (web.length() > 27) {
                web = web.substring(0, 24) + "...";
            }
            tvWebsite.setText(web);
        } else {
            // Hiding the row also removes its click target, so the web listener only fires when a
            // URL exists.
            openWebContainer.setVisibility(View.GONE);
        }

        // format as (XXX) XXX-XXXX
        String phoneNum = resturant.getPhone();
        if (phoneNum != null && !phoneNum.isEmpty()) {
            // Splits after the third and sixth characters, so "5551234567" becomes "(555)
            // 123-4567", and it requires at least six characters.
            phoneNum = "(" + phoneNum.substring(0, 3) + ") " + phoneNum.substring(3, 6) + "-" + phoneNum.substring(6, phoneNum.length());
            tvPhoneNum.setText(phoneNum);
        }
        // One "$" per price unit, so a price of 3 shows "$$$". append adds to the existing text.
        for (int i = 0; i < resturant.getPrice(); i++) {
            tvNumOfDollars.append("$");
        }

        //load days
        LinkedTreeMap<String, List<List<Double>>> hours = (LinkedTreeMap<String, List<List<Double>>>) resturant.getHours();

        // The hours arrive from Gson as a LinkedTreeMap keyed by day strings. Each value is a list
        // of [from, to] pairs stored as Double, because Gson parses untyped numbers as Double. The
        // hours map is read here even when the sync field is null, so it must not be null.
        Log.e("TAG", "" + hours.size());
        // Hours are shown only once a last-sync value exists. Otherwise the whole hours section is
        // hidden.
        if (resturant.getHours_last_synced() != null) {
            // LinkedTreeMap keeps insertion order, so days appear in the order they were received.
            for (String day : hours.keySet()) {

                List<List<Double>> arrayHours = hours.get(day);
                if (!arrayHours.isEmpty()) {
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    // One box is made per day, however many intervals that day has.
                    View openingHourView = layoutInflater.inflate(R.layout.resturant_opening_time_box, null);
                    for (int i = 0; i < arrayHours.size(); i++) {
                        // Times are HHMM integers. The digits stay in 24-hour form and only the
                        // suffix depends on ">= 1200". For example, 930 becomes "09:30am", 1730
                        // becomes "17:30pm", and 1200 becomes "12:00pm".
                        int numFrom = (int) arrayHours.get(i).get(0).doubleValue();
                        // The cast drops any fraction, so 930.0 becomes 930.
                        int numTo = (int) arrayHours.get(i).get(1).doubleValue();

                        String timeFrom = numFrom + "";
                        String timeTo = numTo + "";
                        // A three-digit time such as 930 gets one leading zero and becomes "0930".
                        if (timeFrom.length() == 3) {
                            timeFrom = "0" + timeFrom;
                        }
                        // Shorter values are padded with leading zeros to four digits.
                        while (timeFrom.length() < 4) {
                            timeFrom = "0" + timeFrom;
                        }
                        // Splits the four digits into hours and minutes, so "0930" becomes
                        // "09:30".
                        timeFrom = timeFrom.substring(0, 2) + ":" + timeFrom.substring(2, timeFrom.length());
                        if (numFrom >= 1200) {
                            timeFrom += "pm";
                        } else {
                            timeFrom += "am";
                        }

                        if (timeTo.length() == 3) {
                            timeTo = "0" + timeTo;
                        }
                        // Shorter values are padded with leading zeros, so 0 is shown as "00:00am".
                        while (timeTo.length() < 4) {
                            timeTo = "0" + timeTo;
                        }
                        timeTo = timeTo.substring(0, 2) + ":" + timeTo.substring(2, timeTo.length());
                        if (numTo >= 1200) {
                            timeTo += "pm";
                        } else {
                            timeTo += "am";
                        }
                        Log.e("TAG", "day:" + day + ", from:" + numFrom + ", to:" + numTo);
                        final String timeText = timeFrom + "-" + timeTo;

                        TextView tv2Date = (TextView) openingHourView.findViewById(R.id.tv2Date);

                        // The first interval fills the day name and tvTime. Each later interval
                        // writes tvTime's companion tv2Date, so with three or more intervals the
                        // box shows the first and the last.
                        if (i == 0) {
                            TextView tvDay = (TextView) openingHourView.findViewById(R.id.tvDay);
                            TextView tvTime = (TextView) openingHourView.findViewById(R.id.tvTime);


                            // The font is loaded from assets again for every day row.
                            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/apercu_medium.ttf");
                            tvDay.setTypeface(tf);
                            tvTime.setTypeface(tf);

                            // Day keys are 1-based numeric strings, so "1" picks index 0 of the
                            // daysOfWeek array. A non-numeric key throws NumberFormatException.
                            tvDay.setText(getResources().getStringArray(R.array.daysOfWeek)[Integer.valueOf(day) - 1]);
                            tvTime.setText(timeText);
                            // A single interval leaves the second time line hidden.
                            if (arrayHours.size() == 1) {
                                tv2Date.setVisibility(View.GONE);
                            }
                        } else {
                            tv2Date.setText(timeText);
                        }
                    }
                    // Added after every interval of the day is written into the same box.
                    containerOfDays.addView(openingHourView);
                } else {

                    // An empty interval list marks a closed day. It gets the same box with "close"
                    // and no second line.
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    View openingHourView = layoutInflater.inflate(R.layout.resturant_opening_time_box, null);
                    TextView tvDay = (TextView) openingHourView.findViewById(R.id.tvDay);
                    TextView tvTime = (TextView) openingHourView.findViewById(R.id.tvTime);
                    TextView tv2Date = (TextView) openingHourView.findViewById(R.id.tv2Date);
                    tvDay.setText(getResources().getStringArray(R.array.daysOfWeek)[Integer.valueOf(day) - 1]);
                    tvTime.setText("close");
                    tv2Date.setVisibility(View.GONE);

                    Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/apercu_medium.ttf");
                    tvDay.setTypeface(tf);
                    tvTime.setTypeface(tf);
                    containerOfDays.addView(openingHourView);
                }
            }
        } else {
            // With no sync value, no day boxes are added and the section is hidden.
            containerOfHoursInfo.setVisibility(View.GONE);
        }
    }

    private void loadTagsRecycler() {
        // Tags are copied into a new list for the adapter, and the row is hidden when there are
        // none.
        if (resturant.getTags() != null && !resturant.getTags().isEmpty()) {
            hashtags = new ArrayList<>();
            hashtags.addAll(resturant.getTags());
            // The adapter is given this fragment as well as the context and the tags.
            HashtagsAdapter adapter = new HashtagsAdapter(context, hashtags, this);
            // Tags scroll horizontally in a single row.
            tagsRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            tagsRecycler.setAdapter(adapter);
        } else {
            tagsRecycler.setVisibility(View.GONE);
        }
    }

    /**
     * A new SupportMapFragment replaces whatever is in mapFrameLayout. The transaction uses the
     * host's fragment manager, so the host must be a MainActivity.
     */
    public void loadMap() {
        SupportMapFragment mapFragment = new SupportMapFragment();
        ((MainActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.mapFrameLayout, mapFragment).commit();
        // The map loads asynchronously, and onMapReady receives it when it is ready.
        mapFragment.getMapAsync(this);
    }

    /**
     * Both overloads store the host, so context is set whichever one the framework calls.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    /**
     * Must be called before the views are built and before the map loads.
     */
    public void setResturant(Restaurant resturant) {
        this.resturant = resturant;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Called once the map from loadMap is ready. It sets up tapping, the pin, the camera and
        // locked gestures.
        map = googleMap;

        // Any tap on the preview opens the full map with coordinates and address passed as
        // strings, plus a reference back to this tab.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                ShowMapFragment showMapFragment = new ShowMapFragment();
                Bundle bundle = new Bundle();
                bundle.putString("lat", resturant.getLat());
                bundle.putString("lng", resturant.getLng());
                bundle.putString("address", resturant.getAddress());
                showMapFragment.setArguments(bundle);
                showMapFragment.setResturantInfoTab(ResturantInfoTab.this);
                changeFragment(showMapFragment, true, true, false);
            }
        });
        // A fixed fallback position is used when there is no latitude. Longitude is read only when
        // latitude exists, and non-numeric text makes parseDouble throw.
        double lat = 33.4343, lng = 33.4343;
        if (resturant.getLat() != null) {
            lat = Double.parseDouble(resturant.getLat());
            lng = Double.parseDouble(resturant.getLng());
        }
        LatLng resturantPOsition = new LatLng(lat, lng);
        // The camera is centered on the pin at zoom 14 and moved at once, without animation.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(resturantPOsition).zoom(14).build();
        MarkerOptions resturantMarker = new MarkerOptions().position(resturantPOsition).title(resturant.getName())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_wt_activated));
        map.addMarker(resturantMarker);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // With scroll, rotate, zoom and tilt turned off, the preview stays on the pin, and taps
        // still reach the click listener above.
        map.getUiSettings().setScrollGesturesEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
    }
}
