/*
 * Reports the travel time from the device's current location to a saved destination. execute asks
 * SingleShotLocationProvider for one location fix and turns it into an address with Geocoder. It
 * builds an origin string and a URL form joined with '+', then queues a directions request through
 * RequestSingleton. The duration of the first leg is stored in durationString, and getResult turns
 * it into the spoken sentence. Each failure path resolves a failure sentence instead.
 */
package com.peltalio.android.Clockwise.executables;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.peltalio.android.Clockwise.RequestSingleton;
import com.peltalio.android.Clockwise.SingleShotLocationProvider;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TrafficExec extends Module {
	static String TAG = "MAP_EXECUTABLE";
	boolean init = false;
	Context context;
	String originURL = "";
	String origin = "";
	String destinationPrefs = "";
	String destination = "";
	String destinationURL = "";
	String durationString;
	String uniqueString;
	final String API_KEY = "YOUR_GOOGLE_MAPS_API_KEY";

	// module is "<destination name>:<destination for the URL>"
	public TrafficExec(Context c, RequestQueue q, String module) {
		super(c, q);
		context = c;
		destinationPrefs = module;
		// The module needs at least one ':', or array[1] throws, and any parts after a second ':'
		// are dropped. "Work:123+Main+St" gives destination "Work" and destinationURL
		// "123+Main+St".
		String[] array = module.split(":");
		this.destination = array[0];
		this.destinationURL = array[1];
	}

	@Override
	public void execute() {
		SingleShotLocationProvider.requestSingleUpdate(context, new SingleShotLocationProvider.LocationCallback() {
			@Override
			public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
				Log.i(TAG, "current location received");
				Geocoder gcd = new Geocoder(context, Locale.getDefault());
				List<Address> addresses = null;
				try {
					// Asks for at most one address. An IOException leaves addresses null and no
					// address gives an empty list; both lead to the failure message below.
					addresses = gcd.getFromLocation(location.latitude, location.longitude, 1);
				} catch (IOException e) {
				}
				if (addresses != null && !addresses.isEmpty()) {
					StringBuilder originSB = new StringBuilder();
					StringBuilder originUrlSB = new StringBuilder();
					Address addr = addresses.get(0);
					// Join the address lines; words are separated by '+' in the URL form
					for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
						for (String s : addr.getAddressLine(i).split(" ")) {
							if (i == addr.getMaxAddressLineIndex()) {
								originSB.append(s);
								originUrlSB.append(s);
							} else {
								originSB.append(s + " ");
								originUrlSB.append(s + "+");
							}
						}
					}

					origin += originSB.toString();
					originURL = originUrlSB.toString();
					originUrlSB.delete(0, originSB.length());
					originSB.delete(0, originSB.length());

					JsonObjectRequest jsObjRequest = new JsonObjectRequest
						(Request.Method.GET, "https://maps.googleapis.com/maps/api/directions/json?origin="+originURL+"&destination="+destinationURL+"&key="+API_KEY, null, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								// Uses the first leg of the first route. If routes is empty, a
								// JSONException is thrown and the failure message is resolved.
								JSONObject legs = (JSONObject)response.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").get(0);
								JSONObject duration = legs.getJSONObject("duration");
								JSONObject end_location = (JSONObject)legs.get("end_location");
								// durationString must be set before getResult runs, because
								// getResult reads it.
								durationString = duration.getString("text");
								deferred.resolve("Traffic:" + getResult());
							} catch (JSONException e) {
								e.printStackTrace();
								deferred.resolve("Traffic: Clockwise could not retrieve traffic information. ");
							}
						}
						}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();
							deferred.resolve("Traffic:Sorry. We are unable to retrieve the traffic report for you right now.");
						}
					});
					// This request goes through RequestSingleton's queue, not through the mQueue
					// passed to the constructor.
					RequestSingleton.getInstance(context).addToRequestQueue(jsObjRequest);
				}
				else
					deferred.resolve("Traffic: Clockwise could not retrieve traffic information. ");
			}
		});
	}

	@Override
	protected String getResult() {
		// Each call starts a fresh builder, so repeated calls do not stack text. With duration "25
		// mins" and destination "Work", it returns "It will take you 25 mins to travel to Work".
		sb = new StringBuilder();
		sb.append("It will take you " + durationString + " to travel to " + destination);
		Log.i(TAG, sb.toString());
		return sb.toString();
	}
}
