/*
 * Starts the alarm sound when its broadcast arrives and then posts the alarm notification. With
 * storage read permission, it searches the device's music for the song saved under startSongUri
 * and startSong and plays it through SongManager. Without that permission, or when the song can't
 * be found, it clears both saved keys and loops the default ringtone. The static player is shared
 * with CloseService, which stops and releases it.
 */
package com.peltalio.android.Clockwise;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Static so that other components can stop the ringtone. Null means no ringtone player is
     * held; a non-null one is reused rather than created again.
     */
    public static MediaPlayer player;
    public static SongManager sm;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            // With no saved song, both default to empty, which no media row matches, so the
            // ringtone path runs.
            String startSong = sp.getString("startSongUri", "");
            String startSongName = sp.getString("startSong", "");

            ContentResolver musicResolver = context.getContentResolver();
            Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Cursor musicCursor = musicResolver.query(musicUri, null, null, null, null);

            boolean songFound = false;

            // moveToFirst is false for an empty result, and query may return null. Both cases skip
            // the search with songFound still false.
            if (musicCursor != null && musicCursor.moveToFirst()) {
                //get columns
                int idColumn = musicCursor.getColumnIndex
                        (android.provider.MediaStore.Audio.Media._ID);
                int titleColumn = musicCursor.getColumnIndex
                        (android.provider.MediaStore.Audio.Media.TITLE);
                //look for the saved start song
                do {
                    long thisId = musicCursor.getLong(idColumn);
                    // Rebuilds each row's content URI from its ID so it can be compared with the
                    // saved URI string. A match also needs the same title.
                    Uri songUri = ContentUris.withAppendedId(
                            android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, thisId);

                    String thisTitle = musicCursor.getString(titleColumn);
                    if (songUri.toString().equals(startSong) && startSongName.equals(thisTitle)) {
                        songFound = true;
                        // Leaves the loop at the first match; the cursor is still closed just
                        // below.
                        break;
                    }
                }
                while (musicCursor.moveToNext());
                musicCursor.close();
            } else if (musicCursor != null) {
                musicCursor.close();
            }

            if (songFound) {
                sm = SongManager.getInstance(context);
                sm.getSongList();
                sm.play(startSong);
            } else {
                // A saved song that no longer matches is forgotten, so later alarms go straight to
                // the ringtone.
                sp.edit().remove("startSong").apply();
                sp.edit().remove("startSongUri").apply();

                // A player left from an earlier alarm is started again as it is, keeping the
                // volume set when it was created.
                if (player == null) {
                    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    player = MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));


                    // Lower the volume a bit
                    try {
                        // Example: a notification stream volume of 3 gives 3 / 7.0, about 0.43, on
                        // both channels. If create returned null, this call throws and the catch
                        // only prints the trace.
                        player.setVolume((float) (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / 7.0),
                                (float) (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / 7.0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // create gives null when the ringtone can't be played; the notification still comes.
                if (player != null) {
                    player.setLooping(true);
                    player.start();
                }
            }
        } else {
            // Without storage permission the saved song can't be looked up, so it is dropped and
            // the ringtone plays instead.
            sp.edit().remove("startSong").apply();
            sp.edit().remove("startSongUri").apply();

            if (player == null) {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                player = MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));


                // Lower the volume a bit
                try {
                    player.setVolume((float) (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / 7.0),
                            (float) (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / 7.0));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if (player != null) {
                player.setLooping(true);
                player.start();
            }
        }

        // Runs on every path, after the sound has been started.
        AppNotification.createAppNotification(context);
    }
}
