/*
 * Tests open the settings fragment from the main screen, check that the snooze spinner shows and
 * saves the "settings" preference that SnoozeService reads, and that two buttons start the
 * expected intents. The real-spinner property is set before each test and cleared after it, so it
 * does not carry into other test classes run in the same JVM.
 */
package com.peltalio.android.Clockwise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings opened from the main screen: snooze length and the two system intents.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // Robolectric's own spinner calls the listener at once on setSelection; Android calls it
        // on the next layout.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * The activity is kept in a field so tests can read its started intents; idling commits the
     * fragment transaction before the fragment is looked up in the frag container.
     */
    private SettingsFragment openSettings() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.settingsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.frag);
    }

    @Test
    public void storedSnoozeIsSelectedAndNewChoiceIsUsedBySnooze() {
        Context context = RuntimeEnvironment.getApplication();
        // Stored before the screen opens so the spinner selects it when created.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings", "10").commit();
        Spinner spinner = (Spinner) openSettings().getView().findViewById(R.id.snoozeSpinner);
        assertEquals("10", spinner.getSelectedItem());

        // Position 5 holds "20"; idling runs the layout pass in which the selection listener saves
        // it.
        spinner.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20", spinner.getSelectedItem());

        // The two readings bracket the service's creation, so a trigger 20 minutes after some
        // instant between them proves a 20-minute snooze.
        long before = System.currentTimeMillis();
        Robolectric.buildService(SnoozeService.class).create();
        long after = System.currentTimeMillis();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long snooze = alarmManager.getNextAlarmClock().getTriggerTime() - 20 * 60 * 1000;
        assertTrue(snooze >= before && snooze <= after);
    }

    @Test
    public void buttonsOpenSpeechSettingsAndPrivacyPolicy() {
        SettingsFragment settings = openSettings();
        settings.getView().findViewById(R.id.speechSettingsBtn).performClick();
        // Started activities are read back in the order they were started.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        settings.getView().findViewById(R.id.viewPrivacyPolicyBtn).performClick();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // Only the scheme of the policy address is checked.
        assertEquals("http", policy.getData().getScheme());
    }
}
