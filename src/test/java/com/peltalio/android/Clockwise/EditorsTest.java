/*
 * Robolectric tests that drive the real MainActivity: openMainScreen builds it, openCreateScreen
 * taps the add button, and openEditor then opens one module card's settings and checks they are
 * visible. Each editor is filled with type and click and judged by what lands in the default
 * shared preferences and by the latest toast or dialog. Geocoding goes through
 * TestSupport.FixedGeocoder, and the reddit and news editors, which save only after a network
 * request, use a local server from TestSupport.startServer and wait with awaitSet. click and idle
 * run the main looper after each action, so posted callbacks, dialogs and toasts exist before any
 * assertion.
 */
package com.peltalio.android.Clockwise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static java.util.Collections.emptySet;
import static java.util.Collections.singleton;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The module editors on the create-module screen and on the main screen's cards. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.FixedGeocoder.class)
public class EditorsTest {
    /**
     * Toast shown by the twitter and news editors; the reddit editor's refusal text differs and
     * leaves out emptiness.
     */
    private static final String BAD_INPUT = "Input cannot be empty or contain spaces and amount must be more than 0, up to 10";
    /**
     * Toast for any attempt to add a module beyond the limit, whether from a box or an editor
     * card.
     */
    private static final String UPGRADE = "Upgrade to Clock Wise Pro to create more modules";
    private SharedPreferences prefs;
    /**
     * Started only by the tests that need network checks; tearDown stops whatever is held here.
     */
    private HttpServer server;
    /**
     * Set by openMainScreen; refuse, the box and card tests and the history dialog test look views
     * up in it.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Static state shared by the app's classes is reset before each test.
        TestSupport.resetStatics();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    @Test
    public void weatherSavesTheChoicesWithTheNamedLocation() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The fix below is simulated from the network provider, so that provider is enabled first.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        View weather = openEditor(R.id.weatherCard, R.id.WeatherSettings);
        // Description and max temperature on, current temperature off, then Fahrenheit: the stored
        // flags should read 1:0:1 and F.
        click(weather.findViewById(R.id.descriptionBox));
        click(weather.findViewById(R.id.maxTempBox));
        click(weather.findViewById(R.id.fahrenheitButton));
        // refused without the location permission
        click(weather.findViewById(R.id.saveButton));
        assertEquals("Could not find your location.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains(Weather.WEATHER_PREFS));

        // With the permission granted, the geocoder is given one address whose locality,
        // Springfield, becomes the stored name.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.FixedGeocoder.addresses.add(TestSupport.address("Springfield", "1 Main St"));
        click(weather.findViewById(R.id.saveButton));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(39.8);
        location.setLongitude(-89.6);
        // The save click has already asked for a single update, so this fix arrives afterwards and
        // idle delivers the callback.
        shadowOf(lm).simulateLocation(location);
        idle();
        assertEquals("Springfield:1:0:1:F:39.8:-89.6", prefs.getString(Weather.WEATHER_PREFS, null));
        assertEquals("Module saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void redditChecksTheSubredditThenSaves() throws Exception {
        // The reddit editor checks the subreddit over the network before saving, so the saved set
        // is awaited rather than read right after the click.
        server = TestSupport.startServer();
        View reddit = openEditor(R.id.redditCard, R.id.RedditSettings);
        type(reddit, R.id.subredditInput, "androiddev");
        type(reddit, R.id.numPostsInput, "3");
        click(reddit.findViewById(R.id.saveButton));
        // Reddit stores entries as count:name, here "3:androiddev".
        awaitSet(Reddit.REDDIT_PREFS, "3:androiddev");
    }

    @Test
    public void twitterSaves() {
        View twitter = openEditor(R.id.twitterCard, R.id.TwitterSettings);
        type(twitter, R.id.twitterAccountInput, "NASA");
        type(twitter, R.id.numTweetsInput, "2");
        click(twitter.findViewById(R.id.saveButton));
        // Twitter saves at once and in the other order: account:count.
        assertEquals(singleton("NASA:2"), prefs.getStringSet(Twitter.TWITTER_PREFS, null));
        assertEquals("Module saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newsChecksTheSourceThenSaves() throws Exception {
        server = TestSupport.startServer();
        View news = openEditor(R.id.newsCard, R.id.NewsSettings);
        type(news, R.id.newsSourceInput, "world");
        type(news, R.id.numHeadlinesInput, "3");
        click(news.findViewById(R.id.saveButton));
        awaitSet(News.NEWS_PREFS, "3:world");
    }

    @Test
    public void remindersSavesATitledList() {
        View reminders = openEditor(R.id.remindersCard, R.id.RemindersSetings);
        type(reminders, R.id.listTitle, "Groceries");
        // Each tap on the add button appends one row to this container; rows are reached by
        // position.
        ViewGroup rows = (ViewGroup) reminders.findViewById(R.id.reminderContainer);
        click(reminders.findViewById(R.id.addReminderButton));
        type(rows.getChildAt(0), R.id.reminderInput, "milk");
        click(reminders.findViewById(R.id.addReminderButton));
        type(rows.getChildAt(1), R.id.reminderInput, "eggs");
        click(reminders.findViewById(R.id.saveButton));
        // The title, then each reminder in the order added, each followed by a semicolon.
        assertEquals(singleton("Groceries;milk;eggs;"), prefs.getStringSet(Reminders.REMINDERS_PREFS, null));
        // saving closes the editor; it works again when it reopens
        click(activity.findViewById(R.id.remindersCard));
        type(reminders, R.id.listTitle, "Work");
        click(reminders.findViewById(R.id.addReminderButton));
        // Only the new row is present, so the rows from before the save were cleared.
        assertEquals(1, rows.getChildCount());
    }

    @Test
    public void countdownTakesOnlyAFutureDateFromThePicker() {
        View countdown = openEditor(R.id.countdownCard, R.id.CountdownSettings);
        type(countdown, R.id.nameInput, "Launch");
        EditText date = (EditText) countdown.findViewById(R.id.eventDateInput);
        // today, the picker's start, is refused
        click(date);
        click(((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Please selected a date after today", ShadowToast.getTextOfLatestToast());
        // The refused date leaves the field empty.
        assertEquals("", date.getText().toString());

        // Ten days ahead is accepted.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 10);
        click(date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // an earlier future date can still be picked after that
        later.add(Calendar.DAY_OF_MONTH, -5);
        click(date);
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's minimum must still allow a date before the one picked earlier: five days
        // ahead after ten.
        assertTrue(picker.getDatePicker().getMinDate() < later.getTimeInMillis());
        picker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        click(countdown.findViewById(R.id.saveButton));
        // Calendar.MONTH counts from 0, so 1 is added: 1 June 2099 would give "Launch:6/1/2099".
        String entry = String.format("Launch:%d/%d/%d", later.get(Calendar.MONTH) + 1, later.get(Calendar.DAY_OF_MONTH), later.get(Calendar.YEAR));
        assertEquals(singleton(entry), prefs.getStringSet(Countdown.COUNTDOWN_PREFS, null));
        assertEquals("Countdown saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationsSaveOnlyWithNotificationAccess() {
        View notifications = openEditor(R.id.notificationCard, R.id.NotificationSettings);
        click(notifications.findViewById(R.id.messagesBox));
        click(notifications.findViewById(R.id.twitterBox));
        click(notifications.findViewById(R.id.saveButton));
        // Without notification access the save opens an alert instead of storing anything.
        assertEquals("No current notification access", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        assertFalse(prefs.contains(Notifications.NOTIFICATIONS_PREFS));

        // the system connects the listener once access is granted
        Robolectric.buildService(NLService.class).create().get().onListenerConnected();
        click(notifications.findViewById(R.id.saveButton));
        assertEquals(17, prefs.getInt(Notifications.NOTIFICATIONS_PREFS, 0));
        assertEquals("Module saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editorsRefuseEmptyOrInvalidInput() {
        // All refusals run on one create screen, each reopening a card and typing into it.
        openCreateScreen();
        refuse(R.id.weatherCard, R.id.WeatherSettings, "Select at least one weather option");
        refuse(R.id.notificationCard, R.id.NotificationSettings, "Select at least one notification type");
        // Reddit caps posts at 10, so 11 is refused.
        refuse(R.id.redditCard, R.id.RedditSettings,
                "Input cannot contain spaces and amount must be more than 0, up to 10", R.id.subredditInput, "android", R.id.numPostsInput, "11");
        // Eleven digits exceed the int range; such an amount must still end in the refusal toast.
        refuse(R.id.redditCard, R.id.RedditSettings,
                "Input cannot contain spaces and amount must be more than 0, up to 10", R.id.numPostsInput, "12345678901");
        // A space in the account name is refused.
        refuse(R.id.twitterCard, R.id.TwitterSettings, BAD_INPUT, R.id.twitterAccountInput, "NA SA", R.id.numTweetsInput, "2");
        refuse(R.id.twitterCard, R.id.TwitterSettings, BAD_INPUT, R.id.twitterAccountInput, "NASA", R.id.numTweetsInput, "12345678901");
        refuse(R.id.newsCard, R.id.NewsSettings, BAD_INPUT, R.id.newsSourceInput, "", R.id.numHeadlinesInput, "3");
        refuse(R.id.newsCard, R.id.NewsSettings, BAD_INPUT, R.id.newsSourceInput, "world", R.id.numHeadlinesInput, "12345678901");
        // A title without any reminder rows is refused.
        refuse(R.id.remindersCard, R.id.RemindersSetings, "Please give a list title and at least 1 reminder.", R.id.listTitle, "Groceries");
        refuse(R.id.countdownCard, R.id.CountdownSettings, "Please fill both fields.", R.id.nameInput, "Launch");
        // No refusal stored anything.
        assertEquals("{}", prefs.getAll().toString());
    }

    @Test
    public void boxesStoreTheirFlagsUpToFourModules() {
        // Two reddit modules are stored first; with quote and history checked below that makes
        // four. commit writes before the activity reads the preferences.
        prefs.edit().putStringSet(Reddit.REDDIT_PREFS, new HashSet<>(Arrays.asList("5:android", "5:java"))).commit();
        openCreateScreen();
        click(activity.findViewById(R.id.quoteOfTheDayAction));
        click(activity.findViewById(R.id.thisDayInHistoryAction));
        assertTrue(prefs.getBoolean("QUOTE_PREFS", false) && prefs.getBoolean("TDIH_PREFS", false));
        // a fifth module is refused, by box and by editor
        CheckBox fact = (CheckBox) activity.findViewById(R.id.factAction);
        click(fact);
        assertEquals(UPGRADE, ShadowToast.getTextOfLatestToast());
        // The refused box ends unchecked and no key is written.
        assertFalse(prefs.contains("FACT_PREFS") || fact.isChecked());
        // Cleared so the next check sees the card's own toast, not the box's.
        ShadowToast.reset();
        click(activity.findViewById(R.id.twitterCard));
        assertEquals(UPGRADE, ShadowToast.getTextOfLatestToast());
        // The refused card's editor stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.TwitterSettings).getVisibility());

        // Unchecking history brings the count back to three, so the fact box is then accepted.
        click(activity.findViewById(R.id.thisDayInHistoryAction));
        click(fact);
        assertFalse("unchecking after a refusal must store it", prefs.getBoolean("TDIH_PREFS", true));
        assertTrue(prefs.getBoolean("FACT_PREFS", false));
    }

    @Test
    public void redditCardShowsItsValuesAndSavingReplacesTheEntry() throws Exception {
        server = TestSupport.startServer();
        // Three modules: weather, one reddit entry and the quote box; the cards show in that
        // order.
        prefs.edit().putString(Weather.WEATHER_PREFS, "Springfield:1:1:0:C:39.8:-89.6")
                .putStringSet(Reddit.REDDIT_PREFS, singleton("5:android"))
                .putBoolean("QUOTE_PREFS", true).commit();
        RecyclerView list = openMainScreen();
        assertEquals(3, list.getChildCount());
        assertEquals("Springfield", name(list.getChildAt(0)));
        assertEquals("Quote of the day", name(list.getChildAt(2)));

        View card = list.getChildAt(1);
        assertEquals("android", name(card));
        // Opening the card fills the editor from the stored entry "5:android".
        click(card);
        EditText subreddit = (EditText) card.findViewById(R.id.subredditInput);
        assertEquals("android", subreddit.getText().toString());
        assertEquals("5", ((EditText) card.findViewById(R.id.numPostsInput)).getText().toString());
        subreddit.setText("androiddev");
        click(card.findViewById(R.id.saveButton));
        // Saving replaces the old entry, so the set still holds exactly one member.
        awaitSet(Reddit.REDDIT_PREFS, "5:androiddev");
        assertEquals("androiddev", name(card));
    }

    @Test
    public void removingCardsDeletesTheirModulesAndTheLastShowsTheEmptyList() {
        prefs.edit().putStringSet(Reddit.REDDIT_PREFS, singleton("5:android"))
                .putBoolean("QUOTE_PREFS", true).commit();
        RecyclerView list = openMainScreen();
        NewMainScreen screen = (NewMainScreen) activity.getFragmentManager().findFragmentById(R.id.frag);
        // While modules remain, the empty-list face is not attached anywhere.
        assertEquals(null, screen.sadFace.getParent());

        // Child 1 is the quote card; removing it deletes the QUOTE_PREFS key.
        removeCard(list.getChildAt(1));
        assertFalse(prefs.contains("QUOTE_PREFS"));
        assertEquals(1, list.getChildCount());
        // the rebound card holds one editor, not the old one beside a new one
        assertEquals(1, ((ViewGroup) list.getChildAt(0).findViewById(R.id.editSettings)).getChildCount());
        removeCard(list.getChildAt(0));
        // Removing the last reddit entry leaves an empty set under the key, not a missing key.
        assertEquals(emptySet(), prefs.getStringSet(Reddit.REDDIT_PREFS, null));
        assertEquals(0, list.getChildCount());
        // With no cards left, the face and the empty-list alert are added to the module selection
        // layout.
        assertSame(screen.moduleSelectionLayout, screen.sadFace.getParent());
        assertSame(screen.moduleSelectionLayout, screen.emptyListAlert.getParent());
    }

    @Test
    public void cardClosedBySavingCanBeRemoved() {
        // Only the name changes below; the 2099 date must be kept as it is.
        prefs.edit().putStringSet(Countdown.COUNTDOWN_PREFS, singleton("Graduation:6/1/2099")).commit();
        RecyclerView list = openMainScreen();
        View card = list.getChildAt(0);
        click(card);
        type(card, R.id.nameInput, "Prom");
        click(card.findViewById(R.id.saveButton));
        assertEquals(singleton("Prom:6/1/2099"), prefs.getStringSet(Countdown.COUNTDOWN_PREFS, null));
        // a touch reaches only a clickable view; performClick alone would not tell
        assertTrue(card.findViewById(R.id.timesIcon).isClickable());
        removeCard(card);
        assertEquals(0, list.getChildCount());
        // Removing a card that saving had closed still empties the set.
        assertTrue(prefs.getStringSet(Countdown.COUNTDOWN_PREFS, null).isEmpty());
    }

    @Test
    public void countdownNamedWithAColonReopensOnItsDate() {
        // The name holds a colon itself; the test expects name "Launch: Artemis" and date
        // "6/1/2099", so they must be split at the last colon.
        prefs.edit().putStringSet(Countdown.COUNTDOWN_PREFS, singleton("Launch: Artemis:6/1/2099")).commit();
        View card = openMainScreen().getChildAt(0);
        assertEquals("Launch: Artemis", name(card));
        click(card);
        assertEquals("Launch: Artemis", ((EditText) card.findViewById(R.id.nameInput)).getText().toString());
        click(card.findViewById(R.id.eventDateInput));
        // The picker opens on the stored year, 2099.
        assertEquals(2099, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getYear());
        removeCard(card);
        assertTrue(prefs.getStringSet(Countdown.COUNTDOWN_PREFS, null).isEmpty());
    }

    @Test
    public void recycledCardKeepsNoEditorOfItsEarlierModule() {
        prefs.edit().putStringSet(Reddit.REDDIT_PREFS, singleton("5:android"))
                .putBoolean("QUOTE_PREFS", true).commit();
        RecyclerView list = openMainScreen();
        View card = list.getChildAt(0);
        // the list hands the reddit card's view to the quote module, as on a scroll
        list.getAdapter().bindViewHolder(list.getChildViewHolder(card), 1);
        assertEquals("Quote of the day", name(card));
        // Rebinding to the quote module empties the editor container, so no reddit fields remain.
        assertEquals(0, ((ViewGroup) card.findViewById(R.id.editSettings)).getChildCount());
        click(card);
        assertEquals(null, card.findViewById(R.id.subredditInput));
    }

    @Test
    public void historyDialogSavesItsSwitch() {
        // The dialog's switch must start from this stored true.
        prefs.edit().putBoolean(ThisDayInHistory.TDIH_PREFS, true).commit();
        openMainScreen();
        new ThisDayInHistory().show(activity.getFragmentManager(), "tdih");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Switch toggle = (Switch) dialog.findViewById(R.id.moduleSwitch);
        assertTrue(toggle.isChecked());
        click(toggle);
        // Toggling off and confirming writes false and shows the disabled toast.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(prefs.getBoolean(ThisDayInHistory.TDIH_PREFS, true));
        assertEquals("T.D.I.H. module disabled", ShadowToast.getTextOfLatestToast());
    }

    private void openCreateScreen() {
        openMainScreen();
        click(activity.findViewById(R.id.addModuleButton));
    }

    /**
     * Builds a fresh activity on every call, so editors opened by separate calls never share a
     * screen.
     */
    private View openEditor(int cardId, int settingsId) {
        openCreateScreen();
        click(activity.findViewById(cardId));
        View settings = activity.findViewById(settingsId);
        assertEquals(View.VISIBLE, settings.getVisibility());
        return settings;
    }

