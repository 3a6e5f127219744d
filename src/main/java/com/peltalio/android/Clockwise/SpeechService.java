package com.peltalio.android.Clockwise;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;

/**
 * This service speaks aloud the aggregated speech output once the text-to-speech engine
 * and the aggregator are both ready, then reschedules the alarm.
 */
public class SpeechService extends Service {
    /**
     * Only used as the log tag.
     */
    private static String TAG = "SpeechService";
    private TextToSpeech tts;
    private Deferred<String, String, String> deferred;

    SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {
        Log.i(TAG, "created");
        super.onCreate();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());

        // remove the sent notification
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and id must match those the notification was posted with, or nothing is
        // cancelled.
        nm.cancel("ClockWise", 0);

        // create a deferred speech object instance
        // resolved by the init class of the TTS engine
        deferred = new DeferredObject<>();
        DeferredManager dm = new DefaultDeferredManager();

        // stop alarm if alarm is already playing
        if (AlarmReceiver.player != null) {
            // Only a player that is playing is stopped and cleared; a paused player stays in
            // AlarmReceiver.player.
            if (AlarmReceiver.player.isPlaying()) {
                Log.i(TAG, "stopping alarm.");
                AlarmReceiver.player.stop();
                AlarmReceiver.player.release();
                AlarmReceiver.player = null;
            }
        }

        // create the aggregator object.
        // resolved by the aggregator api requests
        AggregatorSingleton singleton = AggregatorSingleton.getInstance(this,
                RequestSingleton.getInstance(this).getRequestQueue());

        // speak once both the TTS engine and the aggregator are done
        dm.when(deferred.promise(), singleton.promise()).done(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults result) {
                Log.i(TAG, "deferred done");

                // initialization of Utterance Listener (listens for end of speech)
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String s) {
                    }

                    @Override
                    public void onDone(String s) {
                        // stop music if needed
                        if (ServiceHelper.isMyServiceRunning(SongService.class, SpeechService.this)) {
                            stopService(SongService.intent);
                        }
                        // the speech is over, so the engine connection is released
                        tts.shutdown();
                    }

                    @Override
                    public void onError(String s) {
                        tts.shutdown();
                    }
                });

                // lower music or stop it while speaking
                if (ServiceHelper.isMyServiceRunning(SongService.class, SpeechService.this)) {
                    // With the preference absent (default false) the song is stopped rather than
                    // lowered.
                    if (!sharedPreferences.getBoolean("playSongInBackground", false)) {
                        stopService(SongService.intent);
                    } else {
                        SongService.setVolume(0.15f, 0.15f, SpeechService.this);
                    }
                }

                // speak the aggregated result
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Index 1 is the aggregator's result because its promise is the second
                    // argument to when(); index 0 holds the TTS init string.
                    tts.speak(result.get(1).getResult().toString(), TextToSpeech.QUEUE_FLUSH, null, "final speech");
                } else {
                    HashMap<String, String> map = new HashMap<>();
                    map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "SpeechID");
                    tts.speak(result.get(1).getResult().toString(), TextToSpeech.QUEUE_FLUSH, map);
                }

                // reschedule alarm based on current day
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                String set_alarm_string = PreferenceManager
                        .getDefaultSharedPreferences(SpeechService.this)
                        .getString("ALARM_PREFS", "");

                if (!set_alarm_string.isEmpty()) {
                    // ALARM_PREFS is read as "hour:minute", e.g. "7:30" gives hour 7, minute 30; a
                    // value without ':' makes substring(0, -1) throw.
                    int hour = Integer.parseInt(set_alarm_string.substring(0, set_alarm_string.indexOf(':')));
                    int minute = Integer.parseInt(set_alarm_string.substring(set_alarm_string.indexOf(':') + 1));
                    NewMainScreen.setAlarm(cal.get(Calendar.DAY_OF_WEEK), hour, minute, SpeechService.this);

                }
                // speak() only queues the utterance, so the service stops itself without waiting
                // for speech to end.
                stopSelf();

            }// end done method
        });// end done callback

        // init of tts instance
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Resolves for every status value, which satisfies the TTS half of the when()
                // condition.
                deferred.resolve("Speech init done");
            }
        });

        // start the asynchronous api requests
        singleton.aggregate();
    }// end onCreate method

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
