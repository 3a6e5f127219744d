package com.peltalio.android.Clockwise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The traffic module: the map screen saves a searched destination, Play speaks its travel time,
 * and a traffic card is removed on its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.FixedGeocoder.class)
public class TrafficTest {
    /**
     * A new server is started for each test and stopped in tearDown, which also clears the
     * base-URL property that points the app at it.
     */
    private HttpServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With these permissions and both providers on, the activity and the service can register
        // for location updates. locatesWithGpsAlone turns the network provider off again
        // afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // resetStatics replaces the address list, so entries never carry over between tests. Tests
        // that clear the list cover the case where the current location has no address.
        TestSupport.FixedGeocoder.addresses.add(TestSupport.address("Springfield", "10 Elm St"));
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    // the one fix the location listeners are waiting for
    private void giveLocation() {
        giveLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * After the simulated fix, the main clock moves ahead 100 ms so that listener callbacks and
     * short delayed posts run before the caller asserts.
     */
    private void giveLocation(String provider) {
        Location location = new Location(provider);
        location.setLatitude(39.8);
        location.setLongitude(-89.6);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Idling after the click lets the button's handler finish, including any dialog it opens, so
     * getLatestAlertDialog sees that dialog.
     */
    private void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Several entries go into one set, whose iteration order is not defined, so callers that pass
     * more than one check with contains. Creating the service runs only onCreate. Speech follows
     * the location fix, and spokenText completes the TTS start-up.
     */
    private String play(String... traffic) throws Exception {
        prefs.edit().putStringSet(Traffic.TRAFFIC_PREFS, new HashSet<String>(Arrays.asList(traffic))).apply();
        Robolectric.buildService(SpeechService.class).create();
        giveLocation();
        return TestSupport.spokenText();
    }

    @Test
    public void searchShowsRouteEndAndSaveStoresTitledDestination() throws Exception {
        final Traffic activity = Robolectric.buildActivity(Traffic.class).setup().get();
        giveLocation();
        // The map is shown and the loading image hidden once the fix arrives.
        assertEquals(View.VISIBLE, activity.mapFragment.getView().getVisibility());
        assertEquals(View.GONE, activity.loadingGIF.getVisibility());

        // Submitting the query resolves the destination off the test thread, so the marker is
        // polled for rather than read at once.
        activity.searchView.setQuery("1 Main St", true);
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.destinationMarker != null;
            }
        });
        assertEquals(39.78, activity.destinationMarker.getPosition().latitude, 1e-9);
        assertEquals(-89.65, activity.destinationMarker.getPosition().longitude, 1e-9);

        // an empty title is refused
        activity.save.performClick();
        // The title dialog's field is left untouched, so OK opens a "No title entered" dialog.
        // Nothing is saved and the activity stays open.
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("No title entered", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(prefs.contains(Traffic.TRAFFIC_PREFS));
        assertFalse(activity.isFinishing());

        // The second Save opens a fresh title dialog, whose whole view is the text field.
        activity.save.performClick();
        AlertDialog titleDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(titleDialog).getView()).setText("Work");
        clickPositive(titleDialog);
        // For example, title "Work" and query "1 Main St" give "Work:1+Main+St". Saving also
        // finishes the activity.
        assertEquals(Collections.singleton("Work:1+Main+St"), prefs.getStringSet(Traffic.TRAFFIC_PREFS, null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchWorksWhereTheGeocoderKnowsNoAddress() throws Exception {
        // With no address, the marker title falls back to the query text itself.
        TestSupport.FixedGeocoder.addresses.clear();
        final Traffic activity = Robolectric.buildActivity(Traffic.class).setup().get();
        giveLocation();
        assertEquals(View.VISIBLE, activity.mapFragment.getView().getVisibility());
        activity.searchView.setQuery("1 Main St", true);
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.destinationMarker != null;
            }
        });
        assertEquals("1 Main St", activity.destinationMarker.getTitle());
    }

    @Test
    public void locatesWithGpsAlone() {
        // This overrides setUp, which enabled both providers.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Traffic activity = Robolectric.buildActivity(Traffic.class).setup().get();
        assertFalse(activity.isFinishing());
        giveLocation(LocationManager.GPS_PROVIDER);
        assertEquals(View.VISIBLE, activity.mapFragment.getView().getVisibility());
    }

    @Test
    public void playSpeaksTravelTime() throws Exception {
        // trim drops any padding around the single spoken sentence.
        assertEquals("It will take you 25 mins to travel to Work", play("Work:1+Main+St").trim());
    }

    @Test
    public void failedLookupsAreSpokenWithTheOtherModules() throws Exception {
        // A reminder for "Work" with the item "a" shows that the other modules are still spoken
        // when traffic fails.
        prefs.edit().putStringSet("REMINDERS_PREFS", Collections.singleton("Work;a;")).apply();
        // no route file for Atlantis (404), an empty routes list for Nowhere
        String spoken = play("Mars:Atlantis", "Moon:Nowhere");
        assertTrue(spoken, spoken.contains("Sorry. We are unable to retrieve the traffic report for you right now."));
        assertTrue(spoken, spoken.contains(" Clockwise could not retrieve traffic information. "));
        assertTrue(spoken, spoken.contains("Here are your Work reminders. a."));

        // no address for the location
        TestSupport.FixedGeocoder.addresses.clear();
        // This overwrites the set with one entry. spokenText reads the newest TTS instance, so
        // only this run's speech is checked.
        spoken = play("Work:1+Main+St");
        // A missing address gives only the general failure line, not the per-destination apology.
        assertFalse(spoken, spoken.contains("Sorry"));
        assertTrue(spoken, spoken.contains(" Clockwise could not retrieve traffic information. "));
        assertTrue(spoken, spoken.contains("Here are your Work reminders. a."));
    }

    @Test
    public void removingOneTrafficCardKeepsTheOther() throws Exception {
        prefs.edit().putStringSet(Traffic.TRAFFIC_PREFS, new HashSet<String>(Arrays.asList("Work:1+Main+St", "Home:2+Oak+Ave"))).apply();
        // The times icon removes the card after the confirmation dialog's OK, and only the
        // matching entry leaves the set.
        card(Robolectric.buildActivity(MainActivity.class).setup().get(), "Traffic to Work").findViewById(R.id.timesIcon).performClick();
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Collections.singleton("Home:2+Oak+Ave"), prefs.getStringSet(Traffic.TRAFFIC_PREFS, null));
    }

    @Test
    public void trafficCardOpensItsOwnDestination() {
        // "Home" is a prefix of "Home Depot", so matching on the name's start would pick the wrong
        // card.
        prefs.edit().putStringSet(Traffic.TRAFFIC_PREFS, new HashSet<String>(Arrays.asList("Home:12+Elm+St", "Home Depot:900+Industrial+Pkwy"))).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        card(activity, "Traffic to Home Depot").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("Home Depot", started.getStringExtra("destination"));
        // The card's intent carries the title and the '+'-encoded query as separate extras.
        assertEquals("900+Industrial+Pkwy", started.getStringExtra("destinationURL"));
    }

    private static View card(MainActivity activity, String name) {
        // Idling first lets the RecyclerView bind its rows. Only attached children are searched,
        // so the card must be laid out.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.moduleList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + name);
    }
}
