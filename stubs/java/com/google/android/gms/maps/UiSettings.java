package com.google.android.gms.maps;

/** Stand-in for Google Maps' gesture settings. */
public class UiSettings {
    public boolean zoomGesturesEnabled = true;

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }
}
