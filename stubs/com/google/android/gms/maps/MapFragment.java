// A plain stand-in for the Google Maps SDK so the app's code runs here; it draws nothing.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // an empty view where the map would be drawn
        return new View(inflater.getContext());
    }

    // the map is ready at once, so the callback runs before this returns
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
