/*
 * Tests drive the main activity's alarm switch and time picker and check three effects of a click:
 * the time string stored under ALARM_PREFS, the text of the alarmTime view, and the alarm clock
 * registered with the shadow AlarmManager. setUp resets shared statics and builds a fresh
 * activity, so each test starts with the switch off, which turnOn asserts before clicking.
 * Expected trigger times come from minutesFromNow, which cuts the time to a whole minute because
 * the picker has no seconds.
 */
package com.peltalio.android.Clockwise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Setting and turning off the alarm in the main screen's clock frame.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenAlarmTest {
    private Application app;
    private SharedPreferences prefs;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void alarmOnStoresTimeAndSetsAlarmClockLaterToday() {
        // An hour ahead, so the picked time has not passed when the switch is clicked.
        Calendar at = minutesFromNow(60);

        turnOn(at);

        // Hour unpadded and minute padded to two digits, so 7 h 5 min gives "7:05"; Locale.US
        // keeps the digits ASCII.
        String time = String.format(Locale.US, "%d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        assertEquals(time, prefs.getString("ALARM_PREFS", ""));
        assertEquals(time, ((TextView) activity.findViewById(R.id.alarmTime)).getText().toString());
        // Only one alarm is set in this test, so the next scheduled one is the one just made.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(at.getTimeInMillis(), alarm.getAlarmClockInfo().getTriggerTime());
        // The fired operation must be a broadcast to AlarmReceiver, while the alarm clock's show
        // intent opens MainActivity.
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.getAlarmClockInfo().getShowIntent())
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmOnAtPassedTimeRingsTomorrow() {
        // A time an hour back must roll to the same clock time tomorrow: -60 + 24 * 60 = 1380
        // minutes, which is 23 * 60 from now.
        turnOn(minutesFromNow(-60));

        assertEquals(minutesFromNow(23 * 60).getTimeInMillis(),
                alarms().peekNextScheduledAlarm().getAlarmClockInfo().getTriggerTime());
    }

    @Test
    public void alarmOffRemovesTimeAndAlarm() {
        // The first click turns the alarm on and the second, below, turns it off.
        turnOn(minutesFromNow(60));

        ((Switch) activity.findViewById(R.id.alarmSwitch)).performClick();

        // Turning off removes the key rather than storing an empty string.
        assertFalse(prefs.contains("ALARM_PREFS"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("Alarm off", ((TextView) activity.findViewById(R.id.alarmTime)).getText().toString());
    }

    /**
     * Precondition: the switch is off, otherwise the click would turn it off instead of on.
     */
    private void turnOn(Calendar at) {
        TimePicker timePicker = (TimePicker) activity.findViewById(R.id.timePicker);
        timePicker.setHour(at.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(at.get(Calendar.MINUTE));
        Switch alarmSwitch = (Switch) activity.findViewById(R.id.alarmSwitch);
        assertFalse(alarmSwitch.isChecked());
        alarmSwitch.performClick();
    }

    /**
     * The start of the minute that is the given number of minutes from now.
     */
    private static Calendar minutesFromNow(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Seconds and milliseconds are zeroed so the value matches a trigger time built from hour
        // and minute alone.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar;
    }

    /**
     * The shadow of the application's own AlarmManager, where scheduled alarms are recorded.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }
}
