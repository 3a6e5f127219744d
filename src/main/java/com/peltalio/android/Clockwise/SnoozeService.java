/*
 * Started service that does all its work in onCreate and then stops itself. It cancels the alarm
 * notification and stops the alarm sound, whether it comes from SongService or from
 * AlarmReceiver's player. It then re-enables AlarmReceiver and schedules NewMainScreen's pending
 * intent again after the snooze length. That length is the "settings" preference in minutes, or 5
 * when nothing is saved.
 */
package com.peltalio.android.Clockwise;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.widget.Toast;

import java.util.Calendar;

public class SnoozeService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // dismiss the alarm notification
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and id must match the ones the notification was posted with for cancel to remove
        // it.
        mNotificationManager.cancel("ClockWise", 0);
        // stop song
        if (ServiceHelper.isMyServiceRunning(SongService.class, this)) {
            stopService(SongService.intent);
        }
        if (AlarmReceiver.player != null && AlarmReceiver.player.isPlaying()) {
            AlarmReceiver.player.stop();
            AlarmReceiver.player.release();
            AlarmReceiver.player = null;
        }

        // enable receiver
        ComponentName receiver = new ComponentName(this, AlarmReceiver.class);
        PackageManager pm = getPackageManager();
        // DONT_KILL_APP keeps the app process alive while the component state changes.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // set timer
        String savedAlarmSettings = PreferenceManager.getDefaultSharedPreferences(this).getString("settings", "");
        // Example: a saved "10" gives 10 * 60 * 1000 = 600000 ms.
        int snoozeTime = 5*60*1000;
        if (!savedAlarmSettings.isEmpty())
            snoozeTime = Integer.parseInt(savedAlarmSettings) * 60 * 1000;
        // Sets up the shared manager and pending intents when they are not yet set in this
        // process.
        if (NewMainScreen.manager == null)
            NewMainScreen.initAlarmService(this);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The trigger time is now plus the snooze length; setAlarmClock also makes the system
            // show it as the next alarm.
            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(calendar.getTime().getTime()
                    + snoozeTime, NewMainScreen.emptyIntent);
            NewMainScreen.manager.setAlarmClock(alarmClockInfo, NewMainScreen.pendingIntent);
        }
        else{
            // trigger time is wall-clock time, so use an RTC alarm type
            NewMainScreen.manager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTime().getTime() + snoozeTime, NewMainScreen.pendingIntent);
        }
        // Tells the minutes used, 5 when no snooze length has been saved.
        Toast.makeText(this, "Snoozing for " + (snoozeTime / 60000) + " minutes.", Toast.LENGTH_SHORT).show();
        stopSelf();
    }
}
