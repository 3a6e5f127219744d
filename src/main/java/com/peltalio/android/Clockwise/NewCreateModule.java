/*
 * Builds the module-creation screen: it inflates the layout, styles the icon cards, and wires a
 * handler to each card. Three simple modules are plain checkboxes that write a boolean preference.
 * The other modules are dropdown settings panels that expand and collapse with a height animation,
 * and only one panel is open at a time. The static moduleCount holds the number of enabled modules
 * read from SharedPreferences, and free users are capped at four. The banner ad is loaded for free
 * users and removed for paid ones, and the dropdowns are built only after that so they receive the
 * final adView.
 */
package com.peltalio.android.Clockwise;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The main module creation screen
 */

public class NewCreateModule extends Fragment {
    public static final String TAG = "NewCreateModule";

    /**
     * Holds every card's dropdown in the order it is added. fadeList and the "collapse the open
     * one" loops walk this list, so a card not added here is never dimmed and never
     * auto-collapsed.
     */
    public ArrayList<SettingsDropdown> settings = new ArrayList<SettingsDropdown>();
    /**
     * Static, so it is shared by every instance of this fragment. onCreateView recomputes it from
     * preferences, and the three checkbox listeners then adjust it by one per toggle without
     * reading preferences again.
     */
    public static int moduleCount = 0;

    private Context context;
    /**
     * These three checkboxes are fields because SettingsDropdown disables them while a panel is
     * open and enables them again when it closes.
     */
    CheckBox quoteAction;
    CheckBox thisDayInHistoryAction;
    CheckBox factAction;
    View view;
    SharedPreferences sharedPreferences;
    /**
     * Set to null for paid users after the banner is removed. The dropdown subclasses receive this
     * field's value when they are constructed, so paid users' dropdowns get null.
     */
    AdView adView;


