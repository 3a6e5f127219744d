/*
 * Posts the alarm's notification with Play, Snooze and Close actions, each of which starts its own
 * service through a PendingIntent. Any running SpeechService is stopped first. The notification
 * uses the tag "ClockWise" and ID 0, and CloseService cancels it with the same pair.
 */
package com.peltalio.android.Clockwise;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

public class AppNotification {

    // Creates an actionable notification with Play, Snooze and Close buttons.
    public static void createAppNotification(final Context context) {
        Log.i("notification", "creating");

        // Ends speech left over from an earlier Play before the new notification appears.
        context.stopService(new Intent(context, SpeechService.class));

        Intent playIntent = new Intent(context, SpeechService.class);
        // All three use request code 0, but their intents name different services, so they remain
        // three separate PendingIntents.
        PendingIntent pendingIntentPlay = PendingIntent.getService(context, 0, playIntent, 0);

        Intent snoozeIntent = new Intent(context, SnoozeService.class);
        PendingIntent pendingIntentSnooze = PendingIntent.getService(context, 0, snoozeIntent, 0);

        Intent closeIntent = new Intent(context, CloseService.class);
        PendingIntent pendingIntentClose = PendingIntent.getService(context, 0, closeIntent, 0);

        Notification.Builder mBuilder = new Notification.Builder(context)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.circle_high_res))
                .setSmallIcon(R.drawable.ic_alarm_white_48dp)
                .setContentTitle("Clockwise")
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(new Notification.BigTextStyle()
                        .bigText("Click Play to hear your modules."));

        // From API 23 the builder takes a null icon. API 20 to 22 use the int-icon Action.Builder,
        // and older versions use the plain addAction form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i("notification", "creating for 23");
            Notification.Action play = new Notification.Action.Builder(null, "Play", pendingIntentPlay).build();
            Notification.Action snooze = new Notification.Action.Builder(null, "Snooze", pendingIntentSnooze).build();
            Notification.Action close = new Notification.Action.Builder(null, "Close", pendingIntentClose).build();
            mBuilder.addAction(play)
                    .addAction(snooze)
                    .addAction(close);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            mBuilder.addAction(new Notification.Action.Builder(0, "Play", pendingIntentPlay).build())
                    .addAction(new Notification.Action.Builder(0, "Snooze", pendingIntentSnooze).build())
                    .addAction(new Notification.Action.Builder(0, "Close", pendingIntentClose).build());
        } else {
            mBuilder.addAction(0, "Play", pendingIntentPlay)
                    .addAction(0, "Snooze", pendingIntentSnooze)
                    .addAction(0, "Close", pendingIntentClose);
        }

        Notification notification = mBuilder.build();
        // The ongoing and no-clear flags stop the user from swiping it away, so it stays until it
        // is cancelled by tag and ID.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting again with the same tag and ID replaces an earlier alarm notification instead of
        // adding a second one.
        mNotificationManager.notify("ClockWise", 0, notification);
    }
}
