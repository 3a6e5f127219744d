// A plain stand-in for the Google Maps SDK so the app's code runs here; it moves nothing.
package com.google.android.gms.maps;

public class CameraUpdate {

    CameraUpdate() {
    }
}
