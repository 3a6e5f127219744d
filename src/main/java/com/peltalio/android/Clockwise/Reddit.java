/*
 * Sets up a module showing posts from a Reddit feed, saved as a "count:subreddit" string inside a
 * string set in default shared preferences. loadLogic fills the two inputs from an existing saved
 * string and hides the ad while either input has focus. On save it validates the inputs, fetches
 * the subreddit's Atom feed through the Volley queue, and stores the module only if an entry
 * parses. On success it replaces the edited string in the set, updates moduleData and the card
 * title when they are given, hides the keyboard and collapses the settings panel.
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

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

public class Reddit {
    public static final String REDDIT_PREFS = "REDDIT_PREFS";
    public Reddit() {
    }

    /**
     * savedModule is null when no module is being edited. Otherwise it is split at its first
     * colon, so "5:android" puts 5 in the count field and android in the subreddit field; a string
     * without a colon makes substring throw.
     */
    public static void loadLogic(final View v, final Context context, final String savedModule, final SettingsAnimation settings,
                                 final Activity activity, final AdView adView, final TextView editCardTitle, final MyAdapter.ModuleData moduleData) {
        final EditText subredditInput = (EditText) v.findViewById(R.id.subredditInput);
        final EditText numPostsInput = (EditText)v.findViewById(R.id.numPostsInput);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (savedModule != null) {
            numPostsInput.setText(savedModule.substring(0, savedModule.indexOf(':')));
            subredditInput.setText(savedModule.substring(savedModule.indexOf(':')+1));
        }
        // One listener serves both inputs, hiding the ad while either has focus and showing it
        // again when focus leaves; adView may be null.
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (adView != null) {
                    adView.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                }
            }
        };
        subredditInput.setOnFocusChangeListener(listener);
        numPostsInput.setOnFocusChangeListener(listener);
        // Fetched once here and reused by every click of the save button.
        final RequestQueue mQueue = RequestSingleton.getInstance(context).getRequestQueue();
        Button saveButton = (Button)v.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The && short-circuits, so parseInt runs only on an all-digit string of at most
                // nine digits, which an int holds; the accepted range is 1 to 10.
                if (!subredditInput.getText().toString().contains(" ") && !numPostsInput.getText().toString().contains(" ") //if it is valid
                        && numPostsInput.getText().toString().matches("[0-9]{1,9}") && Integer.parseInt(numPostsInput.getText().toString()) > 0
                        && Integer.parseInt(numPostsInput.getText().toString()) <= 10) {
                    Toast.makeText(context, "Validating...", Toast.LENGTH_LONG).show(); //indicate that it's loading
                    // An empty subreddit requests .rss at the site root; a name such as android
                    // requests the path r/android/.rss.
                    String url = "https://www.reddit.com/" + (subredditInput.getText().toString().isEmpty() ? ".rss" : "r/" + subredditInput.getText().toString() + "/.rss");
                    StringRequest atomRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ArrayList<RSSParser.XmlElement> entries = null;
                            try {
                                // A limit of 1 ends the parse after the first Atom entry, which is
                                // enough to show that the feed exists and parses.
                                entries = RSSParser.parseInnerXmlByTag(response, "entry", 1);
                            } catch (XmlPullParserException e) { //caught in if statement
                            } catch (IOException e) {} //ditto
                            if (entries != null && entries.size() > 0) {
                                String savedRedditModule = numPostsInput.getText().toString() + ':' + subredditInput.getText().toString();
                                // The set returned by getStringSet must not be modified, and
                                // putting the same instance back may not be persisted, so all
                                // edits go to a new HashSet.
                                Set<String> currentSet = sharedPreferences.getStringSet(REDDIT_PREFS, new HashSet<String>());
                                Set<String> copy = new HashSet<String>(currentSet); //make a copy to alter
                                if (savedModule != null) {
                                    // Removes the string being edited so the new one replaces it
                                    // instead of sitting beside it; breaking right after the
                                    // removal ends the for-each before its iterator can throw
                                    // ConcurrentModificationException.
                                    for (String mod : copy) {
                                        if (mod.equals(savedModule)) {
                                            copy.remove(mod);
                                            break;
                                        }
                                    }
                                }
                                // Adding a string already in the set changes nothing, so saving
                                // identical settings twice leaves a single entry.
                                copy.add(savedRedditModule);
                                if (moduleData != null) {
                                    moduleData.savedModule = savedRedditModule;
                                    moduleData.modName = subredditInput.getText().toString();
                                }
                                sharedPreferences.edit().putStringSet(REDDIT_PREFS, copy).apply();
                                NewCreateModule.moduleCount++; //increment the sum
                                Toast.makeText(context.getApplicationContext(), "Module saved.", Toast.LENGTH_LONG).show();
                                if (editCardTitle != null) {
                                    editCardTitle.setText(subredditInput.getText().toString());
                                }
                                // getCurrentFocus returns null when no view has focus, and in that
                                // case no keyboard is hidden.
                                View focused = activity.getCurrentFocus();
                                if (focused != null) {
                                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                                }
                                settings.collapse();
                            } else { //if it isn't valid
                                Toast.makeText(context.getApplicationContext(), "Failed to get information from the given subreddit.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network failure nothing is stored and the panel stays open.
                            Toast.makeText(context.getApplicationContext(), "There was a network error.", Toast.LENGTH_LONG).show();
                        }
                    });
                    mQueue.add(atomRequest);
                } else { //if it isn't valid
                    Toast.makeText(context.getApplicationContext(), "Input cannot contain spaces and amount must be more than 0, up to 10", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Empties both inputs; the stored preferences are left unchanged.
     */
    public static void clearSettings(final View v) {
        ((EditText) v.findViewById(R.id.subredditInput)).setText("");
        ((EditText) v.findViewById(R.id.numPostsInput)).setText("");
    }
}
