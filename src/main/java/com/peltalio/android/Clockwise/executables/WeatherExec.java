/*
 * Builds a spoken weather summary for a saved location by sending three OpenWeatherMap requests
 * through a Volley queue and waiting on all of them with JDeferred. The constructor reads the
 * saved settings and creates one deferred per request. execute() then sends the requests, and each
 * listener parses its JSON into fields and resolves its deferred with 0 on success or 1 on
 * failure. Once all three have resolved, the inherited deferred is resolved with either the text
 * from getResult() or a fixed failure sentence. The saved settings must be present before
 * execute() runs, since the URLs and deferreds come from them.
 */
package com.peltalio.android.Clockwise.executables;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherExec extends Module {
    private final String TAG = "WEATHER";
    /**
     * locationName is only spoken; description is filled by getJsonData from the daily forecast.
     */
    private String locationName, description;
    /**
     * Parsed from the saved settings, these flags choose which sentences getResult() speaks and
     * which units the requests ask for.
     */
    private Boolean getDescription, getCurrentTemp, getMaxTemp, isCelsius;
    /**
     * Filled by the response parsers and truncated to whole degrees when spoken.
     */
    private double currentTemp, maxTemp;
    private float latitude, longitude;
    // precipitation
    private Float rain = 0f;
    /**
     * rain and snow stay at zero unless getPrecipInfo finds a "3h" amount, so missing
     * precipitation data means no precipitation sentence.
     */
    private Float snow = 0f;

    // for each of our 3 weather api calls, there is a deferred object and various checking functions
    private Deferred<Integer, Integer, Integer> currentTempDeferred, maxTempDescriptionDeferred, precipDeferred;

    /**
     * Reads the "WEATHER_PREFS" string from the inherited shared preferences; when it is empty
     * nothing here is set, leaving the flags, coordinates and deferreds null.
     */
    public WeatherExec(Context con, RequestQueue queue)
    {
        super(con, queue);

        String savedModule = sharedPreferences.getString("WEATHER_PREFS", "");
        if(!savedModule.isEmpty()) // alarm has weather settings
        {
            // Expects seven ':'-separated fields in this order: location name, description flag,
            // current-temperature flag, high-temperature flag, unit letter, latitude, longitude.
            // For example "Paris:1:0:1:C:48.8:2.3" speaks the description and the high in metric
            // units; fewer fields throw ArrayIndexOutOfBoundsException.
            String[] split = savedModule.split(":");
            locationName = split[0];
            // Only the exact string "1" turns a flag on; any other value, such as "0", leaves it
            // off.
            getDescription = split[1].equals("1");
            getCurrentTemp = split[2].equals("1");
            getMaxTemp = split[3].equals("1");
            // Any unit letter other than "C" selects imperial units.
            isCelsius = split[4].equals("C");
            Log.i("ssm", savedModule);
            // Float.parseFloat throws NumberFormatException on a malformed coordinate, which fails
            // construction.
            latitude = Float.parseFloat(split[5]);
            longitude = Float.parseFloat(split[6]);

            // init stringbuilder
            sb = new StringBuilder();
            // init deferred objects
            currentTempDeferred = new DeferredObject<>();
            maxTempDescriptionDeferred = new DeferredObject<>();
            precipDeferred = new DeferredObject<>();
        }
    }

    @Override
    public void execute()
    {
        // create URIs for openweathermap
        String appId = "YOUR_OPENWEATHERMAP_APP_ID";
        // All three URLs share the same coordinates, app id and units, so every temperature comes
        // back in the unit the flag chose.
        String currentRequest = "http://api.openweathermap.org/data/2.5/weather?"
                + "lat=" + latitude
                + "&lon=" + longitude
                + "&APPID=" + appId
                + "&units=" + (isCelsius ? "metric" : "imperial");

        // cnt=1 limits the daily forecast to today, which getJsonData reads as list index 0.
        String dailyRequest = "http://api.openweathermap.org/data/2.5/forecast/daily?"
                + "lat=" + latitude
                + "&lon=" + longitude
                + "&APPID=" + appId
                + "&cnt=1" //getting only 1 day
                + "&mode=json"
                + "&units=" + (isCelsius ? "metric" : "imperial");

        // getting precipitation info
        String precipRequest = "http://api.openweathermap.org/data/2.5/forecast?"
                + "lat=" + latitude
                + "&lon=" + longitude
                + "&APPID=" + appId
                + "&units=" + (isCelsius ? "metric" : "imperial");

        // creating promise manager to wait for all 3 weather requests
        DeferredManager dm = new DefaultDeferredManager();
        // The combined promise's done callback fires only after all three deferreds resolve.
        // Because the listeners resolve with 0 or 1 and never reject, it runs once every request
        // has either answered or failed.
        dm.when(currentTempDeferred.promise(), maxTempDescriptionDeferred.promise(), precipDeferred.promise()).done(new DoneCallback<MultipleResults>() {
            // Results arrive in the order the promises were passed: index 0 is current
            // temperature, 1 the daily forecast, 2 precipitation. A 1 in any of them gives the
            // failure sentence even if the other two parsed.
            @Override
            public void onDone(MultipleResults result) {
                // only set deferred to resolve when all 3 are successfully retrieved
                // success is 0
                if(result.get(0).getResult().equals(0) && result.get(1).getResult().equals(0)
                        && result.get(2).getResult().equals(0))
                    deferred.resolve(getResult());
                else
                    deferred.resolve("Weather: Clockwise could not get your weather information.");
            }
        });

        // requesting data
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, currentRequest, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("Weather", "1 success");
                        // get current temp
                        try {
                            // A missing "main" or "temp" key throws JSONException, which the catch
                            // turns into status 1 instead of a rejection.
                            getCurrentTemp(response);
                            currentTempDeferred.resolve(0);
                        }
                        catch(JSONException e)
                        {
                            currentTempDeferred.resolve(1);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Weather", "1 fail");
                        // Network or HTTP errors also resolve rather than reject, so the combined
                        // done callback still runs.
                        currentTempDeferred.resolve(1);
                    }
                });

        JsonObjectRequest jsObjRequestDaily = new JsonObjectRequest
                (Request.Method.GET, dailyRequest, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("Weather", "2 success");
                        // get max temp and description
                        try {
                            // getJsonData sets maxTemp and description together, so one status
                            // covers both values.
                            getJsonData(response);
                            maxTempDescriptionDeferred.resolve(0);
                        }
                        catch(JSONException e)
                        {
                            maxTempDescriptionDeferred.resolve(1);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Weather", "2 fail");
                        maxTempDescriptionDeferred.resolve(1);
                    }
                });

        JsonObjectRequest jsonObjectRequestPrecip = new JsonObjectRequest
                (Request.Method.GET, precipRequest, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("Weather", "3 success");
                        // get rain volume
                        try {
                            // getPrecipInfo may find no precipitation and still count as success,
                            // leaving rain and snow at zero.
                            getPrecipInfo(response);
                            precipDeferred.resolve(0);
                        }
                        catch(JSONException e)
                        {
                            precipDeferred.resolve(1);
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Weather", "3 fail");
                        precipDeferred.resolve(1);
                    }
                });



        // The order in which requests are queued does not fix the order in which they complete;
        // the combining promise waits for all three whichever answers first.
        mQueue.add(jsObjRequest);
        mQueue.add(jsObjRequestDaily);
        mQueue.add(jsonObjectRequestPrecip);
    }

    // constructs the spoken result from the selected weather values
    @Override
    protected String getResult()
    {
        // Appends to the inherited builder created in the constructor, so each call adds to any
        // text already there.
        sb.append("Weather:Here is the weather for the " + locationName + " area. ");
        if(getDescription)
            sb.append(description + ". ");
        // The int casts truncate toward zero: 21.7 is spoken as 21 and -3.6 as -3.
        if(getCurrentTemp)
            sb.append("It is currently " + (int)currentTemp + " degrees. ");
        if(getMaxTemp)
            sb.append("The high today will be " + (int)maxTemp + " degrees. ");
        // Both amounts are checked together first, so a day with both gets the combined sentence
        // rather than only the rain one.
        if(rain > 0f && snow > 0f)
            sb.append("Expect rain and snow today. ");
        else if(rain > 0f)
            sb.append("Expect rain today. ");
        else if(snow > 0f)
            sb.append("Expect snow today. ");
        return sb.toString();
    }

    // Other functions to help gets weather data
    public void getCurrentTemp(JSONObject obj) throws JSONException
    {
        JSONObject main = obj.getJSONObject("main");
        currentTemp = main.getDouble("temp");
    }

    public void getJsonData(JSONObject obj) throws JSONException
    {
        JSONArray list = obj.getJSONArray("list");
        // Index 0 of "list" is today, since the request asked for a single day; "temp.max" and the
        // first "weather" entry's description are read from it.
        JSONObject today = list.getJSONObject(0);

        JSONObject weather = today.getJSONArray("weather").getJSONObject(0);

        maxTemp = today.getJSONObject("temp").getDouble("max");

        description = weather.getString("description");
    }

    public void getPrecipInfo(JSONObject obj) throws JSONException
    {
        Log.i(TAG, obj.toString());
        // get list object
        JSONArray list = obj.getJSONArray("list");
        // loop until we get rain and snow info OR we have exhausted
        for(int x = 0; x < 8 && x < list.length(); x++) // count is for grabbing every 3 hours. 8 * 3 = 24 (int divison by 3)
        {
            // The loop reads at most the first eight entries, which the forecast's three-hour
            // steps make the next 24 hours, and returns early once both amounts are known.
            JSONObject listObj = list.getJSONObject(x);
            // get raing info
            Log.i("Weather","checking precip");
            if(listObj.has("rain")) {
                // This local rain shadows the field only inside this block; the snow checked below
                // in the same block is still the field.
                JSONObject rain= listObj.getJSONObject("rain");
                Log.i("Weather", "got rain");
                //check / just get the last 3 hours
                if(rain.has("3h"))
                {
                    // Each entry with a "3h" amount overwrites the stored value, so the last one
                    // read wins. Example: rain 0.5 at entry 2 with snow still 0 lets the loop
                    // continue; snow 1.2 at entry 5 then finds rain 0.5 above zero and returns
                    // with both set.
                    this.rain = Float.parseFloat(rain.getString("3h"));
                    Log.i("Weather", "got rain amount");
                    if(snow > 0f)
                        return;
                }
            }
            if(listObj.has("snow")) {
                JSONObject snow = listObj.getJSONObject("snow");
                Log.i("Weather", "got snow");
                if(snow.has("3h")) {
                    this.snow = Float.parseFloat(snow.getString("3h"));
                    Log.i("Weather", "got snow amount");
                    // Here rain is again the field, since the local JSONObject from the rain block
                    // is out of scope.
                    if(rain > 0f)
                        return;
                }
            }
        }
    }
}
