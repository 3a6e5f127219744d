package com.peltalio.android.Clockwise;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the keys of notifications posted by the chosen sources' apps, one string set per
 * source, for NotificationExec to count.
 */
public class NLService extends NotificationListenerService {
    public static final String SAVED_MESSAGES = "SAVED_MESSAGES";
    public static final String SAVED_FACEBOOK = "SAVED_FACEBOOK";
    public static final String SAVED_INSTAGRAM = "SAVED_INSTAGRAM";
    public static final String SAVED_SNAPCHAT = "SAVED_SNAPCHAT";
    public static final String SAVED_TWITTER = "SAVED_TWITTER";
    public static final String SAVED_LINKEDIN = "SAVED_LINKEDIN";

    // true while the system has the listener connected, that is while access is granted
    public static boolean isNotificationAccessEnabled = false;

    @Override
    public void onListenerConnected() {
        isNotificationAccessEnabled = true;
    }

    @Override
    public void onListenerDisconnected() {
        isNotificationAccessEnabled = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String source;
        switch (sbn.getPackageName()) {
            case "com.android.mms":
            case "com.google.android.apps.messaging":
                source = SAVED_MESSAGES;
                break;
            case "com.facebook.katana":
                source = SAVED_FACEBOOK;
                break;
            case "com.instagram.android":
                source = SAVED_INSTAGRAM;
                break;
            case "com.snapchat.android":
                source = SAVED_SNAPCHAT;
                break;
            case "com.twitter.android":
                source = SAVED_TWITTER;
                break;
            case "com.linkedin.android":
                source = SAVED_LINKEDIN;
                break;
            default:
                return;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // work on a copy, the set returned by shared preferences must not be modified
        Set<String> copy = new HashSet<String>(sharedPreferences.getStringSet(source, new HashSet<String>()));
        copy.add(sbn.getKey());
        sharedPreferences.edit().putStringSet(source, copy).apply();
    }
}
