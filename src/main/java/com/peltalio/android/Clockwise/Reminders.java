/*
 * Builds the reminders list editor inside a card: a title field plus rows of reminder inputs, kept
 * in static fields that loadLogic, addReminderView, removeReminderView and clearSettings all
 * share. A saved module is one string with the title first, then each non-empty reminder followed
 * by a semicolon. It is stored as one member of a string set in the default shared preferences
 * under REMINDERS_PREFS. loadLogic has to run before the row helpers, since it sets the container,
 * context and row list they use. Focus on the title or any row hides the ad view.
 */
package com.peltalio.android.Clockwise;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Reminders extends Fragment {
    /**
     * These are static, so every listener and helper created by one loadLogic call reaches the
     * same container; a later call replaces these references.
     */
    static LinearLayout parent;
    static View view;
    static EditText listTitleEditText;
    static Context context;
    /**
     * Rows in the order they were added; the add and save checks read the first and last entries.
     */
    static ArrayList<View> reminderViews;
    public static final String REMINDERS_PREFS = "REMINDERS_PREFS";

    /**
     * Wires the editor found under root and restores rows from savedModule when it is non-null.
     * The save listener keeps the savedModule passed here and looks for that exact string when it
     * replaces the stored entry.
     */
    public static void loadLogic(final View root, final Context ctx, final String savedModule, final SettingsAnimation settingsAnimation, final Activity activity,
                                 final AdView adView, final TextView editCardTitle, final MyAdapter.ModuleData moduleData) {
        // Runs before the fields are reassigned, so it removes the rows tracked by the previous
        // call from the previous container.
        clearSettings(null); //clear all previous settings so that there's no duplicates (button)
        parent = (LinearLayout) root.findViewById(R.id.reminderContainer);
        view = root;
        context = ctx;
        Button addButton = (Button) root.findViewById(R.id.addReminderButton);
        Button saveButton = (Button) root.findViewById(R.id.saveButton);
        listTitleEditText = (EditText) root.findViewById(R.id.listTitle);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        reminderViews = new ArrayList<View>();
        if (savedModule != null) {
            // Example: "Groceries;milk;eggs;" splits into Groceries, milk and eggs, because split
            // drops trailing empty strings; index 0 becomes the title and each later entry becomes
            // a row.
            String[] splitSettings = savedModule.split(";");
            String listTitle = splitSettings[0];
            listTitleEditText.setText(listTitle);
            for (int i = 1; i < splitSettings.length; i++) {
                addReminderView(splitSettings[i]);
            }
        }
        //hide the ad while a text field has focus
        final View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (adView != null) {
                    adView.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                }
            }
        };
        // restored rows hide the ad too
        for (View row : reminderViews) {
            row.findViewById(R.id.reminderInput).setOnFocusChangeListener(listener);
        }
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!listTitleEditText.getText().toString().isEmpty()) { //require at least something in the list title box.
                    // An empty list always gets its first row; otherwise a new row is added only
                    // when the last row already has text.
                    if (reminderViews.size() == 0) {
                        addReminderView(null).findViewById(R.id.reminderInput).setOnFocusChangeListener(listener);
                    }
                    else if (!(((EditText) reminderViews.get(reminderViews.size() - 1).findViewById(R.id.reminderInput))).getText().toString().isEmpty()) {
                        View newReminder = addReminderView(null);
                        newReminder.findViewById(R.id.reminderInput).setOnFocusChangeListener(listener);
                    }
                    else {
                        Toast.makeText(context, "Please enter a reminder", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(context, "Please give a list title", Toast.LENGTH_SHORT).show();
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //get all the reminders and append to a string
                StringBuilder remindersSB = new StringBuilder();
                // Blank rows are skipped, so the stored string holds only filled reminders, each
                // followed by a semicolon.
                for (View v : reminderViews) {
                    String reminder = ((EditText) v.findViewById(R.id.reminderInput)).getText().toString();
                    if (!reminder.isEmpty())
                        remindersSB.append(reminder + ";");
                }
                // Saving needs a title, at least one row and a first row that is not blank after
                // trimming; later blank rows are allowed because the loop above dropped them.
                if (listTitleEditText.getText().length() > 0 && reminderViews.size() > 0 && !(((EditText) reminderViews.get(0).findViewById(R.id.reminderInput)).getText().toString().trim().isEmpty())) {
                    // The set returned by getStringSet must not be modified, so the edits go to a
                    // copy that is then written back whole.
                    Set<String> currentSet = sharedPreferences.getStringSet(REMINDERS_PREFS, new HashSet<String>());
                    //work on a copy of the stored set
                    Set<String> copy = new HashSet<>(currentSet);
                    //replace the previously saved version of this module
                    if (savedModule != null) {
                        // The loop breaks right after remove, so no further iteration step runs on
                        // the set it just changed.
                        for (String mod : copy) {
                            if (mod.equals(savedModule)) {
                                copy.remove(mod);
                                break;
                            }
                        }
                    }
                    // Example: title "Trip" with rows "passport", "" and "tickets" stores
                    // "Trip;passport;tickets;".
                    copy.add(listTitleEditText.getText() + ";" + remindersSB.toString());
                    sharedPreferences.edit().putStringSet(REMINDERS_PREFS, copy).apply();
                    // Incremented on every successful save, including a resave of an existing
                    // module.
                    NewCreateModule.moduleCount++;
                    if(moduleData!=null) {
                        // Keeps the card's saved string and name equal to what was just stored, so
                        // the next save or a removal finds this entry rather than the old one.
                        moduleData.savedModule = listTitleEditText.getText() + ";" + remindersSB.toString();
                        moduleData.modName = listTitleEditText.getText().toString();
                    }
                    Toast.makeText(context, "Reminders Module Saved: " + listTitleEditText.getText() + ";" + remindersSB.toString(), Toast.LENGTH_SHORT).show();
                    // Hides the soft keyboard from whichever view still has focus before the card
                    // collapses.
                    View v = activity.getCurrentFocus();
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    if(editCardTitle!=null){
                        editCardTitle.setText(listTitleEditText.getText());
                    }
                    settingsAnimation.collapse(); //close widget
                }
                else {
                    Toast.makeText(context, "Please give a list title and at least 1 reminder.", Toast.LENGTH_LONG).show();
                }
            }
        });
        listTitleEditText.setOnFocusChangeListener(listener);
    }

    /**
     * Inflates one row, appends it to reminderViews and to parent, and returns it so the caller
     * can attach the focus listener. A non-null reminderString prefills the input. Needs the
     * context, parent and reminderViews that loadLogic sets.
     */
    private static View addReminderView(String reminderString) {
        final View child = View.inflate(context, R.layout.new_reminder_template, null);
        ((TextView) child.findViewById(R.id.reminderDeleteButton)).setTypeface(MainActivity.font);
        ((TextView) child.findViewById(R.id.reminderDeleteButton)).setTextColor(Color.GRAY);
        ((EditText) child.findViewById(R.id.reminderInput)).setHintTextColor(Color.GRAY);
        child.findViewById(R.id.reminderInput).requestFocus();
        reminderViews.add(child);
        if (reminderString != null) {
            ((EditText) child.findViewById(R.id.reminderInput)).setText(reminderString);
        }
        child.findViewById(R.id.reminderDeleteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //look up the current position, earlier removals shift the list
                int position = reminderViews.indexOf(child);
                // An index of -1 means the row is no longer tracked, so a second tap does nothing.
                if (position >= 0) {
                    removeReminderView(position);
                }
            }
        });
        parent.addView(child);
        return child;
    }

    /**
     * Removes the row at index id from the container, then from the list that supplied it, and
     * moves focus to the new last row if any rows remain.
     */
    private static void removeReminderView(int id) {
        parent.removeView(reminderViews.get(id));
        reminderViews.remove(id);
        if (reminderViews.size() > 0) {
            reminderViews.get(reminderViews.size() - 1).findViewById(R.id.reminderInput).requestFocus();
        }
        parent.invalidate();
    }

    /**
     * Empties the title and removes the tracked rows. The fields keep their views, so the editor
     * on the create screen, loaded once, works again when it reopens.
     */
    public static void clearSettings(View v) {
        // The null checks let this run before loadLogic has set the fields, as happens on its very
        // first call.
        if (listTitleEditText != null) {
            listTitleEditText.setText("");
        }
        if (reminderViews != null) {
            if (parent != null) {
                for (View view : reminderViews) {
                    parent.removeView(view);
                }
            }
            reminderViews.clear();
        }
    }
}
