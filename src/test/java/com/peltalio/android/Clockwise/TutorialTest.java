/*
 * Drives FirstTimeTutorial from the launcher intent, taps through its tabs, and checks the tab
 * count, the hasOpened flag, the start of MainActivity and the tutorial finishing. The number of
 * tabs depends on the PAID preference: five without it, four with it. When hasOpened is already
 * true, the tutorial goes straight to MainActivity.
 */
package com.peltalio.android.Clockwise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The first-launch tutorial.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void freeUserTapsThroughFiveTabsToMainActivity() {
        FirstTimeTutorial activity = launch();

        List<String> tabs = tapThrough(activity);

        assertEquals(5, tabs.size());
        assertEquals(app.getString(R.string.tab_1_text), tabs.get(0));
        assertEquals(app.getString(R.string.tab_5_text), tabs.get(4));
        // The flag is set only after the last tab, which is what makes the next launch skip the
        // tutorial.
        assertTrue(prefs.getBoolean("hasOpened", false));
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidUserSeesFourTabs() {
        prefs.edit().putBoolean("PAID", true).apply();
        FirstTimeTutorial activity = launch();

        List<String> tabs = tapThrough(activity);

        assertEquals(4, tabs.size());
        // The paid run ends on the fourth tab's text, so a paid user never sees the fifth.
        assertEquals(app.getString(R.string.tab_4_text), tabs.get(3));
        assertTrue(prefs.getBoolean("hasOpened", false));
    }

    @Test
    public void secondLaunchGoesStraightToMainActivity() {
        // With hasOpened already true, launch alone must start MainActivity and finish, without a
        // tap.
        prefs.edit().putBoolean("hasOpened", true).apply();

        FirstTimeTutorial activity = launch();

        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Starts the activity the launcher intent names.
     */
    private FirstTimeTutorial launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This checks that the manifest's launcher entry is the tutorial rather than MainActivity.
        assertEquals(FirstTimeTutorial.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(FirstTimeTutorial.class, launcher).setup().get();
    }

    /**
     * Taps the tab container until the tutorial finishes, letting each fade run; returns the text
     * of every tab shown.
     */
    private List<String> tapThrough(FirstTimeTutorial activity) {
        FrameLayout tabContainer = (FrameLayout) activity.findViewById(R.id.tabContainer);
        List<String> tabs = new ArrayList<>();
        // A limit of ten taps ends the loop if the tutorial never finishes, and the size assertion
        // then fails instead of hanging the test.
        for (int i = 0; i < 10 && !activity.isFinishing(); i++) {
            // The current tab is the container's first child. Its text is read before the tap
            // replaces it.
            ViewGroup tab = (ViewGroup) tabContainer.getChildAt(0);
            tabs.add(((TextView) tab.findViewById(R.id.tabDescr)).getText().toString());
            tabContainer.performClick();
            // One second lets each fade run to its end, so the next tab is in place, or the
            // activity is finishing, before the loop checks again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return tabs;
    }
}
