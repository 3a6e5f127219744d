package com.peltalio.android.Clockwise;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;
import java.util.Locale;

/**
 * The main screen: the alarm clock frame, the list of saved modules and the buttons that open the
 * create-module screen and the settings.
 */
public class NewMainScreen extends Fragment {
    public static AlarmManager manager;
    /**
     * The broadcast to AlarmReceiver that rings the alarm.
     */
    public static PendingIntent pendingIntent;
    /**
     * Opens MainActivity; the show intent of the alarm clock.
     */
    public static PendingIntent emptyIntent;
    /**
     * True while the settings are open. MyAdapter ignores card taps then.
     */
    public static boolean settingsOpen = false;

    View view;
    FrameLayout clockFrame;
    LinearLayout mainButtons;
    RelativeLayout moduleSelectionLayout;
    RecyclerView moduleList;
    TextView sadFace;
    TextView emptyListAlert;
    AdView adView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.new_main_screen, container, false);
        final Context context = getActivity().getApplicationContext();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Clock frame
        clockFrame = (FrameLayout) view.findViewById(R.id.clockFrame);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        final TextView alarmTime = (TextView) view.findViewById(R.id.alarmTime);
        Switch alarmSwitch = (Switch) view.findViewById(R.id.alarmSwitch);

        // The saved alarm is shown before the listener is set, so showing it does not set it again.
        String savedAlarm = sharedPreferences.getString("ALARM_PREFS", "");
        if (!savedAlarm.isEmpty()) {
            timePicker.setCurrentHour(Integer.parseInt(savedAlarm.substring(0, savedAlarm.indexOf(':'))));
            timePicker.setCurrentMinute(Integer.parseInt(savedAlarm.substring(savedAlarm.indexOf(':') + 1)));
            alarmTime.setText(savedAlarm);
            alarmSwitch.setChecked(true);
        } else {
            alarmTime.setText("Alarm off");
        }

        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    int hour = timePicker.getCurrentHour();
                    int minute = timePicker.getCurrentMinute();
                    // Stored as "hour:minute", e.g. "7:05", the form the services parse.
                    String time = String.format(Locale.US, "%d:%02d", hour, minute);
                    sharedPreferences.edit().putString("ALARM_PREFS", time).apply();
                    setAlarm(Calendar.getInstance().get(Calendar.DAY_OF_WEEK), hour, minute, context);
                    alarmTime.setText(time);
                } else {
                    sharedPreferences.edit().remove("ALARM_PREFS").apply();
                    if (manager == null)
                        initAlarmService(context);
                    manager.cancel(pendingIntent);
                    alarmTime.setText("Alarm off");
                }
            }
        });

        // Module list
        mainButtons = (LinearLayout) view.findViewById(R.id.mainButtons);
        moduleSelectionLayout = (RelativeLayout) view.findViewById(R.id.moduleSelectionLayout);
        sadFace = (TextView) view.findViewById(R.id.sadFace);
        emptyListAlert = (TextView) view.findViewById(R.id.emptyListAlert);
        moduleList = (RecyclerView) view.findViewById(R.id.moduleList);
        moduleList.setLayoutManager(new LinearLayoutManager(getActivity()));

        TextView addModuleButton = (TextView) view.findViewById(R.id.addModuleButton);
        addModuleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.frag, new NewCreateModule());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        TextView settingsButton = (TextView) view.findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsOpen = true;
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.frag, new SettingsFragment());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // Remove the banner ad for paid users, load it for free users
        adView = (AdView) view.findViewById(R.id.adView);
        if (sharedPreferences.getBoolean("PAID", false)) {
            ((RelativeLayout) view).removeView(adView);
            adView = null;
        } else {
            MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the settings, which may close without SongFragment clearing this.
        settingsOpen = false;

        // The list is built each time the screen is shown, so modules saved on other screens
        // appear. MyAdapter removes the empty-list views once a card is bound, so an earlier list
        // may have taken them out.
        if (sadFace.getParent() == null) {
            moduleSelectionLayout.addView(sadFace);
            moduleSelectionLayout.addView(emptyListAlert);
        }
        moduleList.setAdapter(new MyAdapter(getActivity(), getFragmentManager(), adView, clockFrame,
                mainButtons, moduleSelectionLayout));
    }

    /**
     * Creates the AlarmManager and the two PendingIntents the alarm uses.
     */
    public static void initAlarmService(Context context) {
        manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        Intent mainIntent = new Intent(context, MainActivity.class);
        emptyIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);
    }

    /**
     * Sets the alarm clock at the next hour:minute: later today, or tomorrow when that time has
     * passed. The callers pass today's day of the week.
     */
    public static void setAlarm(int day, int hour, int minute, Context context) {
        if (manager == null)
            initAlarmService(context);

        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= now)
            calendar.add(Calendar.DAY_OF_MONTH, 1);

        // AlarmClockInfo and setAlarmClock need API 21 (Lollipop); older versions fall back to
        // setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(
                    calendar.getTimeInMillis(), emptyIntent);
            manager.setAlarmClock(alarmClockInfo, pendingIntent);
        } else {
            manager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }
}
