package com.peltalio.android.Clockwise;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the views from the most recent loadLogic call in static fields, so clearSettings acts on
 * whichever layout was loaded last.
 */
public class Countdown extends Fragment {

    private static String defaultSampleOutput;
    public static final String COUNTDOWN_PREFS = "COUNTDOWN_PREFS";
    private static TextView sampleOutput;
    private static EditText eventName;
    private static EditText dateInput;

    /**
     * A non-null savedModule has the form "<event name>:<month>/<day>/<year>", and null means a
     * new countdown. The name is taken up to the last ':' and the date is everything after it.
     */
    public static void loadLogic(final View v, final Context context, final String savedModule, final SettingsAnimation settingsAnimation,
                                 final Activity activity , final AdView adView, final TextView editCardTitle, final MyAdapter.ModuleData moduleData) {


        //References to views within xml layout:
        eventName = (EditText) v.findViewById(R.id.nameInput);
        dateInput = (EditText) v.findViewById(R.id.eventDateInput);
        sampleOutput = (TextView) v.findViewById(R.id.sampleOutput);

        //Get current date and time for datepicker
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        //Access Clockwise preferences:
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        //Get default sample output
        defaultSampleOutput = context.getResources().getString(R.string.countdown_default_sample_output);

        //if saved module parameter exists, set logic variables + update views
        if (savedModule != null) {
            //Set event name and date fields to values of saved module
            eventName.setText(savedModule.substring(0, savedModule.lastIndexOf(':')));
            // Everything after the last ':' counts as the date, so a name may contain ':'.
            dateInput.setText(savedModule.substring(savedModule.lastIndexOf(':') + 1));

            //Set sample output to the default text up to its placeholder, followed by <event name>
            String output = defaultSampleOutput.substring(0, defaultSampleOutput.indexOf('{')) + " "
                    + eventName.getText().toString() + ".";
            sampleOutput.setText(output);
        }

        //Setups date input to allow user to pick a date
        final EditText dateInput = (EditText) v.findViewById(R.id.eventDateInput);
        // Not focusable, so tapping opens the date picker instead of the keyboard.
        dateInput.setFocusable(false);
        dateInput.setClickable(true);
        if (savedModule == null) {
            dateInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Create new datepicker dialog
                    DatePickerDialog datePickerDialog =
                            new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // The calendar is shared with the dialog setup below, so after a pick
                            // the picker reopens on the picked date.
                            calendar.set(year, monthOfYear, dayOfMonth);
                            Date d = new Date(calendar.getTime().getTime());
                            Date c = new Date(System.currentTimeMillis());
                            c.setHours(0);
                            c.setMinutes(0);
                            c.setSeconds(0);
                            // Moves c from today's midnight forward by 86,400,000 ms minus 1, to
                            // the end of today. Only a date after that, meaning tomorrow or later,
                            // is accepted.
                            c.setTime(c.getTime() + (1000 * 60 * 60 * 24) - 1);
                            if (d.after(c)) {
                                // DatePicker months are 0-based, so 1 is added. The stored form is
                                // M/D/YYYY with no zero padding, for example monthOfYear 0 becomes
                                // "1".
                                dateInput.setText((monthOfYear + 1) + "/" + (dayOfMonth) + "/" + year);
                            } else {
                                Toast.makeText(context, "Please selected a date after today", Toast.LENGTH_LONG).show();
                            }

                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));

