/*
 * Builds a spoken summary of unseen notification counts. The NOTIFICATIONS_PREFS int holds bit
 * flags, one value per source. For each selected source, the set saved under that source's
 * NLService key is counted into a sentence, and the key is then removed so the next run counts
 * only newer ones. The sentences are joined in a fixed order, and the deferred is resolved once,
 * before execute returns.
 */
package com.peltalio.android.Clockwise.executables;

import android.content.Context;

import com.peltalio.android.Clockwise.NLService;
import com.peltalio.android.Clockwise.Notifications.NotificationChoices;

import java.util.Set;

public class NotificationExec extends Module {
	public NotificationExec(Context context) {
		super(context, null);
	}
	
	@Override
	public void execute() {
        // Bit flags selecting which notification sources are reported
        int notification_prefs = sharedPreferences.getInt("NOTIFICATIONS_PREFS", 0);
        // Collects the per-source sentences, and stays empty when no selected source has a saved
        // set.
        String finalResult = "";
        // Masking and then comparing with numVal checks that every bit of the source's value is
        // set. With no saved int, the default 0 selects no source.
        if ((notification_prefs & NotificationChoices.MESSAGES.numVal) == NotificationChoices.MESSAGES.numVal) {
            String result = "";
            Set<String> messages = sharedPreferences.getStringSet(NLService.SAVED_MESSAGES, null);
            if (messages != null) {
                // The plural is used only when the size is above 1, so a set of 2 gives "You have
                // 2 unseen messages. ".
                result += "You have " + messages.size() + " unseen " +
                        (messages.size() > 1 ? "messages" : "message") + ". ";
            }
            finalResult += result;
            // The key is removed even when no set was saved, so it is cleared after every run that
            // has this source selected.
            sharedPreferences.edit().remove(NLService.SAVED_MESSAGES).apply();
        }
        if ((notification_prefs & NotificationChoices.FACEBOOK.numVal) == NotificationChoices.FACEBOOK.numVal) {
            Set<String> facebook = sharedPreferences.getStringSet(NLService.SAVED_FACEBOOK, null);
            if (facebook != null) {
                String result = "You have " + facebook.size() + " unseen facebook " +
                        (facebook.size() > 1 ? "notifications" : "notification") + ". ";
                finalResult += result;
            }
            sharedPreferences.edit().remove(NLService.SAVED_FACEBOOK).apply();
        }
        if ((notification_prefs & NotificationChoices.INSTAGRAM.numVal) == NotificationChoices.INSTAGRAM.numVal) {
            Set<String> instagrams = sharedPreferences.getStringSet(NLService.SAVED_INSTAGRAM, null);
            if (instagrams != null) {
                String result = "You have " + instagrams.size() + " unseen instagram " +
                        (instagrams.size() > 1 ? "notifications" : "notification") + ". ";
                finalResult += result;
            }
            sharedPreferences.edit().remove(NLService.SAVED_INSTAGRAM).apply();
        }
        if ((notification_prefs & NotificationChoices.SNAPCHAT.numVal) == NotificationChoices.SNAPCHAT.numVal) {
            Set<String> snapchats = sharedPreferences.getStringSet(NLService.SAVED_SNAPCHAT, null);
            if (snapchats != null) {
                String result = "You have " + snapchats.size() + " unseen " +
                        (snapchats.size() > 1 ? "snapchats" : "snapchat") + ". ";
                finalResult += result;
            }
            sharedPreferences.edit().remove(NLService.SAVED_SNAPCHAT).apply();
        }
        if ((notification_prefs & NotificationChoices.TWITTER.numVal) == NotificationChoices.TWITTER.numVal) {
            Set<String> twitter = sharedPreferences.getStringSet(NLService.SAVED_TWITTER, null);
            if (twitter != null) {
                String result = "You have " + twitter.size() + " unseen twitter " +
                        (twitter.size() > 1 ? "notifications" : "notification") + ". ";
                finalResult += result;
            }
            sharedPreferences.edit().remove(NLService.SAVED_TWITTER).apply();
        }
        if ((notification_prefs & NotificationChoices.LINKEDIN.numVal) == NotificationChoices.LINKEDIN.numVal) {
            Set<String> linkedin = sharedPreferences.getStringSet(NLService.SAVED_LINKEDIN, null);
            if (linkedin != null) {
                String result = "You have " + linkedin.size() + " unseen linked in " +
                        (linkedin.size() > 1 ? "notifications" : "notification") + ". ";
                finalResult += result;
            }
            sharedPreferences.edit().remove(NLService.SAVED_LINKEDIN).apply();
        }
        // With MESSAGES and TWITTER selected, 2 saved messages and 1 saved twitter item, this
        // resolves "Notifications:Here are the notifications you've missed. You have 2 unseen
        // messages. You have 1 unseen twitter notification. ".
        deferred.resolve("Notifications:" + (finalResult.isEmpty() ? "You have no unseen notifications." : ("Here are the notifications you've missed. " + finalResult)));
    }
}
