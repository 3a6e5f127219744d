/*
 * Binds the Twitter module's edit form. It fills the account and tweet-count fields from a stored
 * "account:count" entry and hides the banner ad while either field has focus. On save, input that
 * passes the check is written straight into the TWITTER_PREFS string set, with no network check.
 * The card's data and title are then updated, the keyboard is hidden and the panel collapses. The
 * entry puts the account first, the reverse of the news module's order.
 */
package com.peltalio.android.Clockwise;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.HashSet;
import java.util.Set;

public class Twitter {
    /**
     * Shared-preferences key of a string set with one "account:count" entry per Twitter module.
     */
    public static final String TWITTER_PREFS = "TWITTER_PREFS";

    /**
     * savedModule is null for a new module, else "account:count".
     */
    public static void loadLogic(final View v, final Context context, final String savedModule, final SettingsAnimation settings,
                                 final Activity activity, final AdView adView, final TextView editCardTitle, final MyAdapter.ModuleData moduleData) {
        final EditText twitterAccountInput = (EditText) v.findViewById(R.id.twitterAccountInput);
        final EditText numTweetsInput = (EditText) v.findViewById(R.id.numTweetsInput);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The split is at the first colon: "nasa:3" gives account "nasa" and count "3".
        if (savedModule != null) {
            twitterAccountInput.setText(savedModule.substring(0, savedModule.indexOf(':')));
            numTweetsInput.setText(savedModule.substring(savedModule.indexOf(':')+1));
        }
        // One listener serves both fields, so focus on either one hides the ad.
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The ad is out of the way while typing
                if (adView != null) {
                    adView.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                }
            }
        };
        twitterAccountInput.setOnFocusChangeListener(listener);
        numTweetsInput.setOnFocusChangeListener(listener);
        Button saveButton = (Button) v.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = twitterAccountInput.getText().toString();
                String count = numTweetsInput.getText().toString();
                // An account is required, without spaces, and 1 to 10 tweets
                if (!account.isEmpty() && !account.contains(" ") && count.matches("[0-9]{1,9}")
                        && Integer.parseInt(count) > 0 && Integer.parseInt(count) <= 10) {
                    // Account comes first, matching the split done when an entry is loaded.
                    String savedTwitterModule = account + ':' + count;
                    // The stored set is copied before it is changed, and the copy is written back
                    // whole.
                    Set<String> copy = new HashSet<String>(sharedPreferences.getStringSet(TWITTER_PREFS, new HashSet<String>()));
                    // An edit replaces the entry it was opened with
                    if (savedModule != null) {
                        // If an edit saves unchanged values, the entry is removed and then added
                        // again, leaving one copy.
                        copy.remove(savedModule);
                    }
                    copy.add(savedTwitterModule);
                    // When card data is given, it gets the new entry and name so it matches what
                    // is stored.
                    if (moduleData != null) {
                        moduleData.savedModule = savedTwitterModule;
                        moduleData.modName = account;
                    }
                    // apply writes in the background, so the toast and collapse below do not wait
                    // for the disk.
                    sharedPreferences.edit().putStringSet(TWITTER_PREFS, copy).apply();
                    NewCreateModule.moduleCount++;
                    Toast.makeText(context.getApplicationContext(), "Module saved.", Toast.LENGTH_LONG).show();
                    if (editCardTitle != null) {
                        editCardTitle.setText(account);
                    }
                    // getCurrentFocus can be null; the keyboard is hidden through the focused
                    // view's window token.
                    View focused = activity.getCurrentFocus();
                    if (focused != null) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                    }
                    settings.collapse();
                } else {
                    // Input that fails the check leaves the stored set unchanged.
                    Toast.makeText(context.getApplicationContext(), "Input cannot be empty or contain spaces and amount must be more than 0, up to 10", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Empties both fields; the stored modules are kept.
     */
    public static void clearSettings(final View v) {
        ((EditText) v.findViewById(R.id.twitterAccountInput)).setText("");
        ((EditText) v.findViewById(R.id.numTweetsInput)).setText("");
    }
}
