// A plain stand-in for the Google Maps SDK so the app's code runs here; it draws nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
