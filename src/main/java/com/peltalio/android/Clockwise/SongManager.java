package com.peltalio.android.Clockwise;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Lists the device's songs and plays one through SongService.
 */
public class SongManager {
    private static SongManager instance;
    private Context context;

    /**
     * Index in SongFragment's list of the song last previewed, -1 while none was played.
     */
    public int playingIndex = -1;

    private SongManager(Context context) {
        this.context = context;
    }

    public static synchronized SongManager getInstance(Context context) {
        if (instance == null) {
            instance = new SongManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * One Song per row of the MediaStore audio table, with the row's content URI.
     */
    public ArrayList<Song> getSongList() {
        ArrayList<Song> songList = new ArrayList<>();
        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = context.getContentResolver().query(musicUri, null, null, null, null);

        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
            int titleColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE);
            do {
                songList.add(new Song(musicCursor.getString(titleColumn),
                        ContentUris.withAppendedId(musicUri, musicCursor.getLong(idColumn))));
            }
            while (musicCursor.moveToNext());
        }
        if (musicCursor != null) {
            musicCursor.close();
        }
        return songList;
    }

    /**
     * The starting intent is kept in SongService.intent, so the alarm's services can stop the song.
     */
    public void play(String uri) {
        SongService.intent = new Intent(context, SongService.class);
        SongService.intent.putExtra("songUri", uri);
        context.startService(SongService.intent);
    }

    public void stop() {
        // SongFragment calls this when it closes, also when nothing was played.
        if (SongService.intent != null) {
            context.stopService(SongService.intent);
        }
    }

    public boolean isPlaying() {
        return SongService.player != null && SongService.player.isPlaying();
    }
}
