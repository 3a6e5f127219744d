// A plain stand-in for the Google Maps SDK so the app's code runs here; it keeps the markers it is given and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private List<Marker> markers = new ArrayList<Marker>();

    GoogleMap() {
    }

    public void setMapType(int type) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options.getPosition(), options.getTitle());
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
    }

    // the markers now on the map, oldest first
    public List<Marker> getMarkers() {
        return markers;
    }
}
