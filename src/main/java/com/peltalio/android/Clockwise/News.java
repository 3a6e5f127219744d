/*
 * Binds the news module's edit form. It fills the source and headline-count fields from a stored
 * entry and hides the banner ad while either field has focus. On save, it checks the input and
 * then sends a search request for the source through the shared Volley queue. Only when the
 * returned feed parses to at least one item does the response write the entry into the NEWS_PREFS
 * string set, update the card's data and title, hide the keyboard and collapse the panel. Empty
 * feeds, parse errors and network errors only show a toast, and nothing is stored.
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

public class News {
    /**
     * Shared-preferences key of a string set with one "count:source" entry per news module; being
     * a set, an identical entry saved twice is kept once.
     */
    public static final String NEWS_PREFS = "NEWS_PREFS";

    /**
     * savedModule is null for a new module, else "count:source".
     */
    public static void loadLogic(final View v, final Context context, final String savedModule, final SettingsAnimation settings,
                                 final Activity activity, final AdView adView, final TextView editCardTitle, final MyAdapter.ModuleData moduleData) {
        final EditText newsSourceInput = (EditText) v.findViewById(R.id.newsSourceInput);
        final EditText numHeadlinesInput = (EditText) v.findViewById(R.id.numHeadlinesInput);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The split is at the first colon: "5:bitcoin" gives count "5" and source "bitcoin", and
        // any later colon stays in the source.
        if (savedModule != null) {
            numHeadlinesInput.setText(savedModule.substring(0, savedModule.indexOf(':')));
            newsSourceInput.setText(savedModule.substring(savedModule.indexOf(':')+1));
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
        newsSourceInput.setOnFocusChangeListener(listener);
        numHeadlinesInput.setOnFocusChangeListener(listener);
        // The queue is fetched once when the form is bound and captured by the click handler, so
        // every save uses the same queue.
        final RequestQueue mQueue = RequestSingleton.getInstance(context).getRequestQueue();
        Button saveButton = (Button) v.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are read at tap time and are final, so the callbacks save exactly
                // the text that was checked.
                final String source = newsSourceInput.getText().toString();
                final String count = numHeadlinesInput.getText().toString();
                // A source is required, without spaces, and 1 to 10 headlines
                if (!source.isEmpty() && !source.contains(" ") && count.matches("[0-9]{1,9}")
                        && Integer.parseInt(count) > 0 && Integer.parseInt(count) <= 10) {
                    // The request completes later, so this toast is the only feedback until
                    // onResponse or onErrorResponse runs.
                    Toast.makeText(context, "Validating...", Toast.LENGTH_LONG).show();
                    // The source is appended to the query as typed; when SERVICE_BASE is set, the
                    // HurlStack rewriter in RequestSingleton swaps the host and keeps this path
                    // and query.
                    StringRequest rssRequest = new StringRequest(Request.Method.GET, "https://news.google.com/rss/search?q=" + source,
                            new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Starting from null lets a parse exception and an empty list both
                            // fall through to the refusal below.
                            ArrayList<RSSParser.XmlElement> items = null;
                            try {
                                // The feed is good when it holds at least one item
                                items = RSSParser.parseInnerXmlByTag(response, "item", 1);
                            } catch (XmlPullParserException | IOException e) { //refused below
                            }
                            if (items != null && items.size() > 0) {
                                // Count comes first, matching the split done when an entry is
                                // loaded.
                                String savedNewsModule = count + ':' + source;
                                // The stored set is copied before it is changed, and the copy is
                                // written back whole.
                                Set<String> copy = new HashSet<String>(sharedPreferences.getStringSet(NEWS_PREFS, new HashSet<String>()));
                                // An edit replaces the entry it was opened with
                                if (savedModule != null) {
                                    copy.remove(savedModule);
                                }
                                // If an edit saves unchanged values, the entry is removed and then
                                // added again, so only one copy remains.
                                copy.add(savedNewsModule);
                                // When card data is given, it gets the new entry and name so it
                                // matches what is stored.
                                if (moduleData != null) {
                                    moduleData.savedModule = savedNewsModule;
                                    moduleData.modName = source;
                                }
                                sharedPreferences.edit().putStringSet(NEWS_PREFS, copy).apply();
                                NewCreateModule.moduleCount++;
                                Toast.makeText(context.getApplicationContext(), "Module saved.", Toast.LENGTH_LONG).show();
                                if (editCardTitle != null) {
                                    editCardTitle.setText(source);
                                }
                                // getCurrentFocus can be null; the keyboard is hidden through the
                                // focused view's window token.
                                View focused = activity.getCurrentFocus();
                                if (focused != null) {
                                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                                }
                                // The panel collapses only after the entry is written, so a
                                // refused feed leaves the form open for correction.
                                settings.collapse();
                            } else {
                                Toast.makeText(context.getApplicationContext(), "Failed to get information from the given news source.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any Volley failure, including an error status, lands here and saves
                            // nothing.
                            Toast.makeText(context.getApplicationContext(), "There was a network error.", Toast.LENGTH_LONG).show();
                        }
                    });
                    // Volley delivers both listeners on the main thread, which is why they can
                    // touch views directly.
                    mQueue.add(rssRequest);
                } else {
                    // Input that fails the check sends no request.
                    Toast.makeText(context.getApplicationContext(), "Input cannot be empty or contain spaces and amount must be more than 0, up to 10", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Empties both fields; the stored modules are kept.
     */
    public static void clearSettings(final View v) {
        ((EditText) v.findViewById(R.id.newsSourceInput)).setText("");
        ((EditText) v.findViewById(R.id.numHeadlinesInput)).setText("");
    }
}
