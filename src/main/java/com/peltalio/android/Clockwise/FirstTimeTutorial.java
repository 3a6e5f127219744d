/*
 * Runs a first-launch tutorial: when the "hasOpened" preference is already true it starts
 * MainActivity and finishes, and otherwise it shows tab one inside a frame. Each tap on the frame
 * runs transition, which fades the current tab out, asks getNextTab for the next numbered tab, and
 * fades that tab in. The transitioning flag blocks taps until the fade-in ends, and tabCount
 * records which tab is showing. When getNextTab returns null, the tutorial stores hasOpened as
 * true and opens MainActivity. Text sizes are scaled from the screen width in pixels divided by
 * the display density.
 */
package com.peltalio.android.Clockwise;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.onesignal.OneSignal;

public class FirstTimeTutorial extends AppCompatActivity {

    /**
     * Number of the tab now shown; starts at 1 because onCreate adds tab one itself, and
     * transition pre-increments it before calling getNextTab, so the first tap requests tab 2.
     */
    private int tabCount = 1;
    /**
     * True from the start of a fade-out until its matching fade-in ends, so taps made during an
     * animation are ignored.
     */
    private boolean transitioning = false;

    private FrameLayout tabContainer;

    public static Intent main;
    /**
     * Default preferences, read for "hasOpened" and "PAID" and written with "hasOpened" when the
     * last tab is passed.
     */
    SharedPreferences sharedPreferences;

    public static DisplayMetrics dm;
    private RelativeLayout mainView;

