/*
 * Robolectric tests of the alarm going off. ring builds the alarm PendingIntent through
 * NewMainScreen.initAlarmService and delivers its saved intent to the receiver the manifest names,
 * as the system would; the Play, Snooze and Close actions are run by creating their services
 * directly. Assertions read the static AlarmReceiver.player, the notification tagged "ClockWise"
 * with id 0, and the next alarm-clock trigger time from the shadow AlarmManager. Static state is
 * reset before every test so nothing carries over between them.
 */
package com.peltalio.android.Clockwise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The alarm rings, and its Play, Snooze and Close actions; re-arming after boot.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Stored as startSongUri and expected back as the songUri extra of the started SongService.
     */
    private static final String SONG_URI = "content://media/external/audio/media/1";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Tests read static fields such as AlarmReceiver.player, so static state is reset before
        // each test.
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The default ringtone is registered with the shadow player as 30000 ms long and prepared
        // with no delay, so the receiver has media to load for it.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void ringWithoutStartSongLoopsRingtoneAndPostsNotification() {
        ring();

        assertTrue(AlarmReceiver.player.isPlaying());
        assertTrue(AlarmReceiver.player.isLooping());
        Notification notification = notifications().getNotification("ClockWise", 0);
        assertEquals(3, notification.actions.length);
        String[] titles = {"Play", "Snooze", "Close"};
        Class<?>[] services = {SpeechService.class, SnoozeService.class, CloseService.class};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], notification.actions[i].title.toString());
            assertEquals(services[i].getName(), shadowOf(notification.actions[i].actionIntent)
                    .getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void ringWithUnplayableRingtoneStillPostsNotification() {
        // Makes loading the ringtone throw IOException, so no player is left; the notification
        // must still be posted without it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new IOException("no ringtone"));
        ring();

        assertNull(AlarmReceiver.player);
        assertEquals(3, notifications().getNotification("ClockWise", 0).actions.length);
    }

    @Test
    public void ringWithSavedSongInMediaStorePlaysItThroughSongService() {
        // A media-store row titled like the saved startSong, so the song counts as present.
        TestSupport.MediaStoreRows.titles.add("Morning");
        saveStartSong();

        ring();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SongService.class.getName(), started.getComponent().getClassName());
        assertEquals(SONG_URI, started.getStringExtra("songUri"));
        assertNull(AlarmReceiver.player);
    }

    @Test
    public void ringWithSavedSongGoneForgetsItAndPlaysRingtone() {
        // The only row's title differs from the saved "Morning", so the song counts as gone.
        TestSupport.MediaStoreRows.titles.add("Another song");
        saveStartSong();

        ring();

        assertFalse(prefs.contains("startSong"));
        assertFalse(prefs.contains("startSongUri"));
        assertTrue(AlarmReceiver.player.isPlaying());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void playWithNoModulesSpeaksAndRearms() throws Exception {
        // The alarm lies 90 minutes ahead, so re-arming must keep that exact time and add no day.
        Calendar at = savedAlarm(90);
        ring();
        MediaPlayer ringtone = AlarmReceiver.player;

        Robolectric.buildService(SpeechService.class).create();

        assertEquals("You have no modules loaded.", TestSupport.spokenText());
        assertNull(notifications().getNotification("ClockWise", 0));
        assertFalse(ringtone.isPlaying());
        assertEquals(at.getTimeInMillis(), nextAlarmClock());
    }

    @Test
    public void snoozeUsesStoredMinutes() {
        // The snooze length is a string of minutes under the key "settings".
        prefs.edit().putString("settings", "10").apply();
        snoozeFor(10);
    }

    @Test
    public void snoozeWithoutStoredLengthUsesFiveMinutes() {
        snoozeFor(5);
    }

    @Test
    public void closeSilencesAndRearms() {
        // Half an hour in the past: re-arming must land on the same time the next day, e.g. at
        // 08:00 the saved "7:30" is expected back at 07:30 tomorrow.
        Calendar at = savedAlarm(-30);
        ring();
        MediaPlayer ringtone = AlarmReceiver.player;

        Robolectric.buildService(CloseService.class).create();

        assertNull(notifications().getNotification("ClockWise", 0));
        assertFalse(ringtone.isPlaying());
        at.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(at.getTimeInMillis(), nextAlarmClock());
    }

    @Test
    public void closeWithoutSavedAlarmArmsNothing() {
        ring();

        Robolectric.buildService(CloseService.class).create();

        assertNull(notifications().getNotification("ClockWise", 0));
        // Without ALARM_PREFS nothing at all is scheduled.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootRearmsSavedAlarm() {
        Calendar at = savedAlarm(60);

        // Goes through deliver, so the manifest must register exactly one receiver for the boot
        // action.
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(at.getTimeInMillis(), nextAlarmClock());
    }

    private void snoozeFor(int minutes) {
        ring();
        MediaPlayer ringtone = AlarmReceiver.player;
        long before = System.currentTimeMillis();

        Robolectric.buildService(SnoozeService.class).create();

        // The snoozed trigger minus the length must lie between the times taken before and after
        // the service ran; for 10 minutes that is the trigger minus 600000 ms.
        long snoozedFrom = nextAlarmClock() - minutes * 60 * 1000;
        assertTrue(snoozedFrom >= before && snoozedFrom <= System.currentTimeMillis());
        assertNull(notifications().getNotification("ClockWise", 0));
        assertFalse(ringtone.isPlaying());
        assertEquals("Snoozing for " + minutes + " minutes.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fires the alarm's broadcast to AlarmReceiver.
     */
    private void ring() {
        // initAlarmService must run first: it sets the static pendingIntent whose saved intent is
        // delivered next.
        NewMainScreen.initAlarmService(app);
        deliver(shadowOf(NewMainScreen.pendingIntent).getSavedIntent());
    }

    /**
     * Delivers a broadcast as the system does: to the receiver the manifest names for it.
     */
    private void deliver(Intent intent) {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must match; otherwise the test fails here rather than picking one.
        assertEquals(1, receivers.size());
        try {
            // The receiver is built from its class name with its no-argument constructor;
            // reflection failures become an AssertionError so the test fails instead of throwing a
            // checked exception.
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
                    .getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Runs work the receiver posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void saveStartSong() {
        prefs.edit().putString("startSong", "Morning").putString("startSongUri", SONG_URI).apply();
    }

    /**
     * Saves ALARM_PREFS for the minute the given number of minutes from now and returns that time.
     */
    private Calendar savedAlarm(int minutes) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(System.currentTimeMillis());
        // Seconds and milliseconds are zeroed because ALARM_PREFS holds only hour and minute;
        // 14:07:45 plus 90 minutes becomes 15:37:00, saved as "15:37".
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        at.add(Calendar.MINUTE, minutes);
        // Locale.US keeps the digits ASCII whatever the default locale is.
        prefs.edit().putString("ALARM_PREFS", String.format(Locale.US, "%d:%02d",
                at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))).apply();
        return at;
    }

    private long nextAlarmClock() {
        // Takes the earliest scheduled alarm and checks it targets AlarmReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The trigger time comes from AlarmClockInfo, so the alarm must have been scheduled as an
        // alarm clock.
        return alarm.getAlarmClockInfo().getTriggerTime();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
