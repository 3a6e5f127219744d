/*
 * Tests store module settings in default preferences, start a local HttpServer through TestSupport
 * that serves files from a data folder, then create SpeechService and check the text it spoke.
 * tearDown stops the server after every test, so each play starts with a new one. Serving the
 * EMPTY folder drives the failure paths, where feeds have no items or no response. Most assertions
 * use contains because the spoken text joins the parts of each enabled module, so another module's
 * text may sit around the part checked.
 */
package com.peltalio.android.Clockwise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Play with the remote modules saved: SpeechService runs them against the stand-in server and
 * speaks their joined text.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteModulesTest {
    /**
     * Stored as-is under WEATHER_PREFS; the spoken area name is its first field.
     */
    private static final String WEATHER = "Springfield:1:1:1:C:39.8:-89.6";
    /**
     * A relative path, so it resolves against the working directory and the tests must run from
     * the project root.
     */
    private static final File EMPTY = new File("src/test/resources/standin-empty");

    /**
     * Gives each test its own folder, deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    /**
     * The server is started before the service is created because the spoken text is read right
     * after creation.
     */
    private String play(File data) throws Exception {
        server = TestSupport.startServer(data);
        Robolectric.buildService(SpeechService.class).create();
        return TestSupport.spokenText();
    }

    /**
     * putStringSet takes a Set, so the entries are gathered into a HashSet.
     */
    private static HashSet<String> set(String... entries) {
        return new HashSet<>(Arrays.asList(entries));
    }

    @Test
    public void weatherSpeaksPlaceTemperaturesAndRain() throws Exception {
        prefs.edit().putString("WEATHER_PREFS", WEATHER).commit();
        String spoken = play(TestSupport.DATA);
        assertTrue(spoken, spoken.contains("Here is the weather for the Springfield area. light rain. It is currently 18 degrees. "
                + "The high today will be 22 degrees. Expect rain today. "));
    }

    @Test
    public void weatherFailureIsSpoken() throws Exception {
        prefs.edit().putString("WEATHER_PREFS", WEATHER).commit();
        assertTrue(play(EMPTY).contains("Clockwise could not get your weather information."));
    }

    @Test
    public void redditSpeaksTopTitlesOfEachSubreddit() throws Exception {
        // Entries are count then name: "2:android" yields two titles and "1:java" one, and titles
        // past each count are asserted absent below.
        prefs.edit().putStringSet("REDDIT_PREFS", set("2:android", "1:java")).commit();
        String spoken = play(TestSupport.DATA);
        assertTrue(spoken, spoken.contains("Here are the top posts from android, Android 15 is rolling out. Show us your home screen. "));
        assertTrue(spoken, spoken.contains("Here are the top posts from java, Records in practice. "));
        assertFalse(spoken, spoken.contains("Weekly help thread"));
        assertFalse(spoken, spoken.contains("Virtual threads"));
    }

    @Test
    public void newsSpeaksTopHeadlinesOfEachSource() throws Exception {
        // Both sources ask for two headlines, so a third one such as "Old phones" must not be
        // spoken.
        prefs.edit().putStringSet("NEWS_PREFS", set("2:technology", "2:science")).commit();
        String spoken = play(TestSupport.DATA);
        assertTrue(spoken, spoken.contains("Here are the top stories from technology, Chip makers report record sales. New battery lasts a week. "));
        assertTrue(spoken, spoken.contains("Here are the top stories from science, A new moth species is found. Ice cores show old climate. "));
        assertFalse(spoken, spoken.contains("Old phones"));
    }

    @Test
    public void twitterSpeaksLatestTweetsOfEachAccount() throws Exception {
        // Here the account name comes first and the count second, the reverse of the REDDIT_PREFS
        // and NEWS_PREFS entries.
        prefs.edit().putStringSet("TWITTER_PREFS", set("NASA:2", "SpaceX:2")).commit();
        String spoken = play(TestSupport.DATA);
        assertTrue(spoken, spoken.contains("Here are the latest posts from NASA. Launch at dawn hashtag Artemis. Moon photos from ESA. "));
        assertTrue(spoken, spoken.contains("Here are the latest posts from SpaceX. Booster landed. Next flight on Friday. "));
    }

    @Test
    public void quoteAndHistorySpeakTheFirstItem() throws Exception {
        // Both modules are switched on with booleans and only their first feed item is expected.
        prefs.edit().putBoolean("QUOTE_PREFS", true).putBoolean("TDIH_PREFS", true).commit();
        String spoken = play(TestSupport.DATA);
        assertTrue(spoken, spoken.contains("Here is the quote of the day, Well done is better than well said.  Benjamin Franklin. "));
        assertTrue(spoken, spoken.contains("On this day in history, 1969: Apollo 11 lands on the Moon. "));
        assertFalse(spoken, spoken.contains("Second quote"));
        assertFalse(spoken, spoken.contains("Columbus"));
    }

    @Test
    public void quoteWithoutDashIsSpokenWhole() throws Exception {
        // A one-item feed whose description has no dash, written to a fresh folder served in place
        // of the shared data.
        File data = folder.newFolder();
        Files.write(new File(data, "_theysaidso_qod").toPath(), ("<rss><channel><item><title>Q</title>"
                + "<description>Simplicity is the soul of efficiency</description></item></channel></rss>").getBytes("UTF-8"));
        prefs.edit().putBoolean("QUOTE_PREFS", true).commit();
        // A space is appended after trim so the expected text can end with ". " like the other
        // modules' sentences.
        assertEquals("Here is the quote of the day, Simplicity is the soul of efficiency. ", play(data).trim() + " ");
    }

    @Test
    public void countdownSpeaksDaysLeftAndDropsAPassedOne() throws Exception {
        // The event name itself holds a colon, and the spoken sentence keeps it whole, so only the
        // date is taken from the end.
        String launch = "Launch: Artemis:" + date(10);
        prefs.edit().putStringSet(Countdown.COUNTDOWN_PREFS, set(launch, "Exam:" + date(-1))).commit();
        String spoken = play(TestSupport.DATA);
        assertTrue(spoken, spoken.contains("There are 10 days until Launch: Artemis. "));
        assertTrue(spoken, spoken.contains("Countdown for Exam has been reached. "));
        // The passed countdown is removed from the stored set, leaving only the launch entry.
        assertEquals(set(launch), prefs.getStringSet(Countdown.COUNTDOWN_PREFS, null));
    }

    // M/D/YYYY, the given number of days from today
    private static String date(int days) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, days);
        // Calendar months count from 0, so 1 is added; no field is zero-padded.
        return (at.get(Calendar.MONTH) + 1) + "/" + at.get(Calendar.DAY_OF_MONTH) + "/" + at.get(Calendar.YEAR);
    }

    @Test
    public void factSkipsFirstPersonTweet() throws Exception {
        // The expected fact is a later item; the one mentioning honey is skipped.
        prefs.edit().putBoolean("FACT_PREFS", true).commit();
        String spoken = play(TestSupport.DATA);
        assertTrue(spoken, spoken.contains("Here is the fact of the day - Octopuses have three hearts. "));
        assertFalse(spoken, spoken.contains("honey"));
    }

    @Test
    public void moduleOrderPutsRedditBeforeWeather() throws Exception {
        // MODULE_ORDER lists module names separated by colons, so Reddit is read before Weather.
        prefs.edit().putString("WEATHER_PREFS", WEATHER).putStringSet("REDDIT_PREFS", set("2:android"))
                .putString("MODULE_ORDER", "Reddit:Weather").commit();
        String spoken = play(TestSupport.DATA);
        int reddit = spoken.indexOf("top posts from android");
        int weather = spoken.indexOf("weather for the Springfield area");
        // reddit >= 0 checks it was found; weather > reddit then also shows weather was found and
        // came later.
        assertTrue(spoken, reddit >= 0 && weather > reddit);
    }

    @Test
    public void failedQuoteAndFactFeedsLeaveOtherModulesSpoken() throws Exception {
        prefs.edit().putBoolean("QUOTE_PREFS", true).putBoolean("FACT_PREFS", true)
                .putStringSet("REDDIT_PREFS", set("1:android")).commit();
        // the quote feed has no items; the fun-fact timeline answers 404
        String spoken = play(EMPTY);
        // The post from REDDIT_PREFS is still spoken while the quote module adds nothing and the
        // fact module speaks its failure sentence.
        assertTrue(spoken, spoken.contains("Here are the top posts from android, Android 15 is rolling out. "));
        assertFalse(spoken, spoken.contains("quote"));
        assertTrue(spoken, spoken.contains("Clockwise was unable to retrieve a fun fact. "));
    }
}