    /**
     * Sets the tutorial layout, hooks the tap handler onto the tab frame and adds tab one with its
     * description text sized to the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the OneSignal push notification SDK for this app.
        OneSignal.startInit(this).init();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // After the tutorial has once been finished, later launches go straight to MainActivity.
        if(sharedPreferences.getBoolean("hasOpened", false)) {
            Intent intent = new Intent(FirstTimeTutorial.this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        //Initialize main intent to return to when tutorial is closed
        main = new Intent(FirstTimeTutorial.this, MainActivity.class);

        //Get tab container for tutorial tabs
        setContentView(R.layout.startup_guide);
        tabContainer = (FrameLayout)findViewById(R.id.tabContainer);
        // A tap anywhere on the frame advances the tutorial, unless a transition is already
        // running.
        tabContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!transitioning) {
                    transition();
                }
            }
        });

        // Fills the static metrics with the default display's size and density.
        dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

        mainView = (RelativeLayout) findViewById(R.id.mainTutView);

        //Add tab 1
        RelativeLayout tab = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.intro_tab_1, null);

        // The description view is looked up by id and sized only if this layout contains one.
        TextView tv = (TextView) tab.findViewById(R.id.tabDescr);

        if (tv != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            float logicalDensity = metrics.density;
            int width = metrics.widthPixels;

            // Integer division runs first, then division by density, for example 1080 px wide at
            // density 3.0 gives 1080 / 20 = 54, then 54 / 3.0 = 18 as the text size.
            tv.setTextSize(width / 20 / logicalDensity);
        }

        tabContainer.addView(tab);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_first_time_tutorial, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fades the current tab out over 250 ms; on the animation's last frame it removes that tab and
     * either fades in the next one over another 250 ms or, with no next tab, ends the tutorial.
     */
    private void transition() {
        //Set final reference to old tab
        final View oldTab = tabContainer.getChildAt(0);

        //Create animation to fade view out
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // interpolatedTime reaches 1.0 only on the final frame, so the tab swap happens
                // once the fade-out is complete.
                if(interpolatedTime < 1.0f) {
                    //Fade tab out
                    oldTab.setAlpha(1.0f - interpolatedTime);
                } else {
                    //Remove old view
                    tabContainer.removeView(oldTab);

                    //Fade in new view
                    final View nextTab = getNextTab(++tabCount);

                    // A null tab means the tutorial has run out of tabs.
                    if(nextTab != null) {
                        //Set new view as invisible and add to layout
                        nextTab.setAlpha(0.0f);
                        tabContainer.addView(nextTab);

                        Animation anim = new Animation() {
                          @Override
                          protected void applyTransformation(float interpolatedTime, Transformation t) {
                              if(interpolatedTime < 1.0f) {
                                  //Make view fade in
                                  nextTab.setAlpha(interpolatedTime);
                              } else {
                                  //Ensure alpha value is 1.0f (entirely visible)
                                  nextTab.setAlpha(1.0f);

                                  //Set transitioning to false to allow another transition
                                  transitioning = false;
                              }

                              //Invalidate tabContainer to ensure animation works
                              tabContainer.invalidate();
                          }
                        };

                        //Execute animation
                        anim.setDuration(250);
                        tabContainer.startAnimation(anim);
                    } else {

                        // Recording completion here lets onCreate skip the tutorial on every later
                        // launch.
                        sharedPreferences.edit().putBoolean("hasOpened", true).apply();

                        Intent intent = new Intent(FirstTimeTutorial.this, MainActivity.class);
                        startActivity(intent);
                        finish();

                    }
                }

                //Invalidate tabContainer to ensure animation works
                tabContainer.invalidate();
            }
        };

        //Set animation duration
        anim.setDuration(250);

        //Begin animation
        transitioning = true;
        // The flag is set before the animation starts, so a second tap arriving mid-fade cannot
        // start another transition.
        tabContainer.startAnimation(anim);
    }

    /**
     * Builds tab i: tabs 2 to 4 are always built, tab 5 only when the "PAID" preference is false,
     * and any other number gives null. So paid users finish after tab 4 and others after tab 5.
     */
    private View getNextTab(int i) {
        RelativeLayout tab = null;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float logicalDensity = metrics.density;
        int width = metrics.widthPixels;

        switch(i) {
            case 2:
                tab = (RelativeLayout) getLayoutInflater().inflate(
                        R.layout.intro_tab_2, null);

                TextView notification_icon = (TextView) tab.findViewById(R.id.notification_icon);
                TextView weather_icon = (TextView) tab.findViewById(R.id.weather_icon);
                TextView reddit_icon = (TextView) tab.findViewById(R.id.reddit_icon);
                TextView twitter_icon = (TextView) tab.findViewById(R.id.twitter_icon);
                TextView news_icon = (TextView) tab.findViewById(R.id.news_icon);
                TextView reminders_icon = (TextView) tab.findViewById(R.id.reminders_icon);
                TextView countdown_icon = (TextView) tab.findViewById(R.id.countdown_icon);
                TextView traffic_icon = (TextView) tab.findViewById(R.id.traffic_icon);
                TextView quote_icon = (TextView) tab.findViewById(R.id.quote_icon);
                TextView history_icon = (TextView) tab.findViewById(R.id.history_icon);
                TextView fact_icon = (TextView) tab.findViewById(R.id.fact_icon);

                // The icons on this tab are glyphs drawn with the icon font loaded from the app's
                // assets.
                Typeface font = Typeface.createFromAsset(getResources().getAssets(), "fontawesome-webfont.ttf");

                notification_icon.setTypeface(font);
                weather_icon.setTypeface(font);
                reddit_icon.setTypeface(font);
                twitter_icon.setTypeface(font);
                news_icon.setTypeface(font);
                reminders_icon.setTypeface(font);
                countdown_icon.setTypeface(font);
                traffic_icon.setTypeface(font);
                quote_icon.setTypeface(font);
                history_icon.setTypeface(font);
                fact_icon.setTypeface(font);

                // Icons get a tenth of the width, for example 1080 px at density 3.0 gives 108 /
                // 3.0 = 36.
                notification_icon.setTextSize(width / 10 / logicalDensity);
                weather_icon.setTextSize(width / 10 / logicalDensity);
                reddit_icon.setTextSize(width / 10 / logicalDensity);
                twitter_icon.setTextSize(width / 10 / logicalDensity);
                news_icon.setTextSize(width / 10 / logicalDensity);
                reminders_icon.setTextSize(width / 10 / logicalDensity);
                countdown_icon.setTextSize(width / 10 / logicalDensity);
                traffic_icon.setTextSize(width / 10 / logicalDensity);
                quote_icon.setTextSize(width / 10 / logicalDensity);
                history_icon.setTextSize(width / 10 / logicalDensity);
                fact_icon.setTextSize(width / 10 / logicalDensity);

                break;
            case 3:
                tab = (RelativeLayout) getLayoutInflater().inflate(
                        R.layout.intro_tab_3, null);

                TextView warningIcon = (TextView) tab.findViewById(R.id.warningIcon);
                Typeface warningFont = Typeface.createFromAsset(getResources().getAssets(),
                        "fontawesome-webfont.ttf");

                warningIcon.setTypeface(warningFont);
                // A single large icon gets a third of the width, for example 1080 px at density
                // 3.0 gives 360 / 3.0 = 120.
                warningIcon.setTextSize(width / 3 / logicalDensity);
                break;
            case 4:
                tab = (RelativeLayout) getLayoutInflater().inflate(
                        R.layout.intro_tab_4, null);

                TextView speechIcon = (TextView) tab.findViewById(R.id.speechIcon);
                Typeface speechFont = Typeface.createFromAsset(getResources().getAssets(),
                        "fontawesome-webfont.ttf");

                speechIcon.setTypeface(speechFont);
                speechIcon.setTextSize(width / 3 / logicalDensity);
                break;
            case 5:
                // When "PAID" is true, tab stays null here, so the tutorial ends at this step.
                if (!sharedPreferences.getBoolean("PAID", false)) {
                    tab = (RelativeLayout) getLayoutInflater().inflate(
                            R.layout.intro_tab_5, null);

                    TextView dollarIcon = (TextView) tab.findViewById(R.id.dollarSign);

                    Typeface dollarFont = Typeface.createFromAsset(getResources().getAssets(), "fontawesome-webfont.ttf");

                    dollarIcon.setTypeface(dollarFont);
                    dollarIcon.setTextSize(width / 3 / logicalDensity);
                }
                break;
        }

        //If tab not null
        if(tab != null) {

            // Every built tab gets its description text sized the same way as tab one, if it has
            // one.
            TextView tv = (TextView) tab.findViewById(R.id.tabDescr);

            if (tv != null) {
                tv.setTextSize(width / 20 / logicalDensity);
            }
        }

        // Null when i has no tab, which transition reads as the end of the tutorial.
        return tab;
    }
}
