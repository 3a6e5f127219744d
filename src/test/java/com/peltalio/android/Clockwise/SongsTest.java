/*
 * Tests open the start-song chooser from settings over song rows supplied through
 * TestSupport.MediaStoreRows, and check sorting, storing the chosen song in preferences,
 * previewing through SongService, and the dialog shown when there are no songs. setUp already
 * opens settings, so back() returns to the settings fragment where currentStartSongLabel is shown.
 * Row 0 is the default row and song rows follow, sorted by title.
 */
package com.peltalio.android.Clockwise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start-song chooser opened from the settings, over a media store of two songs.
 */
@RunWith(RobolectricTestRunner.class)
public class SongsTest {
    private MainActivity activity;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.settingsButton).performClick();
        idle();
    }

    /**
     * Runs the main looper's pending tasks, such as fragment transactions, before views are looked
     * up.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LinearLayout openSongs() {
        activity.findViewById(R.id.startSongButton).performClick();
        idle();
        return (LinearLayout) activity.findViewById(R.id.rows);
    }

    private static String title(LinearLayout rows, int index) {
        return ((TextView) rows.getChildAt(index).findViewById(R.id.name)).getText().toString();
    }

    /**
     * The immediate pop updates the settings screen before the next assertion reads its label.
     */
    private void back() {
        activity.getFragmentManager().popBackStackImmediate();
    }

    @Test
    public void rowsSortedAndTappedSongBecomesStartSong() {
        // Titles are added Morning then Evening, giving ids 1 and 2, but rows sort by title, so
        // Evening is row 1 and Morning row 2.
        TestSupport.MediaStoreRows.titles.add("Morning");
        TestSupport.MediaStoreRows.titles.add("Evening");
        LinearLayout rows = openSongs();
        assertEquals(3, rows.getChildCount());
        assertEquals("Evening", title(rows, 1));
        assertEquals("Morning", title(rows, 2));

        rows.getChildAt(2).performClick();
        assertEquals("Morning", prefs.getString("startSong", null));
        // The stored address is the media store base address plus "/" and the song's id, 1 for
        // Morning.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", prefs.getString("startSongUri", null));
        activity.findViewById(R.id.songInBackgroundCheckbox).performClick();
        assertTrue(prefs.getBoolean("playSongInBackground", false));
        back();
        assertEquals("Morning", ((TextView) activity.findViewById(R.id.currentStartSongLabel)).getText().toString());

        // Choosing the default row removes startSong but stores an empty startSongUri instead of
        // removing it.
        openSongs().findViewById(R.id.defaultRow).performClick();
        assertFalse(prefs.contains("startSong"));
        assertEquals("", prefs.getString("startSongUri", null));
        back();
        assertEquals("Default ringtone", ((TextView) activity.findViewById(R.id.currentStartSongLabel)).getText().toString());
    }

    @Test
    public void playIconPreviewsSongAndStopsIt() {
        TestSupport.MediaStoreRows.titles.add("Morning");
        TestSupport.MediaStoreRows.titles.add("Evening");
        // Row 1 is Evening after sorting, so its address ends in "/2".
        TextView playIcon = (TextView) openSongs().getChildAt(1).findViewById(R.id.playIcon);
        String evening = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/2";

        playIcon.performClick();
        // The start request is only recorded here; the service is created by hand further down.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SongService.class.getName(), started.getComponent().getClassName());
        assertEquals(evening, started.getStringExtra("songUri"));
        assertEquals(app.getString(R.string.pauseButton), playIcon.getText().toString());

        // the system starts the service the app asked for
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(evening)), new ShadowMediaPlayer.MediaInfo());
        // startCommand runs with the recorded intent, so the service receives the same songUri
        // extra.
        ServiceController<SongService> service = Robolectric.buildService(SongService.class, started).create().startCommand(0, 1);
        assertTrue(SongService.player.isPlaying());
        // a second start replaces the song and releases the one playing
        MediaPlayer first = SongService.player;
        service.startCommand(0, 2);
        // The first player ends up in the END state, so it was released rather than left playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(SongService.player.isPlaying());

        playIcon.performClick();
        // The second tap stops the service with the same address and turns the label back to play.
        assertEquals(evening, shadowOf(app).getNextStoppedService().getStringExtra("songUri"));
        assertEquals(app.getString(R.string.playButton), playIcon.getText().toString());
    }

    @Test
    public void noSongsShowsDialogThatGoesBack() {
        // No titles were added, so the chooser finds no songs.
        openSongs();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No songs found.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's button pops the chooser, leaving the settings fragment in the container.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frag) instanceof SettingsFragment);
    }
}
