/*
 * Builds the settings screen. It has buttons that open the system text-to-speech settings and a
 * privacy policy page, a label showing the saved start song with a button that swaps in
 * SongFragment, and a spinner of snooze lengths. The spinner writes its selected text to the
 * "settings" preference, which SnoozeService parses as a number of minutes. When the screen opens,
 * the spinner is positioned from that saved value, or at index 2 when nothing is saved.
 */
package com.peltalio.android.Clockwise;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

public class SettingsFragment extends android.app.Fragment {
    TextView currentStartSongLabel;
    Spinner snoozeSpinner;
    TextView startSongBtn;
    Button privacyPolicyBtn;
    Button speechSettingsBtn;

    String snooze = "5";
    private final String TAG = "Settings";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        speechSettingsBtn = (Button) view.findViewById(R.id.speechSettingsBtn);
        speechSettingsBtn.setOnClickListener(new View.OnClickListener() {
            //opens the system text-to-speech settings
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.android.settings.TTS_SETTINGS");
                // NEW_TASK lets the system settings screen start in a task of its own.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        privacyPolicyBtn = (Button) view.findViewById(R.id.viewPrivacyPolicyBtn);
        privacyPolicyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent privacyPolicyView = new Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy-policy.example/privacy"));
                startActivity(privacyPolicyView);
            }
        });
        currentStartSongLabel = (TextView) view.findViewById(R.id.currentStartSongLabel);
        // Without a saved start song, the label keeps the text from its layout.
        if (sharedPreferences.contains("startSong")) {
            currentStartSongLabel.setText(sharedPreferences.getString("startSong", ""));
        }
        startSongBtn = (TextView) view.findViewById(R.id.startSongButton);
        startSongBtn.setTypeface(MainActivity.font); //icon font for the bell glyph
        startSongBtn.setText(R.string.bell);

        startSongBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SongFragment songFragment = new SongFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Swaps SongFragment into the frag container and adds the change to the back
                // stack, so Back returns to this screen.
                transaction.replace(R.id.frag, songFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        snoozeSpinner = (Spinner) view.findViewById(R.id.snoozeSpinner);
        String[] snoozeTimes = getResources().getStringArray(R.array.snooze_times);
        ArrayAdapter<String> snoozeTimesAdapter;
        snoozeTimesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, snoozeTimes);
        snoozeSpinner.setAdapter(snoozeTimesAdapter);

        // The listener is attached before the selection is set below, so that selection can fire
        // it and write the chosen value back to preferences.
        snoozeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                snooze = parent.getItemAtPosition(position).toString();
                // Stored as the item's text, so the snooze_times entries must parse as whole
                // minutes for SnoozeService.
                sharedPreferences.edit().putString("settings", snooze).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if (sharedPreferences.contains("settings")) {
            snooze = sharedPreferences.getString("settings", "");
            // Each non-matching entry at i selects i + 1, so the spinner ends on the match.
            // Example: a match at position 2 selects 1, then 2, and stops. A match at 0 sets
            // nothing and leaves the first item selected.
            int index = 1;
            for (int i = 0; i < snoozeTimes.length; i++) {
                String snoozeTime = snoozeTimes[i];
                if (snoozeTime.equals(snooze))
                    break;
                else
                    snoozeSpinner.setSelection(index++);
            }
        } else {
            // Without a saved value, the third entry is selected.
            snoozeSpinner.setSelection(2);
        }
        return view;
    }
}
