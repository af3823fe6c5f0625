package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Maps' map: it draws nothing and keeps the camera and markers it is given. */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public LatLng cameraTarget;
    public float zoom;
    public int mapType;
    public final List<MarkerOptions> markers = new ArrayList<>();
    final UiSettings uiSettings = new UiSettings();

    /**
     * Does nothing here, whereas the Maps SDK shows the location layer and throws
     * SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void moveCamera(CameraUpdate update) {
        update.applyTo(this);
    }

    public void animateCamera(CameraUpdate update) {
        update.applyTo(this);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }
}
