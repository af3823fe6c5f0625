package com.google.android.gms.maps;

/** Stand-in for Google Maps' callback. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
