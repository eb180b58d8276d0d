// Stand-in for the Maps SDK's GoogleMap: keeps the camera, the markers and the app's listeners; draws nothing.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera moves call the camera listener at once. A tap on the map view within 24 dp of a marker
 * calls the marker-click listener with the top-most such marker; any other tap calls the
 * map-click listener with the point tapped.
 */
public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private float minZoom = 2, maxZoom = 21;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(View view) {
        this.view = view;
        final int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        // Taps are the only gesture handled, so dragging or pinching never moves the camera,
        // unlike the library's map, which pans and zooms by gesture.
        view.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop) {
                    tap(Math.round(event.getX()), Math.round(event.getY()));
                }
                return true;
            }
        });
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera);
        camera = new CameraPosition(next.target, Math.max(minZoom, Math.min(maxZoom, next.zoom)));
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Later camera moves keep the zoom at or above this. */
    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
    }

    /** Later camera moves keep the zoom at or below this. */
    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    private void tap(int x, int y) {
        Projection projection = getProjection();
        float reach = 24 * view.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Point point = projection.toScreenLocation(markers.get(i).getPosition());
            if (Math.abs(point.x - x) <= reach && Math.abs(point.y - y) <= reach) {
                if (markerClickListener != null) {
                    // The listener's return value is ignored, whereas the library, on false,
                    // centres the camera on the marker and opens its info window.
                    markerClickListener.onMarkerClick(markers.get(i));
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
        }
    }
}
