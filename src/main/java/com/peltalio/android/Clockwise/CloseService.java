/*
 * Handles the Close action. All its work runs in onCreate: it removes the alarm notification,
 * stops the song service and the ringtone, schedules the alarm again from the saved time, and then
 * stops itself. It shares state with other classes only through their static fields and the
 * default shared preferences.
 */
package com.peltalio.android.Clockwise;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import java.util.Calendar;

public class CloseService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Uses the same tag and ID that AppNotification posts with.
        mNotificationManager.cancel("ClockWise", 0);

        //stop the song if needed
        if (SongService.intent != null) {
            this.stopService(SongService.intent);
        }

        // Stop the ringing, getting rid of our reference
        if (AlarmReceiver.player != null && AlarmReceiver.player.isPlaying()) {
            AlarmReceiver.player.stop();
            AlarmReceiver.player.release();
            AlarmReceiver.player = null;
        }

        //reset the alarm
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String alarm = sp.getString("ALARM_PREFS", "");        //reset the alarm only if it was set in the first place
        if (!alarm.isEmpty()) {
            // ALARM_PREFS holds hour and minute split at the first colon, so "7:30" gives hour 7
            // and minute 30.
            int hour = Integer.parseInt(alarm.substring(0, alarm.indexOf(':')));
            int minute = Integer.parseInt(alarm.substring(alarm.indexOf(':') + 1));

            // Passes today's day of the week along with the saved hour and minute.
            NewMainScreen.setAlarm(now.get(Calendar.DAY_OF_WEEK), hour, minute, this);
        }

        this.stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns null, so the service is only started, never bound.
        return null;
    }
}
