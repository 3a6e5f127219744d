/*
 * Lets the user pick a driving destination on a map and save it as a titled traffic entry. Once
 * the map is ready, a single location fix is geocoded into originURL. A search then sends a
 * Directions request through the shared request queue, and the response sets destination and
 * places a marker. Save asks for a title, and validateAndSave stores "title:destinationURL" in the
 * TRAFFIC_PREFS string set. If the activity was opened with "destination" and "destinationURL"
 * extras, the old entry is replaced and that destination is loaded as soon as the origin is known.
 */
package com.peltalio.android.Clockwise;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

/**
 * This activity allows the user to set traffic destinations.
 */
public class Traffic extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Key of the string set that holds saved entries as "title:destinationURL".
     */
    public static final String TRAFFIC_PREFS = "TRAFFIC_PREFS";
    static String TAG = "MAP_ACTIVITY";
    SharedPreferences sharedPreferences;
    GifTextView loadingGIF;

    /**
     * Set to true only after the current location has been geocoded and marked.
     */
    boolean init;
    /**
     * Written by the location callback and read by the polling runnable in onCreate, which shows
     * the map once this is true.
     */
    boolean locationFound;
    /**
     * Counts polling ticks in units of 10: 1000 unanswered polls bring it to 10000, and the
     * "Location Not Found" dialog appears.
     */
    int time;

    /**
     * Lets the anonymous listeners build dialogs that belong to this activity.
     */
    Activity act;
    // user's location in gps coordinates
    SingleShotLocationProvider.GPSCoordinates currentLocation;

    GoogleMap map;
    MapFragment mapFragment;

    SearchView searchView;
    Marker destinationMarker;

    Button save;
    Button cancel;

    /**
     * Current address with its words joined by "+". It stays empty until geocoding succeeds and is
     * used as the origin of every Directions request.
     */
    String originURL;
    /**
     * Search text of a destination the service has resolved. An empty value means Save has nothing
     * valid to store.
     */
    String destination;
    /**
     * Search text as URL-encoded words joined by "+". This value is what gets saved after the
     * title.
     */
    String destinationURL;

    /**
     * Title typed in the Save dialog. The Cancel button of that dialog sets it to "".
     */
    String destTitle;

    /**
     * Sent as the key parameter of every Directions request.
     */
    final String API_KEY = "YOUR_API_KEY";

    /**
     * Starts the strings as "" so the isEmpty checks and URL concatenation work before any search.
     */
    public Traffic() {
        originURL = "";
        destination = "";
        destinationURL = "";
        init = false;
        destTitle = "";

        locationFound = false;
        time = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        act = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // display gif while loading map
        loadingGIF = (GifTextView) findViewById(R.id.loadingGIF);

        // set up map if google play services is available
        mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later, and the location request starts there, so the map must be loaded
        // before a location can be found.
        mapFragment.getMapAsync(this);

        // hide the map while loading
        mapFragment.getView().setVisibility(View.INVISIBLE);

        // If neither GPS nor network location is enabled, the else branch at the end closes the
        // screen right away.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // don't start listeners if no provider is enabled
        if (gps_enabled || network_enabled) {

            final Handler mapLoadingHandler = new Handler();
            // A delay of 0 runs the first check at once. Each check that finds nothing posts
            // itself again 10 ms later.
            mapLoadingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A closed screen stops the polling and shows no dialog.
                    if (isFinishing()) return;
                    // Polling stops in this branch and in the located branch, because neither
                    // posts again. Pressing OK closes the screen.
                    if (time >= 10000) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(act);
                        builder.setTitle("Location Not Found")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Traffic.this.finish();
                                    }
                                });
                        builder.setMessage("Cannot find your current location. Please try again at a location with a higher GPS quality.");
                        builder.show();
                    } else if (locationFound) {
                        // hide gif and display map now that it is loaded
                        loadingGIF.setVisibility(View.GONE);
                        mapFragment.getView().setVisibility(View.VISIBLE);
                    } else {
                        time += 10;
                        mapLoadingHandler.postDelayed(this, 10);
                    }
                }
            }, 0);

            // cancel button clears the chosen destination
            cancel = (Button) findViewById(R.id.trafficCancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a marker the fields are left as they are and only the button is
                    // hidden. After a real clear, Save shows the "Location invalid" toast.
                    if (destinationMarker != null) {
                        destinationMarker.remove();
                        destination = "";
                        destinationURL = "";
                    }
                    cancel.setVisibility(View.INVISIBLE);
                }
            });

            // save button asks for a title and stores the destination
            save = (Button) findViewById(R.id.trafficSave);
            // The title dialog opens only when a resolved destination exists. Both of its buttons
            // end in validateAndSave.
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // destination is set only when a searched route is found, so a failed lookup
                    // leaves it empty.
                    if (destination.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Location invalid. Please set a valid destination.", Toast.LENGTH_LONG).show();
                    } else {
                        // work on a copy, the set returned by shared preferences must not be modified
                        final Set<String> copy = new HashSet<String>(sharedPreferences.getStringSet(TRAFFIC_PREFS, new HashSet<String>()));
                        // show a dialog asking the user for a destination title
                        final AlertDialog.Builder builder = new AlertDialog.Builder(act);
                        // Text field built in code to hold the title. It is read only when Save is
                        // pressed.
                        final EditText view = new EditText(act);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                        view.setLayoutParams(lp);
                        view.setHint("Enter destination title");
                        builder.setView(view);
                        builder.setTitle("Destination Title")
                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        destTitle = view.getText().toString();
                                        // proceed to title/URL validation
                                        validateAndSave(copy);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // With an empty title, validateAndSave shows the "No title
                                        // entered" dialog and saves nothing.
                                        destTitle = "";
                                        // proceed to URL validation even though the title is empty
                                        validateAndSave(copy);
                                    }
                                });
                        builder.show();
                    }
                }
            });

            searchView = (SearchView) findViewById(R.id.searchView);

            // Opens the search field expanded, so the user can type without tapping the icon
            // first.
            searchView.setIconified(false);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    StringBuilder destSB = new StringBuilder();
                    // Splits on single spaces: "1 Main St" gives destinationURL "1+Main+St" and
                    // destination "1 Main St"; a double space yields an empty keyword and "++".
                    // Each keyword is URL-encoded, so "&" or "#" stay part of the place.
                    String[] keywords = query.split(" ");

                    // separate keywords with plusses for the URL string
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < keywords.length; i++) {
                        if (i != keywords.length - 1) {
                            destSB.append(keywords[i] + " ");
                            sb.append(Uri.encode(keywords[i]) + "+");
                        } else {
                            sb.append(Uri.encode(keywords[i]));
                            destSB.append(keywords[i]);
                        }
                    }

                    // URL has plus signs, destination does not; it is set once the route is found
                    destinationURL = sb.toString();
                    // Clearing here means pressing Save while the request is still running gives
                    // the "invalid" toast and not the previous place.
                    destination = "";

                    // originURL stays empty until the first location has been geocoded.
                    JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, "https://maps.googleapis.com/maps/api/directions/json?origin=" + originURL + "&destination=" + destinationURL + "&key=" + API_KEY, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // The first route and its first leg are taken. An empty "routes"
                                // array throws JSONException, which is caught below, so
                                // destination stays empty and no marker is placed.
                                JSONArray routes = response.getJSONArray("routes");
                                JSONObject inRoutes = routes.getJSONObject(0);
                                JSONArray legs = inRoutes.getJSONArray("legs");
                                JSONObject inLegs = (JSONObject) legs.get(0);
                                // throws if the leg has no duration
                                inLegs.getJSONObject("duration");
                                JSONObject endLocation = (JSONObject) inLegs.get("end_location");
                                try {
                                    // The coordinates are parsed from their text form, so both
                                    // numbers and numeric strings in the JSON are accepted.
                                    final Double parsedLat = Double.parseDouble(endLocation.get("lat").toString());
                                    final Double parsedLng = Double.parseDouble(endLocation.get("lng").toString());

                                    // A geocoder IOException skips everything below, including
                                    // setting destination. The search then counts as failed.
                                    Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());
                                    // With no address for the end point, the marker is titled
                                    // with the searched text.
                                    List<Address> addresses = gcd.getFromLocation(parsedLat, parsedLng,
                                            // Here 1 represent max location result to returned, by documents it recommended 1 to 5
                                            1);

                                    // Set only after the route and the geocoder lookup both
                                    // succeed. From this point Save accepts it.
                                    destination = destSB.toString();

                                    // Removing the old marker keeps just one destination marker on
                                    // the map across searches.
                                    if (destinationMarker != null) {
                                        destinationMarker.remove();
                                    }

                                    destinationMarker = map.addMarker(new MarkerOptions()
                                            .position(new LatLng(parsedLat, parsedLng))
                                            .title(addresses.isEmpty() ? destination : addresses.get(0).getAddressLine(0)));
                                    // Centers on the end of the route, then sets zoom level 10.
                                    map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(parsedLat, parsedLng)));
                                    map.moveCamera(CameraUpdateFactory.zoomTo(10.0f));
                                    destSB.delete(0, destSB.length());
                                    // Cancel becomes visible only once there is a destination
                                    // marker to clear.
                                    cancel.setVisibility(View.VISIBLE);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    });

                    // Volley delivers the response later on the main thread, so onResponse runs
                    // after this method has returned.
                    RequestSingleton.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);

                    // Returning false lets the SearchView carry out its default handling of the
                    // submit.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });//end query text listener
        } else {
            finish();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Search responses and the location callback draw on this map.
        map = googleMap;

        // need to grab location here
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Asks for a single location fix, and the callback runs once when it arrives.
        SingleShotLocationProvider.requestSingleUpdate(getApplicationContext(),
                new SingleShotLocationProvider.LocationCallback() {
                    @Override
                    public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                        // Set before geocoding, so the map is shown even if the address lookup
                        // fails or returns nothing.
                        locationFound = true;
                        try {
                            // format for URL
                            Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());
                            List<Address> addresses = gcd.getFromLocation(location.latitude, location.longitude,
                                    1); // Here 1 represent max location result to returned, by documents it recommended 1 to 5


                            // No address for the current location: as on a geocoder failure,
                            // nothing is marked.
                            if (addresses.isEmpty()) return;
                            StringBuilder sb = new StringBuilder();
                            Address addr = addresses.get(0);
                            // Every word of each address line except the last gets "+" appended.
                            // Words of the last line are appended with nothing between them. For
                            // example, lines "1 Main St" and "Town" give "1+Main+St+Town".
                            for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                                String[] keywords = addr.getAddressLine(i).split(" ");
                                for (String str : keywords) {
                                    if (i == addr.getMaxAddressLineIndex()) {
                                        sb.append(str);
                                    } else {
                                        sb.append(str + "+");
                                    }
                                }
                            }
                            originURL = sb.toString();

                            // Marks the current location with its first address line as the title.
                            map.addMarker(new MarkerOptions()
                                    .position(new LatLng(location.latitude, location.longitude))
                                    .title(addresses.get(0).getAddressLine(0)));
                            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.latitude, location.longitude)));
                            map.moveCamera(CameraUpdateFactory.zoomTo(10.0f));

                            // These extras come from the caller that opened an existing entry.
                            // They are loaded only after originURL exists, so the route request
                            // has an origin.
                            if (getIntent().hasExtra("destination")) {
                                destination = getIntent().getStringExtra("destination");
                                destinationURL = getIntent().getStringExtra("destinationURL");

                                // Any spaces in the stored URL are turned into "+" before the
                                // request. A value with no spaces passes through unchanged.
                                String[] destArray = destinationURL.split(" ");
                                StringBuilder destSB = new StringBuilder();
                                for (int i = 0; i < destArray.length; i++) {
                                    if (i == destArray.length - 1) {
                                        destSB.append(destArray[i]);
                                    } else {
                                        destSB.append(destArray[i] + "+");
                                    }
                                }


                                JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, "https://maps.googleapis.com/maps/api/directions/json?origin=" + originURL + "&destination=" + destSB.toString() + "&key=" + API_KEY, null, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            StringBuilder destSB = new StringBuilder();
                                            JSONArray routes = response.getJSONArray("routes");
                                            JSONObject inRoutes = routes.getJSONObject(0);
                                            JSONArray legs = inRoutes.getJSONArray("legs");
                                            JSONObject inLegs = (JSONObject) legs.get(0);
                                            // throws if the leg has no duration
                                            inLegs.getJSONObject("duration");
                                            JSONObject endLocation = (JSONObject) inLegs.get("end_location");

                                            try {
                                                final Double parsedLat = Double.parseDouble(endLocation.get("lat").toString());
                                                final Double parsedLng = Double.parseDouble(endLocation.get("lng").toString());

                                                Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());
                                                List<Address> addresses = gcd.getFromLocation(parsedLat, parsedLng,
                                                        1); // Here 1 represent max location result to returned, by documents it recommended 1 to 5

                                                // Same handling as the search response, except that
                                                // destination already holds the value from the
                                                // extra. The marker falls back to that value when no
                                                // address is found.
                                                if (destinationMarker != null) {
                                                    destinationMarker.remove();
                                                }

                                                destinationMarker = map.addMarker(new MarkerOptions()
                                                        .position(new LatLng(parsedLat, parsedLng))
                                                        .title(addresses.isEmpty() ? destination : addresses.get(0).getAddressLine(0)));
                                                map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(parsedLat, parsedLng)));
                                                map.moveCamera(CameraUpdateFactory.zoomTo(10.0f));
                                                destSB.delete(0, destSB.length());

                                                cancel.setVisibility(View.VISIBLE);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        error.printStackTrace();
                                    }
                                });

                                // The request runs in the background. When it succeeds, its
                                // handler moves the camera to the destination after the lines
                                // below have run.
                                RequestSingleton.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);
                                destSB.delete(0, destSB.length());

                                // Adds a second marker at the current location and recenters on it
                                // until the route response arrives.
                                map.addMarker(new MarkerOptions()
                                        .position(new LatLng(location.latitude, location.longitude))
                                        .title(addresses.get(0).getAddressLine(0)));
                                map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.latitude, location.longitude)));
                                map.moveCamera(CameraUpdateFactory.zoomTo(10.0f));
                            }

                            // Reached only when geocoding returned at least one address. An empty
                            // list or an IOException leaves it false.
                            init = true;


                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Builds on the copy taken when Save was pressed. Only a non-empty title leads to storing the
     * set, counting the module and closing the screen. An empty title shows a dialog and leaves
     * the screen open.
     */
    private void validateAndSave(Set<String> copy) {
        // check for empty destination title
        if (destTitle.length() == 0 || destTitle == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle("No title entered")
                    .setMessage("You must enter a destination title. Please save and try again!")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            //Creating dialog box
            builder.show();
        } else {
            // remove old url from set of strings
            String oldDest = getIntent().getStringExtra("destination");
            String oldDestURL = getIntent().getStringExtra("destinationURL");
            // Both extras are present only when the screen was opened to edit an entry. That entry
            // is matched by its exact "destination:destinationURL" string and removed.
            if (oldDest != null && oldDestURL != null) {
                for (String mod : copy) {
                    if (mod.equals(oldDest + ":" + oldDestURL)) {
                        // Removing inside the for-each loop works only because the break leaves
                        // the loop before the iterator moves on.
                        copy.remove(mod);
                        break;
                    }
                }
            }

            // add new location to set of strings with constructed title
            copy.add(destTitle + ":" + destinationURL);
            // The set is a HashSet, so saving an identical "title:URL" string again adds no
            // duplicate.
            sharedPreferences.edit().putStringSet(TRAFFIC_PREFS, copy).apply();

            // update module counter
            NewCreateModule.moduleCount += 1;

            Toast.makeText(getApplicationContext(), "Traffic Module Saved", Toast.LENGTH_LONG).show();

            // hide keyboard
            View current = getCurrentFocus();
            if (current != null) {
                // Hides the soft keyboard that may still be open from the search field before the
                // screen finishes.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
            }

            // close map
            finish();
        }

    }
}