    /**
     * Order matters here: views are looked up first, then preferences and the count are loaded
     * before listeners can fire, and the ad is set up before the dropdowns that capture adView.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.new_create_module, container, false);
        // The application context outlives the activity and is used for toasts, preferences and
        // resources in every listener below.
        context = getActivity().getApplicationContext();

        // Find all views
        TextView notificationIcon = (TextView) view.findViewById(R.id.notificationIcon);
        TextView notificationAction = (TextView) view.findViewById(R.id.notificationAction);
        final View notificationsCard = view.findViewById(R.id.notificationCard);

        TextView weatherIcon = (TextView) view.findViewById(R.id.weatherIcon);
        TextView weatherAction = (TextView) view.findViewById(R.id.weatherAction);
        View weatherCard = view.findViewById(R.id.weatherCard);

        TextView redditAction = (TextView) view.findViewById(R.id.redditAction);
        TextView redditIcon = (TextView) view.findViewById(R.id.redditIcon);
        View redditCard = view.findViewById(R.id.redditCard);

        TextView twitterAction = (TextView) view.findViewById(R.id.twitterAction);
        TextView twitterIcon = (TextView) view.findViewById(R.id.twitterModuleIcon);
        View twitterCard = view.findViewById(R.id.twitterCard);

        TextView trafficAction = (TextView) view.findViewById(R.id.trafficAction);
        TextView trafficIcon = (TextView) view.findViewById(R.id.trafficIcon);

        TextView remindersAction = (TextView) view.findViewById(R.id.remindersAction);
        TextView remindersIcon = (TextView) view.findViewById(R.id.remindersIcon);
        View remindersCard = view.findViewById(R.id.remindersCard);

        TextView newsAction = (TextView) view.findViewById(R.id.newsAction);
        TextView newsIcon = (TextView) view.findViewById(R.id.newsIcon);
        View newsCard = view.findViewById(R.id.newsCard);

        TextView quoteIcon = (TextView) view.findViewById(R.id.quoteOfTheDayIcon);
        quoteAction = (CheckBox) view.findViewById(R.id.quoteOfTheDayAction);
        View quoteCard = view.findViewById(R.id.quoteOfTheDayCard);

        TextView countdownAction = (TextView) view.findViewById(R.id.countdownAction);
        TextView countdownIcon = (TextView) view.findViewById(R.id.countdownIcon);
        View countdownCard = view.findViewById(R.id.countdownCard);

        View trafficCard = view.findViewById(R.id.trafficCard);

        TextView thisDayInHistoryIcon = (TextView) view.findViewById(R.id.thisDayInHistoryIcon);
        thisDayInHistoryAction = (CheckBox) view.findViewById(R.id.thisDayInHistoryAction);
        View historyCard = view.findViewById(R.id.thisDayInHistoryCard);

        TextView factIcon = (TextView) view.findViewById(R.id.factIcon);
        factAction = (CheckBox) view.findViewById(R.id.factAction);
        View factCard = view.findViewById(R.id.factCard);

        TextView backArrow = (TextView) view.findViewById(R.id.arrowBack);

        // Set icon font
        backArrow.setTypeface(MainActivity.font);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back by popping the activity's fragment back stack rather than finishing
                // the activity.
                getActivity().getFragmentManager().popBackStack();
            }
        });
        notificationIcon.setTypeface(MainActivity.font);
        notificationAction.setTypeface(MainActivity.font);
        weatherIcon.setTypeface(MainActivity.font);
        weatherAction.setTypeface(MainActivity.font);
        redditAction.setTypeface(MainActivity.font);
        redditIcon.setTypeface(MainActivity.font);
        twitterAction.setTypeface(MainActivity.font);
        twitterIcon.setTypeface(MainActivity.font);
        newsAction.setTypeface(MainActivity.font);
        newsIcon.setTypeface(MainActivity.font);
        quoteIcon.setTypeface(MainActivity.font);
        countdownAction.setTypeface(MainActivity.font);
        countdownIcon.setTypeface(MainActivity.font);
        thisDayInHistoryIcon.setTypeface(MainActivity.font);
        trafficIcon.setTypeface(MainActivity.font);
        trafficAction.setTypeface(MainActivity.font);
        remindersIcon.setTypeface(MainActivity.font);
        remindersAction.setTypeface(MainActivity.font);
        factIcon.setTypeface(MainActivity.font);

        trafficCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is the value handled as the location case in
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // requestPermissions returns at once while the prompt shows, so the check
                    // below sees the same result as before the prompt. On first use the click
                    // therefore returns, and the Traffic screen opens on a later click once
                    // permission is granted.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            0);
                    if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                startActivity(new Intent(context, Traffic.class));
            }
        });

        // SharedPreferences
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Recounted on every view creation so that modules added or removed elsewhere since the
        // last visit are reflected before any checkbox toggles it.
        moduleCount = countModules(sharedPreferences);
        // setChecked runs before the listeners are attached, so restoring the saved state neither
        // changes the count nor shows a toast.
        thisDayInHistoryAction.setChecked(sharedPreferences.getBoolean("TDIH_PREFS", false));
        quoteAction.setChecked(sharedPreferences.getBoolean("QUOTE_PREFS", false));
        factAction.setChecked(sharedPreferences.getBoolean("FACT_PREFS", false));

        // Toggle the simple modules, enforcing the module limit for free users
        thisDayInHistoryAction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The limit applies to free users only. Example: with moduleCount 3, checking
                    // is allowed and moduleCount becomes 4; with 4, the next check is refused and
                    // the box is unticked.
                    if (moduleCount >= 4 && !sharedPreferences.getBoolean("PAID", false)) {
                        // Refusing a check calls setChecked(false). CompoundButton does not run
                        // this listener again from inside it, so nothing is stored or counted.
                        thisDayInHistoryAction.setChecked(false);
                        Toast.makeText(context,
                                "Upgrade to Clock Wise Pro to create more modules",
                                Toast.LENGTH_LONG).show();
                    } else {
                        sharedPreferences.edit().putBoolean("TDIH_PREFS", true).apply();
                        // The count is changed locally instead of recounted, so it stays right
                        // only while every change goes through these listeners.
                        moduleCount++;
                        Toast.makeText(context, "T.D.I.H. module enabled",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    sharedPreferences.edit().putBoolean("TDIH_PREFS", false).apply();
                    // Unticking always decrements, because reaching here means the box was ticked
                    // before and had been counted.
                    moduleCount--;
                    Toast.makeText(context, "T.D.I.H. module disabled",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        quoteAction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Same free-user limit and refusal path as the history checkbox above.
                    if (moduleCount >= 4 && !sharedPreferences.getBoolean("PAID", false)) {
                        quoteAction.setChecked(false);
                        Toast.makeText(context,
                                "Upgrade to Clock Wise Pro to create more modules",
                                Toast.LENGTH_LONG).show();
                    } else {
                        sharedPreferences.edit().putBoolean("QUOTE_PREFS", true).apply();
                        moduleCount++;
                        Toast.makeText(context, "Quote module enabled",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    sharedPreferences.edit().putBoolean("QUOTE_PREFS", false).apply();
                    moduleCount--;
                    Toast.makeText(context, "Quote module disabled",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        factAction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Same free-user limit and refusal path as the history checkbox above.
                    if (moduleCount >= 4 && !sharedPreferences.getBoolean("PAID", false)) {
                        factAction.setChecked(false);
                        Toast.makeText(context,
                                "Upgrade to Clock Wise Pro to create more modules",
                                Toast.LENGTH_LONG).show();
                    } else {
                        sharedPreferences.edit().putBoolean("FACT_PREFS", true).apply();
                        moduleCount++;
                        Toast.makeText(context, "Fact module enabled",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    sharedPreferences.edit().putBoolean("FACT_PREFS", false).apply();
                    moduleCount--;
                    Toast.makeText(context, "Fact module disabled",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Remove the banner ad for paid users, load it for free users
        adView = (AdView) view.findViewById(R.id.adView);
        // The PAID flag decides both whether the banner exists at all and whether the module limit
        // is enforced everywhere in this file.
        if (sharedPreferences.getBoolean("PAID", false)) {
            RelativeLayout createModuleLayout = (RelativeLayout) view.findViewById(R.id.createModuleLayout);
            if (createModuleLayout != null) {
                // The null check lets this run on a layout that lacks the wrapping RelativeLayout.
                createModuleLayout.removeView(createModuleLayout.findViewById(R.id.adView));
            }
            adView = null;
        } else {
            // The Mobile Ads SDK is initialized here, and only on the free path, before the first
            // ad request is built and loaded into the banner.
            MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }


        ScrollView scrollView = (ScrollView) view.findViewById(R.id.createScrollView);

        // Dropdown setup
        settings.add(new NotificationsDropdown(notificationsCard,
                (LinearLayout) view.findViewById(R.id.NotificationSettings), scrollView));
        // Each subclass constructor measures its panel and hands it to that module's loadLogic,
        // together with a callback that collapses the panel after the module finishes its work.
        settings.add(new WeatherDropdown(weatherCard,
                (LinearLayout) view.findViewById(R.id.WeatherSettings), scrollView));
        settings.add(new RedditDropdown(redditCard,
                (LinearLayout) view.findViewById(R.id.RedditSettings), scrollView));
        settings.add(new TwitterDropdown(twitterCard,
                (LinearLayout) view.findViewById(R.id.TwitterSettings), scrollView));
        settings.add(new NewsDropdown(newsCard,
                (LinearLayout) view.findViewById(R.id.NewsSettings), scrollView));
        settings.add(new RemindersDropdown(remindersCard,
                (LinearLayout) view.findViewById(R.id.RemindersSetings), scrollView));
        settings.add(new CountdownDropdown(countdownCard,
                (LinearLayout) view.findViewById(R.id.CountdownSettings), scrollView));
        // These four cards have no settings panel. Passing null skips measuring and click wiring,
        // so they never open, but they stay in the list so fadeList dims them too.
        settings.add(new SettingsDropdown(trafficCard, null, scrollView));
        settings.add(new SettingsDropdown(quoteCard, null, scrollView));
        settings.add(new SettingsDropdown(historyCard, null, scrollView));
        settings.add(new SettingsDropdown(factCard, null, scrollView));

        return view;
    }

    /**
     * Handles the result of a permission prompt
     * @param requestCode custom code for identifying which permission is trying to be requested
     * @param permissions the requested permissions
     * @param grantResults the results of the permission prompt
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only request code 0, the location request, is handled. Other codes fall through and do
        // nothing.
        switch (requestCode) {
            case 0: // location permission
                // grantResults can be empty when the prompt is cancelled, so the length is checked
                // before index 0 is read.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    // Once location is granted, a single location update is requested through the
                    // app context.
                    SingleShotLocationProvider.
                            requestSingleUpdate(context,
                                    new SingleShotLocationProvider.LocationCallback() {
                                        @Override
                                        public void onNewLocationAvailable(
                                                SingleShotLocationProvider.GPSCoordinates location) {
                                        }
                                    });
                }
                break;
        }
    }

    /**
     * Counts modules created
     */
    public static int countModules(SharedPreferences sp) {
        // Builds the total by walking every Modules enum value. Flag-style modules add at most
        // one, and set-style modules add one per stored entry. Example: REDDIT_PREFS holding two
        // entries, QUOTE_PREFS true and WEATHER_PREFS empty give 3. Enum values without a case add
        // nothing.
        int count = 0;
        for (AggregatorSingleton.Modules m: AggregatorSingleton.Modules.values()) {
            switch(m) {
                case NOTIFICATIONS:
                    // Notifications count as one module whenever their stored int is non-zero,
                    // whatever that value is.
                    if (sp.getInt("NOTIFICATIONS_PREFS", 0) != 0) {
                        count++;
                    }
                    break;
                case WEATHER:
                    // Weather counts as one module when a non-empty string is stored. The default
                    // "" means absent.
                    if (!sp.getString("WEATHER_PREFS", "").isEmpty()) {
                        count++;
                    }
                    break;
                case REDDIT:
                    // The fallback is a new empty set, so a missing key adds zero instead of
                    // failing on size().
                    Set<String> redditModules = sp.getStringSet("REDDIT_PREFS", new HashSet<String>());
                    count += redditModules.size();
                    break;
                case COUNTDOWN:
                    Set<String> countdownModules = sp.getStringSet("COUNTDOWN_PREFS",
                            new HashSet<String>());
                    count += countdownModules.size();
                    break;
                case NEWS:
                    Set<String> newsModules = sp.getStringSet("NEWS_PREFS",
                            new HashSet<String>());
                    count += newsModules.size();
                    break;
                case TRAFFIC:
                    Set<String> trafficModules = sp.getStringSet("TRAFFIC_PREFS", new HashSet<String>());
                    count += trafficModules.size();
                    break;
                case REMINDERS:
                    Set<String> reminderLists = sp.getStringSet("REMINDERS_PREFS",
                            new HashSet<String>());
                    count += reminderLists.size();
                    break;
                case TWITTER:
                    Set<String> twitterModules = sp.getStringSet("TWITTER_PREFS",
                            new HashSet<String>());
                    count += twitterModules.size();
                    break;
                case QUOTE:
                    // The three checkbox modules read the same keys their listeners write in
                    // onCreateView.
                    if (sp.getBoolean("QUOTE_PREFS", false)) {
                        count++;
                    }
                    break;
                case HISTORY:
                    if (sp.getBoolean("TDIH_PREFS", false)) {
                        count++;
                    }
                    break;
                case FACT:
                    if (sp.getBoolean("FACT_PREFS", false)) {
                        count++;
                    }
                    break;
            }
        }
        // The result is used against the free-user limit of four, both here in moduleCount and in
        // each card click.
        return count;
    }

