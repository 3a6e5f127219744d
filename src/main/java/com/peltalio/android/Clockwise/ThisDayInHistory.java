/*
 * Shows a dialog with one switch that turns the This Day in History module on or off. The switch
 * starts from the stored boolean under TDIH_PREFS, which counts as off when unset. Save writes the
 * switch state back and shows a toast with the new state. Cancel writes nothing, so any change
 * made to the switch is dropped.
 */
package com.peltalio.android.Clockwise;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

/**
 * This dialog shows a switch that toggles the This Day in History module for the speech output.
 */
public class ThisDayInHistory extends DialogFragment {
    /**
     * Preference key for the module's on/off state in the default shared preferences.
     */
    public static final String TDIH_PREFS = "TDIH_PREFS";

    private Switch tdihSwitch;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.fragment_toggle_module, null);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        tdihSwitch = (Switch) layout.findViewById(R.id.moduleSwitch);
        tdihSwitch.setText("T.D.I.H. enabled  ");
        // Shows the state saved last time, or unchecked if nothing has been saved yet.
        tdihSwitch.setChecked(sharedPreferences.getBoolean(TDIH_PREFS, false));

        builder.setView(layout);

        builder.setMessage("This Day in History")
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // apply() saves in the background, so the dialog can close without waiting
                        // for the write.
                        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit()
                                .putBoolean(TDIH_PREFS, tdihSwitch.isChecked()).apply();
                        // Reads the switch again so the toast matches what was just stored.
                        Toast.makeText(getActivity().getApplicationContext(), "T.D.I.H. module " + (tdihSwitch.isChecked() ? "enabled" : "disabled"), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Nothing is written here, so the saved state stays as it was before the
                    // dialog opened.
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        return builder.create();
    }
}
