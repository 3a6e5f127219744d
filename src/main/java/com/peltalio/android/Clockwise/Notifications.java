/*
 * Lets the user pick which notification sources a module watches, keeping the choice as a bit mask
 * in the static field result. loadLogic wires each of the six check boxes to set or clear its own
 * bit, then reads the mask stored under NOTIFICATIONS_PREFS in default shared preferences and
 * ticks the matching boxes. The save button writes the mask back only when at least one bit is set
 * and NLService.isNotificationAccessEnabled is true. Otherwise it shows a toast, or a dialog that
 * opens the system notification-listener settings. clearSettings resets the boxes to the stored
 * mask, and setIcons gives the icon labels the shared font.
 */
package com.peltalio.android.Clockwise;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

public class Notifications {
    public static final String NOTIFICATIONS_PREFS = "NOTIFICATIONS_PREFS";
    /**
     * Shared by every listener and both public methods; being static, it holds one mask, so a
     * second loadLogic call replaces the mask built for the first view.
     */
    private static int result = 0;
    /**
     * Each value is a distinct power of two, so a selection is the OR of its values: all six
     * together give 63, and Messages plus Twitter gives 1 | 16 = 17.
     */
    public static enum NotificationChoices {
        MESSAGES(1), FACEBOOK(2), INSTAGRAM(4), SNAPCHAT(8), TWITTER(16), LINKEDIN(32);
        public int numVal;
        NotificationChoices(int x) {numVal = x;}
    }
    /**
     * Listeners are attached before the saved mask is applied, so the setChecked calls below fire
     * them; because result already equals the saved mask by then, those calls only set bits it
     * already holds. The view v must contain every box, icon label and the save button looked up
     * here.
     */
    public static void loadLogic(final View v, final Context context, final SettingsAnimation settings) {
        final CheckBox messages = (CheckBox) v.findViewById(R.id.messagesBox);
        final CheckBox facebook = (CheckBox) v.findViewById(R.id.facebookBox);
        final CheckBox twitter = (CheckBox) v.findViewById(R.id.twitterBox);
        final CheckBox instagram = (CheckBox) v.findViewById(R.id.instagramBox);
        final CheckBox snapchat = (CheckBox) v.findViewById(R.id.snapchatBox);
        final CheckBox linkedin = (CheckBox) v.findViewById(R.id.linkedInBox);
        setIcons(v);
        messages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // ORing in a bit that is already set leaves the mask unchanged, so repeated
                    // check events do not change the result.
                    result |= NotificationChoices.MESSAGES.numVal;
                } else {
                    // Clears this bit whether or not the mask held it.
                    result &= ~NotificationChoices.MESSAGES.numVal;
                }
            }
        });
        facebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    result |= NotificationChoices.FACEBOOK.numVal;
                } else {
                    result &= ~NotificationChoices.FACEBOOK.numVal;
                }
            }
        });
        instagram.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    result |= NotificationChoices.INSTAGRAM.numVal;
                } else {
                    result &= ~NotificationChoices.INSTAGRAM.numVal;
                }
            }
        });
        snapchat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    result |= NotificationChoices.SNAPCHAT.numVal;
                } else {
                    result &= ~NotificationChoices.SNAPCHAT.numVal;
                }
            }
        });
        twitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    result |= NotificationChoices.TWITTER.numVal;
                } else {
                    result &= ~NotificationChoices.TWITTER.numVal;
                }
            }
        });
        linkedin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    result |= NotificationChoices.LINKEDIN.numVal;
                } else {
                    result &= ~NotificationChoices.LINKEDIN.numVal;
                }
            }
        });
        // A stored 0 and a missing key both read as 0: the mask starts empty and the boxes are left
        // untouched, so bits from an earlier, unsaved view are not kept.
        int savedModule = PreferenceManager.getDefaultSharedPreferences(context).getInt(NOTIFICATIONS_PREFS, 0);
        result = savedModule;
        if (savedModule != 0) {
            // Each test isolates one bit: with a saved mask of 17, 17 & 1 = 1 checks Messages,
            // while 17 & 2 = 0 leaves Facebook unchecked.
            messages.setChecked((result & NotificationChoices.MESSAGES.numVal) == NotificationChoices.MESSAGES.numVal);
            facebook.setChecked((result & NotificationChoices.FACEBOOK.numVal) == NotificationChoices.FACEBOOK.numVal);
            instagram.setChecked((result & NotificationChoices.INSTAGRAM.numVal) == NotificationChoices.INSTAGRAM.numVal);
            snapchat.setChecked((result & NotificationChoices.SNAPCHAT.numVal) == NotificationChoices.SNAPCHAT.numVal);
            twitter.setChecked((result & NotificationChoices.TWITTER.numVal) == NotificationChoices.TWITTER.numVal);
            linkedin.setChecked((result & NotificationChoices.LINKEDIN.numVal) == NotificationChoices.LINKEDIN.numVal);
        }
        Button saveButton = (Button)v.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only bits 1 to 32 can be set, so any positive mask means at least one box is
                // ticked, and 0 means none.
                if (result > 0) {
                    // The mask is written only while this flag is true; when it is false nothing
                    // is stored and the dialog below is shown instead.
                    if (NLService.isNotificationAccessEnabled) {
                        SharedPreferences savedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = savedPrefs.edit();
                        // Checked before putInt, because after the write the key always exists;
                        // this way moduleCount grows only on the first save, not when an existing
                        // selection is changed.
                        boolean isNewModule = !savedPrefs.contains(NOTIFICATIONS_PREFS);
                        editor.putInt(NOTIFICATIONS_PREFS, result).apply();
                        if (isNewModule) {
                            NewCreateModule.moduleCount++;
                        }
                        Toast.makeText(context.getApplicationContext(), "Module saved.", Toast.LENGTH_LONG).show();
                        //reset
                        savedPrefs.edit().remove(NLService.SAVED_SNAPCHAT).apply();
                        savedPrefs.edit().remove(NLService.SAVED_MESSAGES).apply();
                        savedPrefs.edit().remove(NLService.SAVED_FACEBOOK).apply();
                        savedPrefs.edit().remove(NLService.SAVED_INSTAGRAM).apply();
                        savedPrefs.edit().remove(NLService.SAVED_TWITTER).apply();
                        savedPrefs.edit().remove(NLService.SAVED_LINKEDIN).apply();
                        // The panel collapses here after a save; the no-selection path leaves it
                        // open, and so does the dialog path unless its negative button is pressed.
                        settings.collapse();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("You must grant Clock Wise permission to view status bar notifications.")
                                .setTitle("No current notification access")
                                .setPositiveButton("Grant permission", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // ACTION_NOTIFICATION_LISTENER_SETTINGS is a public
                                        // Settings constant only from API 22 (LOLLIPOP_MR1), so
                                        // older releases use the literal action name and both
                                        // branches open the same screen. FLAG_ACTIVITY_NEW_TASK is
                                        // needed because context may not be an Activity.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(intent);
                                        } else {
                                            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(intent);
                                        }
                                    }
                                })
                                .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        settings.collapse();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        // The window type is set before show(), because a window's type cannot be
                        // changed once the window has been added.
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                        dialog.show();
                    }
                } else {
                    Toast.makeText(context.getApplicationContext(), "Select at least one notification type", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Applies MainActivity.font to the six icon labels; loadLogic calls it once, before attaching
     * the listeners.
     */
    private static void setIcons(View v) {
        TextView msgIcon = (TextView) v.findViewById(R.id.messagesIcon);
        TextView fbIcon = (TextView) v.findViewById(R.id.facebookIcon);
        TextView instaIcon = (TextView) v.findViewById(R.id.instgramIcon);
        TextView snapIcon = (TextView) v.findViewById(R.id.snapchatIcon);
        TextView twitterIcon = (TextView) v.findViewById(R.id.twitterIcon);
        TextView linkedIcon = (TextView) v.findViewById(R.id.linkedInIcon);
        msgIcon.setTypeface(MainActivity.font);
        fbIcon.setTypeface(MainActivity.font);
        instaIcon.setTypeface(MainActivity.font);
        snapIcon.setTypeface(MainActivity.font);
        twitterIcon.setTypeface(MainActivity.font);
        linkedIcon.setTypeface(MainActivity.font);
    }
    /**
     * Unlike loadLogic, it applies the stored mask even when it is 0, which unchecks every box. It
     * does not assign result directly; if loadLogic's listeners are attached to these boxes, each
     * state change updates result to match.
     */
    public static void clearSettings(View v, Context context) {
        int savedModule = PreferenceManager.getDefaultSharedPreferences(context).getInt(NOTIFICATIONS_PREFS, 0);
        final CheckBox messages = (CheckBox) v.findViewById(R.id.messagesBox);
        final CheckBox facebook = (CheckBox) v.findViewById(R.id.facebookBox);
        final CheckBox twitter = (CheckBox) v.findViewById(R.id.twitterBox);
        final CheckBox instagram = (CheckBox) v.findViewById(R.id.instagramBox);
        final CheckBox snapchat = (CheckBox) v.findViewById(R.id.snapchatBox);
        final CheckBox linkedin = (CheckBox) v.findViewById(R.id.linkedInBox);
        messages.setChecked((NotificationChoices.MESSAGES.numVal & savedModule) == NotificationChoices.MESSAGES.numVal);
        facebook.setChecked((NotificationChoices.FACEBOOK.numVal & savedModule) == NotificationChoices.FACEBOOK.numVal);
        instagram.setChecked((NotificationChoices.INSTAGRAM.numVal & savedModule) == NotificationChoices.INSTAGRAM.numVal);
        snapchat.setChecked((NotificationChoices.SNAPCHAT.numVal & savedModule) == NotificationChoices.SNAPCHAT.numVal);
        twitter.setChecked((NotificationChoices.TWITTER.numVal & savedModule) == NotificationChoices.TWITTER.numVal);
        linkedin.setChecked((NotificationChoices.LINKEDIN.numVal & savedModule) == NotificationChoices.LINKEDIN.numVal);
    }
}
