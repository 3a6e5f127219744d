package com.peltalio.android.Clockwise;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.StandInServer;

/**
 * Shared by the tests: resets the app's static state, runs the stand-in server, waits on the main
 * looper, and reads what TextToSpeech was asked to speak.
 */
public class TestSupport {
    /**
     * Test data folder for the stand-in server.
     */
    public static final File DATA = new File("src/test/resources/standin");

    /**
     * Singletons and statics keep the Context and players of an earlier test; each test starts
     * clean.
     */
    public static void resetStatics() throws Exception {
        setStatic(AggregatorSingleton.class, "instance", null);
        setStatic(RequestSingleton.class, "instance", null);
        setStatic(SongManager.class, "instance", null);
        setStatic(Notifications.class, "result", 0);
        NewMainScreen.manager = null;
        NewMainScreen.pendingIntent = null;
        NewMainScreen.emptyIntent = null;
        NewMainScreen.settingsOpen = false;
        NewCreateModule.moduleCount = 0;
        AlarmReceiver.player = null;
        AlarmReceiver.sm = null;
        SongService.player = null;
        SongService.intent = null;
        NLService.isNotificationAccessEnabled = false;
        FixedGeocoder.addresses = new ArrayList<>();
        MediaStoreRows.titles.clear();
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Starts the stand-in server on a free port with a data folder and points the app at it.
     */
    public static HttpServer startServer() throws Exception {
        return startServer(DATA);
    }

    public static HttpServer startServer(File data) throws Exception {
        HttpServer server = StandInServer.start(0, data);
        System.setProperty(RequestSingleton.SERVICE_BASE, "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    public static void stopServer(HttpServer server) {
        System.clearProperty(RequestSingleton.SERVICE_BASE);
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Runs the main looper until the condition holds or ten seconds pass.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting on the main looper");
    }

    /**
     * Completes the TTS engine's start-up the way the system would, then waits for the speech.
     */
    public static String spokenText() throws Exception {
        final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(tts).getLastSpokenText() != null;
            }
        });
        return shadowOf(tts).getLastSpokenText();
    }

    public static Address address(String locality, String line) {
        Address address = new Address(Locale.US);
        address.setLocality(locality);
        address.setAddressLine(0, line);
        return address;
    }

    /**
     * The app makes a new Geocoder each time; this one answers every instance with the addresses
     * a test sets.
     */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        public static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /**
     * The device's media store, answering the audio table with the titles a test sets; row i has
     * _ID i + 1.
     */
    public static class MediaStoreRows extends ContentProvider {
        public static List<String> titles = new ArrayList<>();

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
}
