/*
 * Shows one location on a Google map on a full screen with its own toolbar, titled with the
 * address passed in. The coordinates arrive as strings in the fragment arguments and are parsed
 * only once the map is ready. After the view is built, a handler posts loadMap with a delay.
 * loadMap puts a new SupportMapFragment into the layout's frame through the activity's fragment
 * manager and asks for the map asynchronously. onMapReady then drops a pin and centres the camera,
 * and onDestroy cancels the delayed post and removes the map fragment again.
 */
package com.elmenia.main.globals.restaurant;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.main.globals.restaurant.inner.ResturantInfoTab;
import com.elmenia.util.base.BaseFragment;

public class ShowMapFragment extends BaseFragment implements OnMapReadyCallback {

    private Toolbar toolBar;
    private TextView tvToolbarTitle;

    /**
     * These hold the raw argument strings. When an argument is absent they default to an empty
     * string, which Double.parseDouble rejects with NumberFormatException in onMapReady.
     */
    private String lat;
    private String lng;
    private GoogleMap map;
    private Handler handler;
    private SupportMapFragment supportMapFragment;
    private FrameLayout showMapFrameLayout;
    private ResturantInfoTab resturantInfoTab;
    private String address;

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_map, container, false);
        findViews(view);
        setListeners();
        lat = getArguments().getString("lat", "");
        lng = getArguments().getString("lng", "");
        address = getArguments().getString("address");
        // Appending an empty string turns a missing address into the text "null" rather than
        // handing null to setText.
        tvToolbarTitle.setText(address + "");

        handler = new Handler();

        // loadMap runs 300 ms later on the main thread, and onDestroy removes it if the fragment
        // goes away first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMap();
            }
        },300);

        return view;

    }


    private void setListeners() {
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A pending loadMap is dropped, and the map fragment leaves the activity's manager with
        // this screen.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (supportMapFragment != null) {
            ((MainActivity) context).getSupportFragmentManager().beginTransaction().remove(supportMapFragment).commitAllowingStateLoss();
        }
        super.onDestroy();
    }

    private void loadMap() {
        supportMapFragment = new SupportMapFragment();
        // The map is added through the activity's manager, not the child manager, so it is not
        // removed along with this fragment on its own; onDestroy does that.
        FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.showMapFrameLayout, supportMapFragment)
                .commitAllowingStateLoss();
        // The map is delivered back to onMapReady on this fragment once it is ready.
        supportMapFragment.getMapAsync(this);
    }

    private void findViews(View v) {
        toolBar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolBar.setTitle("");
        tvToolbarTitle = (TextView) v.findViewById(R.id.tvToolbarTitle);
        showMapFrameLayout = (FrameLayout) v.findViewById(R.id.showMapFrameLayout);

    }



    @Override
    protected void loadData() {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        double latD = Double.parseDouble(lat);
        double lngD = Double.parseDouble(lng);
        // For example, lat "30.0" and lng "31.2" become LatLng(30.0, 31.2), which serves as both
        // the marker position and the camera centre.
        LatLng from = new LatLng(latD, lngD);
        CameraPosition cameraPosition = CameraPosition.builder()
                .target(from)
                .zoom(15)
                .build();
        MarkerOptions markerOptions = new MarkerOptions().position(from).title(address)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_wt_activated));
        map.addMarker(markerOptions);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));


    }

    /**
     * Keeps a reference to a ResturantInfoTab handed in by the caller.
     */
    public void setResturantInfoTab(ResturantInfoTab activeTab) {
        this.resturantInfoTab = activeTab;
    }
}