                    datePickerDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                    // One second before now, so an earlier pick never raises the minimum.
                    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    datePickerDialog.show();
                }
            });
        } else {
            //Parse date from saved module
            String date = savedModule.substring(savedModule.lastIndexOf(':') + 1);
            // Gives [month, day, year]. parseInt throws if the saved date is not in that form.
            final String[] dateNums = date.split("/");
            dateInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Create new datepicker dialog to match saved module date
                    DatePickerDialog datePickerDialog =
                            new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            calendar.set(year, monthOfYear, dayOfMonth);
                            Date d = new Date(calendar.getTime().getTime());
                            Date c = new Date(System.currentTimeMillis());
                            c.setHours(0);
                            c.setMinutes(0);
                            c.setSeconds(0);
                            c.setTime(c.getTime() + (1000 * 60 * 60 * 24) - 1);
                            if (d.after(c)) {
                                dateInput.setText((monthOfYear + 1) + "/" + (dayOfMonth) + "/" + year);
                            } else {
                                Toast.makeText(context, "Please selected a date after today", Toast.LENGTH_LONG).show();
                            }

                        }
                    }, Integer.parseInt(dateNums[2]), Integer.parseInt(dateNums[0]) - 1,
                            Integer.parseInt(dateNums[1]));

                    //Set min date to one second before now
                    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    //Set dialog window type
                    datePickerDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                    datePickerDialog.show();
                }
            });
        }

        //Setup event field to update sample output as name is inputted
        eventName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty name restores the unformatted default text, including its placeholder.
                if(eventName.getText().toString().isEmpty()) {
                    sampleOutput.setText(defaultSampleOutput);
                } else {
                    String output = defaultSampleOutput.substring(0, defaultSampleOutput.indexOf('{')) + " "
                            + eventName.getText().toString() + ".";
                    sampleOutput.setText(output);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //Hide the ad while the event name field has focus
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (adView != null) {
                    adView.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                }
            }
        };

        eventName.setOnFocusChangeListener(onFocusChangeListener);
        //Setup save button to update Set containing user settings
        Button saveButton = (Button) v.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are required, and nothing is written unless both are non-empty.
                if(!eventName.getText().toString().isEmpty() && !dateInput.getText().toString().isEmpty()) {
                    //Retrieve saved countdowns Set in Shared Preferences
                    Set<String> countdownSet = sharedPreferences.getStringSet(COUNTDOWN_PREFS, new HashSet<String>());

                    //Save set as a copy so it updates content values correctly.
                    Set<String> countdownSetCopy = new HashSet<>(countdownSet);

                    //If saved module is not a new module, remove corresponding stored value from memory
                    if(savedModule != null) {
                        // Removes the exact previous entry so that an edit replaces it rather than
                        // adding a second entry. The break stops the loop right after the removal,
                        // so iteration never continues over the modified set.
                        for (String s : countdownSetCopy) {
                            if (s.equals(savedModule)) {
                                countdownSetCopy.remove(s);
                                break;
                            }
                        }
                    }

                    //Add in string as form <event name>:<event date>
                    countdownSetCopy.add(eventName.getText() + ":" + dateInput.getText());

                    //Save edit + apply edit made
                    sharedPreferences.edit().putStringSet(COUNTDOWN_PREFS, countdownSetCopy).apply();

                    //Increment module count
                    NewCreateModule.moduleCount++;

                    // Keeps the module data in step with the entry just stored, using the same
                    // "<name>:<date>" form, and the card's name with it so removal finds it.
                    if (moduleData != null) {
                        moduleData.savedModule = eventName.getText() + ":" + dateInput.getText();
                        moduleData.modName = eventName.getText().toString();
                    }

                    //Display toast for confirmation:
                    Toast.makeText(context.getApplicationContext(), "Countdown saved.",
                            Toast.LENGTH_SHORT).show();

                    if (editCardTitle != null) {
                        editCardTitle.setText(eventName.getText());
                    }

                    // Closes the settings card once the save has succeeded.
                    settingsAnimation.collapse();

                    //Hide keyboard
                    // Check if no view has focus:
                    View view = activity.getCurrentFocus();
                    // getCurrentFocus returns null when no view has focus. In that case there is
                    // no window token, so the keyboard is left alone.
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } else {
                    //Display toast for error message:
                    Toast.makeText(context.getApplicationContext(), "Please fill both fields.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Relies on loadLogic having run first, because the static views are null until then.
     */
    public static void clearSettings(View v) {
        eventName.setText("");
        dateInput.setText("");
        sampleOutput.setText(defaultSampleOutput);
    }
}
