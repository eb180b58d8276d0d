/*
 * Shows one location on a Google map under a toolbar whose title is the address. onFirstTime reads
 * the lat, lng and address arguments and, 300 ms later, loadMap puts a new SupportMapFragment into
 * the showMapFrameLayout container and asks it for the map. When the map is ready, onMapReady
 * parses the stored coordinates, adds a pin marker titled with the address and moves the camera
 * there. The map fragment is attached through the activity's fragment manager, so onDestroy must
 * cancel the delayed load and remove that fragment itself.
 */
package com.elmenia.main.map;

import android.os.Bundle;
import android.os.Handler;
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

    private FrameLayout showMapFrameLayout;
    /**
     * Coordinates stay strings until onMapReady parses them. They start empty and are filled from
     * the arguments before any map callback can arrive.
     */
    private String lat = "", lng = "";
    private String address;
    private GoogleMap map;
    private ResturantInfoTab resturantInfoTab;
    private Toolbar toolBar;
    private TextView tvToolbarTitle;
    private Handler handler;
    private SupportMapFragment mapFragment;

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_map, container, false);
        findViews(view);
        setListeners();
        // The arguments must carry lat and lng as decimal strings. The empty default would make
        // Double.parseDouble in onMapReady throw NumberFormatException.
        lat = getArguments().getString("lat", "");
        lng = getArguments().getString("lng", "");
        address = getArguments().getString("address", "");
        tvToolbarTitle.setText(address + "");
        handler = new Handler();
        // The map is loaded through a Handler post, not inline. The handler is kept in a field so
        // onDestroy can drop this post if the screen closes within the 300 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMap();
            }
        }, 300);
        return view;
    }

    private void setListeners() {
        // The toolbar's navigation (up) button closes this screen.
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        if (mapFragment != null) {
            ((MainActivity) context).getSupportFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
        }
        super.onDestroy();
    }

    @Override
    protected void loadData() {
    }

    private void loadMap() {
        mapFragment = new SupportMapFragment();
        ((MainActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.showMapFrameLayout, mapFragment).commitAllowingStateLoss();
        // The commit runs asynchronously, so onMapReady arrives later on the main thread, once the
        // map fragment has created its map.
        mapFragment.getMapAsync(this);
    }

    private void findViews(View view) {
        toolBar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolBar.setTitle("");
        tvToolbarTitle = (TextView) view.findViewById(R.id.tvToolbarTitle);
        showMapFrameLayout = (FrameLayout) view.findViewById(R.id.showMapFrameLayout);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        double latDouble = Double.parseDouble(lat), lngDouble = Double.parseDouble(lng);
        LatLng latLng = new LatLng(latDouble, lngDouble);
        // Zoom 15 is applied with moveCamera, so the camera jumps to the point without animating.
        CameraPosition cameraPosition = CameraPosition.builder().target(latLng).zoom(15f).build();
        MarkerOptions options = new MarkerOptions().position(latLng).title(address).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_wt_activated));
        map.addMarker(options);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    public void setResturantInfoTab(ResturantInfoTab resturantInfoTab) {
        this.resturantInfoTab = resturantInfoTab;
    }
}
