/*
 * Lists the songs from SongManager sorted by title, one row each. The play/pause icon previews a
 * song, and tapping a row picks it as the start song, stored as title and URI in the default
 * shared preferences. A default row clears that choice, and a checkbox stores whether the song
 * plays in the background. SongManager.playingIndex is shared by all rows: it holds the index of
 * the row whose icon shows pause, so that playing another row can reset it. Ads load unless the
 * PAID preference is true.
 */
package com.peltalio.android.Clockwise;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SongFragment extends android.app.Fragment{
    ArrayList<Song> songList;
    SongManager songManager;
    LinearLayout rows;
    CheckBox songInBackground;
    SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_songs, container, false);
        rows = (LinearLayout) v.findViewById(R.id.rows);
        songInBackground = (CheckBox) v.findViewById(R.id.songInBackgroundCheckbox);
        final Context context = getActivity().getApplicationContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        NewMainScreen.settingsOpen = false;
        songInBackground.setChecked(sharedPreferences.getBoolean("playSongInBackground", false));
        songManager = SongManager.getInstance(context);
        songList = songManager.getSongList();

        if (songList.size() > 0) {

            // The sort runs before addTiles, so row i and songList index i refer to the same song;
            // it reorders in place the list object that getSongList returned.
            Collections.sort(songList, new Comparator<Song>() {
                @Override
                public int compare(Song lhs, Song rhs) {
                    return lhs.getTitle().compareTo(rhs.getTitle());
                }
            });

            // The checkbox gets its listener only when songs exist.
            songInBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(songInBackground.isChecked()) {
                        sharedPreferences.edit().putBoolean("playSongInBackground", true).apply();
                    }
                    else{
                        sharedPreferences.edit().putBoolean("playSongInBackground", false).apply();

                    }
                }
            });
        }
        else{
            // With no songs, a dialog is shown whose OK button pops this fragment off the back
            // stack.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("No songs found.")
                    .setTitle("Error")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                            getFragmentManager().popBackStack();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        View defaultRow = v.findViewById(R.id.defaultRow);
        defaultRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the URI and removing the title means the settings label no longer shows
                // a song, since it checks contains("startSong").
                sharedPreferences.edit().putString("startSongUri", "").apply();
                sharedPreferences.edit().remove("startSong").apply();
                Toast.makeText(context, "Clockwise will use your default ringtone.", Toast.LENGTH_LONG).show();
            }
        });

        addTiles(context, inflater, container);

        boolean paid = sharedPreferences.getBoolean("PAID", false);
        if (paid == true)
        {
            // For paid users, the ad view is removed from the layout when that layout is present.
            RelativeLayout songLayout = (RelativeLayout) v.findViewById(R.id.songLayout);
            if(songLayout!=null) {
                songLayout.removeView(songLayout.findViewById(R.id.adView));
            }
        } else {
            MobileAds.initialize(context, "YOUR_ADMOB_APP_ID");
            AdView adView = (AdView) v.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any preview when the screen is left.
        songManager.stop();
        NewMainScreen.settingsOpen = false;
    }

    /**
     * Inflates one row per song into rows. Each listener captures songIndex, a final copy of i, so
     * every tap refers to its own song.
     */
    private void addTiles(final Context context, LayoutInflater inflater, ViewGroup container) {
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        for (int i = 0; i<songList.size(); i++) {
            final int songIndex = i;
            View row = inflater.inflate(R.layout.song_row, container, false);
            final TextView playIcon = (TextView) row.findViewById(R.id.playIcon);
            playIcon.setTypeface(font);
            playIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The icon's current text is the play/pause state: the play text means start
                    // this song.
                    if (playIcon.getText().toString().equals(context.getString(R.string.playButton))) {
                        if (songManager.isPlaying()) //if there's an existing song playing, stop that one first.
                        {
                            songManager.stop();
                        }
                        songManager.play(songList.get(songIndex).getUri().toString());
                        if (songManager.playingIndex != -1) { //If you haven't played a song yet, don't set.
                            // Child playingIndex + 1 of rows is treated as that song's row, so one
                            // child sits ahead of the song rows.
                            TextView p = (TextView) ((LinearLayout) rows.getChildAt(songManager.playingIndex + 1)).findViewById(R.id.playIcon);
                            p.setText(context.getString(R.string.playButton));
                        }
                        // Records this row so that the next play on another row resets its icon.
                        songManager.playingIndex = songIndex;
                        playIcon.setText(context.getString(R.string.pauseButton));
                    } else {
                        if (songManager.isPlaying()) {
                            songManager.stop();
                        }

                        playIcon.setText(context.getString(R.string.playButton));
                    }
                }
            });
            ((TextView) row.findViewById(R.id.name)).setText(songList.get(songIndex).getTitle());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Title and URI are saved together; SettingsFragment shows the title and
                    // SongFragment's default row clears both.
                    sharedPreferences.edit().putString("startSong", songList.get(songIndex).getTitle()).apply();
                    sharedPreferences.edit().putString("startSongUri", songList.get(songIndex).getUri().toString()).apply();
                    Toast.makeText(context, "Start song: " + songList.get(songIndex).getTitle(), Toast.LENGTH_SHORT).show();
                }
            });
            rows.addView(row);
        }
    }
}