    /**
     * Weather replaces the click listener that the base constructor installed. Its click skips the
     * module-limit check and the checkbox disabling, but it still keeps only one panel open.
     */
    private class WeatherDropdown extends SettingsDropdown {
        public WeatherDropdown(View card, LinearLayout settingsLayout, View parent) {
            super(card, settingsLayout, parent);

            settingsCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The location permission is requested with code 0 on every click, before the
                    // panel toggles.
                    Weather.loadWeatherPermissions(Manifest.permission.ACCESS_FINE_LOCATION, 0,
                            getActivity(), context);

                    // Breaking after the first open panel is enough because expanding always
                    // collapses the previous panel, so at most one is open at any time.
                    if (!isOpen) {
                        // Collapse any open set of settings
                        for (SettingsDropdown sd : settings) {
                            if (sd.isOpen) {
                                sd.collapse();
                                break;
                            }
                        }
                        expand();
                    } else collapse();
                }
            });

            // Weather receives its collapse callback in a different argument position from the
            // other modules and no activity or adView.
            Weather.loadLogic(settingsLayout, context, new SettingsAnimation() {
                @Override
                public void collapse() {
                    WeatherDropdown.this.collapse();
                }
            } , null, null);
        }
    }



    private class RedditDropdown extends SettingsDropdown {
        public RedditDropdown(View card, LinearLayout settingsLayout, View parent) {
            super(card, settingsLayout, parent);
            // Each module's loadLogic is given a callback that closes this same dropdown, so the
            // module can close its panel when it is done.
            Reddit.loadLogic(settingsLayout, context, null, new SettingsAnimation() {
                @Override
                public void collapse() {
                    RedditDropdown.this.collapse();
                }
            }, getActivity(), adView, null, null);
        }
    }

    /**
     * Same wiring as Reddit: base click handling plus module logic bound to this panel.
     */
    private class TwitterDropdown extends SettingsDropdown {
        public TwitterDropdown(View card, LinearLayout settingsLayout, View parent) {
            super(card, settingsLayout, parent);
            Twitter.loadLogic(settingsLayout, context, null, new SettingsAnimation() {
                @Override
                public void collapse() {
                    TwitterDropdown.this.collapse();
                }
            }, getActivity(), adView, null, null);
        }
    }

    private class NotificationsDropdown extends SettingsDropdown {
        public NotificationsDropdown(View card, LinearLayout settingsLayout, View parent) {
            super(card, settingsLayout, parent);

            // Notifications loadLogic takes the activity instead of the application context and no
            // adView.
            Notifications.loadLogic(settingsLayout, getActivity(), new SettingsAnimation() {
                @Override
                public void collapse() {
                    NotificationsDropdown.this.collapse();
                }
            });
        }
    }

    /**
     * Same wiring as Reddit: base click handling plus module logic bound to this panel.
     */
    private class NewsDropdown extends SettingsDropdown {
        public NewsDropdown(View card, LinearLayout settingsLayout, View parent) {
            super(card, settingsLayout, parent);
            News.loadLogic(settingsLayout, context, null, new SettingsAnimation() {
                @Override
                public void collapse() {
                    NewsDropdown.this.collapse();
                }
            }, getActivity(), adView, null, null);
        }
    }

    /**
     * Same wiring as Reddit: base click handling plus module logic bound to this panel.
     */
    private class RemindersDropdown extends SettingsDropdown {
        public RemindersDropdown(View card, LinearLayout settingsLayout, View parent) {
            super(card, settingsLayout, parent);
            Reminders.loadLogic(settingsLayout, context, null, new SettingsAnimation() {
                @Override
                public void collapse() {
                    RemindersDropdown.this.collapse();
                }
            }, getActivity(), adView, null, null);
        }
    }

    private class CountdownDropdown extends SettingsDropdown {
        public CountdownDropdown(View card, LinearLayout settingsLayout, View parent) {
            super(card, settingsLayout, parent);
            // Countdown passes the activity in both the context slot and the activity slot.
            Countdown.loadLogic(settingsLayout, getActivity(), null, new SettingsAnimation() {
                @Override
                public void collapse() {
                    CountdownDropdown.this.collapse();
                }
            }, getActivity(), adView, null, null);
        }
    }

    /**
     * Expands and collapses settings for a module
     */
    public class SettingsDropdown{
        /**
         * The scroll view that is invalidated after each animation starts so that it redraws.
         */
        public View parent;
        public View settingsCard;
        /**
         * Screen density, used to scale animation duration so panels of equal dp height animate
         * for the same time on any screen.
         */
        public float density;
        /**
         * The panel's natural height in pixels, measured once at construction. Later content
         * changes do not update it.
         */
        public int fullHeight;
        public LinearLayout settingsLayout;
        /**
         * Set by expand and cleared by collapse. The click handlers and the one-open-panel loops
         * depend on it.
         */
        public boolean isOpen = false;

        /**
         * Initializes a new set of settings
         * @param card the card view that toggles the settings when clicked
         * @param settingsLayout the view containing the set of settings
         * @param parent the view that will invalidate on expand/collapse
         */
        public SettingsDropdown(View card, LinearLayout settingsLayout, View parent) {
            this.parent = parent;
            settingsCard = card;

            // A null settingsLayout leaves the dropdown inert: no measurement, no click listener,
            // and density and fullHeight stay 0.
            if (settingsLayout != null) {
                this.settingsLayout = settingsLayout;
                // Width is capped at the screen width and height is unbounded, so the measured
                // height is the panel's full content height even while it is hidden.
                settingsLayout.measure(View.MeasureSpec.makeMeasureSpec(context.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                fullHeight = settingsLayout.getMeasuredHeight();
                density = context.getResources().getDisplayMetrics().density;

                settingsCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The count is reread from preferences here instead of using moduleCount.
                        // The check runs before the open or closed test, so at the limit a click
                        // on an open card also only shows the message.
                        if (countModules(sharedPreferences) >= 4 &&
                                !sharedPreferences.getBoolean("PAID", false)) {
                            Toast.makeText(context, "Upgrade to Clock Wise Pro to create more modules", Toast.LENGTH_LONG).show();
                        } else {
                            // Opening disables the three checkboxes so that none can be toggled
                            // while a panel is open. The collapse below enables them again.
                            if (!isOpen) {
                                quoteAction.setEnabled(false);
                                thisDayInHistoryAction.setEnabled(false);
                                factAction.setEnabled(false);

                                // Collapse any open set of settings
                                for (SettingsDropdown sd : settings) {
                                    if (sd.isOpen) {
                                        sd.collapse();
                                        break;
                                    }
                                }
                                expand();
                            } else {
                                quoteAction.setEnabled(true);
                                thisDayInHistoryAction.setEnabled(true);
                                factAction.setEnabled(true);

                                // Closing makes the banner visible again for free users. The PAID
                                // check also keeps this from touching adView, which is null for
                                // paid users.
                                if (!sharedPreferences.getBoolean("PAID", false)) {
                                    adView.setVisibility(View.VISIBLE);
                                }

                                // Any focused text field inside the panel would keep the soft
                                // keyboard up after the panel hides, so the keyboard is dismissed
                                // first.
                                View view = getActivity().getCurrentFocus();
                                if (view != null) {
                                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                                collapse();
                            }
                        }
                    }
                });
            }
        }

        /**
         * Expand settings
         */
        public void expand() {
            // Dims every other card before the panel is shown.
            fadeList(true);
            settingsLayout.setVisibility(View.VISIBLE);
            Animation expand = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // The height grows linearly from 0 to fullHeight. On the last frame it
                    // switches to WRAP_CONTENT so the panel can follow content that changed after
                    // it was measured.
                    settingsLayout.getLayoutParams().height =
                            (interpolatedTime == 1) ? ViewGroup.LayoutParams.WRAP_CONTENT :
                                    (int)(fullHeight * interpolatedTime);
                    settingsLayout.requestLayout();
                }
            };
            // The duration equals the height in dp, as milliseconds. Example: 600 px at density 3
            // gives 200 ms.
            expand.setDuration((int)(fullHeight / density));
            settingsLayout.startAnimation(expand);
            parent.invalidate();
            isOpen = true;
        }

        /**
         * Collapse settings
         */
        public void collapse() {
            // The checkboxes are enabled here as well as in the click handler, because other
            // panels and module callbacks close through this method directly.
            fadeList(false);
            quoteAction.setEnabled(true);
            thisDayInHistoryAction.setEnabled(true);
            factAction.setEnabled(true);
            Animation collapse = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // The height shrinks linearly from fullHeight toward 0. The final frame
                    // instead clears the module's inputs and hides the panel.
                    if (interpolatedTime != 1) {
                        settingsLayout.getLayoutParams().height = fullHeight -
                                (int)(fullHeight * interpolatedTime);
                    } else {
                        // The subclass decides which module's clearSettings resets the panel's
                        // fields. Weather and notifications also receive the context.
                        if (SettingsDropdown.this instanceof  NotificationsDropdown) {
                            Notifications.clearSettings(settingsLayout, context);
                        } else if (SettingsDropdown.this instanceof WeatherDropdown) {
                            Weather.clearSettings(settingsLayout, context);
                        } else if (SettingsDropdown.this instanceof  RedditDropdown) {
                            Reddit.clearSettings(settingsLayout);
                        } else if (SettingsDropdown.this instanceof TwitterDropdown) {
                            Twitter.clearSettings(settingsLayout);
                        } else if (SettingsDropdown.this instanceof NewsDropdown) {
                            News.clearSettings(settingsLayout);
                        } else if (SettingsDropdown.this instanceof RemindersDropdown) {
                            Reminders.clearSettings(settingsLayout);
                        } else if (SettingsDropdown.this instanceof CountdownDropdown) {
                            Countdown.clearSettings(settingsLayout);
                        }
                        // Setting GONE after the animation keeps the panel from taking layout
                        // space once it is fully closed.
                        settingsLayout.setVisibility(View.GONE);
                    }
                    settingsLayout.requestLayout();
                }
            };
            // Collapsing takes twice as long as expanding. Example: 600 px at density 3 gives 400
            // ms.
            collapse.setDuration((int)(fullHeight / density) * 2);
            settingsLayout.startAnimation(collapse);
            parent.invalidate();
            // isOpen is cleared when the animation starts, not when it ends, so a click during the
            // animation treats the panel as closed.
            isOpen = false;
        }

        /**
         * Fades the other module cards while one is open
         * @param fading whether to fade the other cards or restore them
         */
        public void fadeList(boolean fading) {
            // Fading sets half opacity on every card except this one. Restoring resets all cards,
            // this one included, to full opacity.
            if (fading) {
                for (SettingsDropdown sd : settings) {
                    if (sd == this) {
                        continue;
                    } else {
                        sd.settingsCard.setAlpha(.5f);
                    }
                }
            } else {
                for (SettingsDropdown sd : settings) {
                    sd.settingsCard.setAlpha(1);
                }
            }
        }
    }
}
