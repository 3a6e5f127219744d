/*
 * Tests post notifications directly to the NLService listener, then create SpeechService with a
 * source bitmask in NOTIFICATIONS_PREFS and read back what it spoke through TestSupport. Other
 * tests open the notification module editor from the main screen and save its checkboxes. The bit
 * values follow from the assertions: messagesBox saves 1, facebookBox 2 and linkedInBox 32, and a
 * package's count is spoken only when its bit is in the stored mask. Saving needs the listener
 * connected, which the tests trigger with onListenerConnected.
 */
package com.peltalio.android.Clockwise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Notifications posted to the listener, spoken by Play, and the module's editor.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private SharedPreferences prefs;
    private NLService listener;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        listener = Robolectric.buildService(NLService.class).create().get();
    }

    /**
     * Only the package and id vary between posts; the spoken counts show the listener tallies them
     * by package.
     */
    private void post(String pkg, int id) {
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, id, null, 10001, 0,
                new Notification(), Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    private String play(int sources) throws Exception {
        // commit writes synchronously, so the service sees the mask when it is created right
        // after.
        prefs.edit().putInt(Notifications.NOTIFICATIONS_PREFS, sources).commit();
        Robolectric.buildService(SpeechService.class).create();
        // Creating the service is enough to produce the speech; trim drops the trailing space
        // after the last sentence.
        return TestSupport.spokenText().trim();
    }

    @Test
    public void playSpeaksUnseenCountsThenNone() throws Exception {
        // Two posts from one package and one from another give the counts 2 and 1 spoken below.
        post("com.facebook.katana", 1);
        post("com.facebook.katana", 2);
        post("com.android.mms", 3);
        assertEquals("Here are the notifications you've missed. You have 1 unseen message. "
                + "You have 2 unseen facebook notifications.", play(1 | 2));
        // Speaking clears the saved counts, which is why the second play reports none.
        assertFalse(prefs.contains(NLService.SAVED_MESSAGES));
        assertFalse(prefs.contains(NLService.SAVED_FACEBOOK));

        assertEquals("You have no unseen notifications.", play(1 | 2));
    }

    @Test
    public void linkedInCountOnlyWhenLinkedInChosen() throws Exception {
        post("com.linkedin.android", 1);
        // Mask 16 lacks the linkedIn bit, so nothing is spoken and the count is kept; mask 32 then
        // still finds it.
        assertEquals("You have no unseen notifications.", play(16));
        assertEquals("Here are the notifications you've missed. You have 1 unseen linked in notification.", play(32));
    }

    /**
     * Each call builds a new activity; idling the main looper lets the add-module transaction
     * commit before notificationCard is looked up.
     */
    private View openEditor() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.addModuleButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.notificationCard).performClick();
        return activity.findViewById(R.id.NotificationSettings);
    }

    @Test
    public void editorSavesOnlyWithNotificationAccess() {
        View editor = openEditor();
        editor.findViewById(R.id.messagesBox).performClick();
        editor.findViewById(R.id.linkedInBox).performClick();

        // Without notification access the save shows a dialog and writes nothing.
        editor.findViewById(R.id.saveButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No current notification access", shadowOf(dialog).getTitle().toString());
        assertFalse(prefs.contains(Notifications.NOTIFICATIONS_PREFS));

        listener.onListenerConnected();
        editor.findViewById(R.id.saveButton).performClick();
        // After connecting, the same checked boxes are saved: 1 | 32 = 33.
        assertEquals(1 | 32, prefs.getInt(Notifications.NOTIFICATIONS_PREFS, 0));
        assertEquals("Module saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boxesLeftUnsavedOnAnEarlierScreenAreNotSaved() {
        View earlier = openEditor();
        earlier.findViewById(R.id.messagesBox).performClick();
        earlier.findViewById(R.id.linkedInBox).performClick();

        // The second editor sits on a fresh activity, so boxes checked on the first do not carry
        // over and only facebookBox's 2 is saved.
        View editor = openEditor();
        editor.findViewById(R.id.facebookBox).performClick();
        listener.onListenerConnected();
        editor.findViewById(R.id.saveButton).performClick();
        assertEquals(2, prefs.getInt(Notifications.NOTIFICATIONS_PREFS, 0));
    }
}
