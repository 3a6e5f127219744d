/*
 * Broadcast receiver that reads a saved alarm time of the form "hour:minute" under ALARM_PREFS and
 * sets it again through NewMainScreen.setAlarm, using today's day of the week. Nothing is
 * scheduled when no time is saved.
 */
package com.peltalio.android.Clockwise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class Rescheduler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String savedAlarm = sharedPreferences.getString("ALARM_PREFS", "");
        if (!savedAlarm.isEmpty()) {
            // Example: "7:30" gives hour 7 and minute 30.
            int hour = Integer.parseInt(savedAlarm.substring(0, savedAlarm.indexOf(':')));
            int minute = Integer.parseInt(savedAlarm.substring(savedAlarm.indexOf(':') + 1));
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            NewMainScreen.setAlarm(day, hour, minute, context);
        }
    }
}
