/*
 * Plays a song on a loop while started and releases it when destroyed. The MediaPlayer is kept in
 * a static field so that setVolume and other classes can reach it. fadeOut lowers a given player's
 * volume from the device music volume to zero in 100 ms steps, then stops and releases that
 * player. getDeviceVolume gives the music stream level as a fraction from 0 to 1.
 */
package com.peltalio.android.Clockwise;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class SongService extends Service {
    static final String TAG = "SongService";
    public static MediaPlayer player;
    public static Intent intent;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requires the "songUri" extra. A song already playing is released before it is replaced.
        if (player != null)
            player.release();
        player = MediaPlayer.create(this, Uri.parse(intent.getStringExtra("songUri")));
        player.setLooping(true);
        player.start();
        return START_STICKY_COMPATIBILITY;
    }

    static void setVolume(float left, float right, Context context) {
        if (player != null)
            player.setVolume(left, right);
    }

    /**
     * Must be called on a thread with a Looper, because new Handler() binds to the calling
     * thread's looper.
     */
    public static void fadeOut(final MediaPlayer _player, final int duration, Context context) {
        final float deviceVolume =  getDeviceVolume(context);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            private float time = duration;
            private float volume = 0.0f;

            @Override
            public void run() {

                // Starts the player if it is not already playing, so the fade can begin from a
                // stopped or paused player.
                if (!_player.isPlaying())
                    _player.start();

                time -= 100; //lower the volume step by step every 100ms
                // Example: with duration 1000 and device volume 0.8, the first step gives time 900
                // and volume 0.72; the tenth gives 0 and stops the player.
                volume = (deviceVolume * time) / duration;

                _player.setVolume(volume, volume);
                if (time > 0)
                    handler.postDelayed(this, 100);
                else {
                    _player.stop();
                    _player.release();
                }
            }
        }, 100);
    }

    public static float getDeviceVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        int volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The float cast keeps the division fractional. Example: level 7 of a maximum 15 gives
        // about 0.47.
        return (float) volumeLevel / maxVolume;
    }
}
