package com.peltalio.android.Clockwise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start-song chooser opened from the settings, over a media store of two songs.
 */
@RunWith(RobolectricTestRunner.class)
public class SongsTest {
    /**
     * Titles of the media store's audio rows; row i has _ID i + 1.
     */
    static List<String> titles = new ArrayList<>();

    private MainActivity activity;
    private Application app;
    private SharedPreferences prefs;

    /**
     * The device's media store, answering the audio table with the titles above.
     */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE});
            for (int i = 0; i < titles.size(); i++) {
                cursor.addRow(new Object[]{i + 1, titles.get(i)});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        titles.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.settingsButton).performClick();
        idle();
    }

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

    private void back() {
        activity.getFragmentManager().popBackStackImmediate();
    }

    @Test
    public void rowsSortedAndTappedSongBecomesStartSong() {
        titles.add("Morning");
        titles.add("Evening");
        LinearLayout rows = openSongs();
        assertEquals(3, rows.getChildCount());
        assertEquals("Evening", title(rows, 1));
        assertEquals("Morning", title(rows, 2));

        rows.getChildAt(2).performClick();
        assertEquals("Morning", prefs.getString("startSong", null));
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", prefs.getString("startSongUri", null));
        activity.findViewById(R.id.songInBackgroundCheckbox).performClick();
        assertTrue(prefs.getBoolean("playSongInBackground", false));
        back();
        assertEquals("Morning", ((TextView) activity.findViewById(R.id.currentStartSongLabel)).getText().toString());

        openSongs().findViewById(R.id.defaultRow).performClick();
        assertFalse(prefs.contains("startSong"));
        assertEquals("", prefs.getString("startSongUri", null));
        back();
        assertEquals("Default ringtone", ((TextView) activity.findViewById(R.id.currentStartSongLabel)).getText().toString());
    }

    @Test
    public void playIconPreviewsSongAndStopsIt() {
        titles.add("Morning");
        titles.add("Evening");
        TextView playIcon = (TextView) openSongs().getChildAt(1).findViewById(R.id.playIcon);
        String evening = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/2";

        playIcon.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SongService.class.getName(), started.getComponent().getClassName());
        assertEquals(evening, started.getStringExtra("songUri"));
        assertEquals(app.getString(R.string.pauseButton), playIcon.getText().toString());

        // the system starts the service the app asked for
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(evening)), new ShadowMediaPlayer.MediaInfo());
        Robolectric.buildService(SongService.class, started).create().startCommand(0, 1);
        assertTrue(SongService.player.isPlaying());

        playIcon.performClick();
        assertEquals(evening, shadowOf(app).getNextStoppedService().getStringExtra("songUri"));
        assertEquals(app.getString(R.string.playButton), playIcon.getText().toString());
    }

    @Test
    public void noSongsShowsDialogThatGoesBack() {
        openSongs();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No songs found.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frag) instanceof SettingsFragment);
    }
}