    // opens the editor, types the (id, text) pairs, saves and expects the toast
    private void refuse(int cardId, int settingsId, String toast, Object... fields) {
        click(activity.findViewById(cardId));
        View settings = activity.findViewById(settingsId);
        for (int i = 0; i < fields.length; i += 2) {
            type(settings, (Integer) fields[i], (String) fields[i + 1]);
        }
        // Cleared so an older toast cannot satisfy the check.
        ShadowToast.reset();
        click(settings.findViewById(R.id.saveButton));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private RecyclerView openMainScreen() {
        // setup takes the activity through create, start and resume; idle then runs what those
        // steps posted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return (RecyclerView) activity.findViewById(R.id.moduleList);
    }

    private void removeCard(View card) {
        // Removal takes two steps: the times icon opens a confirmation dialog whose positive
        // button removes the card.
        click(card.findViewById(R.id.timesIcon));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private void awaitSet(final String key, final String entry) throws Exception {
        // Waits until the key holds exactly the one entry, since the save follows a network reply;
        // idle afterwards runs the UI updates the save posted.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return singleton(entry).equals(prefs.getStringSet(key, null));
            }
        });
        idle();
    }

    private static String name(View card) {
        return ((TextView) card.findViewById(R.id.name)).getText().toString();
    }

    /**
     * setText changes the field without any click or focus.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static void click(View view) {
        // performClick calls the listener directly; idle then lets posted dialogs, toasts and
        // callbacks settle.
        view.performClick();
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by one second, so posts delayed by up to a second also
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
