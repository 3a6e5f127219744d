// A plain stand-in for the Google Maps SDK so the app's code runs here; it draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
    private GoogleMap map;
    private LatLng position;
    private String title;

    // made by GoogleMap.addMarker
    public Marker(GoogleMap map, LatLng position, String title) {
        this.map = map;
        this.position = position;
        this.title = title;
    }

    // takes the marker off its map
    public void remove() {
        map.getMarkers().remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
