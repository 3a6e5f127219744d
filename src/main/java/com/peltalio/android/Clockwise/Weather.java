/*
 * Builds the weather module editor: loadLogic first restores the boxes through clearSettings, then
 * wires the save button, which needs at least one box checked and the fine-location permission
 * before it asks SingleShotLocationProvider for one location fix. The fix is reverse-geocoded to a
 * locality, and that name, the three flags, the unit and the coordinates are stored as one
 * colon-separated string under WEATHER_PREFS in the default shared preferences. clearSettings
 * reads the same string back by position, so both methods depend on the same field order.
 * loadWeatherPermissions only asks for a permission; its answer arrives through the activity.
 */
package com.peltalio.android.Clockwise;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Weather {
    public static final String WEATHER_PREFS = "WEATHER_PREFS";

    /**
     * Fills the editor from WEATHER_PREFS and saves "name:description:current:max:unit:lat:lon",
     * for example "Springfield:1:1:0:C:39.8:-89.6", with the place named from the current location.
     */
    public static void loadLogic(final View v, final Context context, final SettingsAnimation settings,
                                 final TextView editCardTitle, final MyAdapter.ModuleData moduleData) {
        final CheckBox descriptionBox = (CheckBox) v.findViewById(R.id.descriptionBox);
        final CheckBox currentTempBox = (CheckBox) v.findViewById(R.id.currentTempBox);
        final CheckBox maxTempBox = (CheckBox) v.findViewById(R.id.maxTempBox);
        final RadioButton fahrenheitButton = (RadioButton) v.findViewById(R.id.fahrenheitButton);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Restores the stored choices before the button is wired, so reopening the editor shows
        // what was last saved and drops clicks that were never saved.
        clearSettings(v, context);
        Button saveButton = (Button) v.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With all three boxes unchecked nothing is stored and only the toast in the else
                // branch is shown.
                if (descriptionBox.isChecked() || currentTempBox.isChecked() || maxTempBox.isChecked()) {
                    // No location without the permission; asking the LocationManager would throw
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(context.getApplicationContext(), "Could not find your location.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The rest runs later, in the callback, once a location arrives; the boxes are
                    // read again there, so changes made while waiting end up in the saved string.
                    SingleShotLocationProvider.requestSingleUpdate(context, new SingleShotLocationProvider.LocationCallback() {
                        @Override
                        public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                            Geocoder gcd = new Geocoder(context, Locale.getDefault());
                            List<Address> addresses = null;
                            try {
                                // Asks for at most one address; an IOException leaves addresses
                                // null, which ends in the same "Could not find your location."
                                // toast as an empty list.
                                addresses = gcd.getFromLocation(location.latitude, location.longitude, 1);
                            } catch (IOException e) {
                            }
                            if (addresses != null && !addresses.isEmpty()) {
                                String name = addresses.get(0).getLocality();
                                // Fields are positional: index 0 is the name, 1 to 3 the flags, 4
                                // the unit, 5 and 6 the coordinates; clearSettings reads indexes 1
                                // to 4.
                                String savedWeatherModule = name + ":" + (descriptionBox.isChecked() ? "1" : "0")
                                        + ":" + (currentTempBox.isChecked() ? "1" : "0")
                                        + ":" + (maxTempBox.isChecked() ? "1" : "0")
                                        + ":" + (fahrenheitButton.isChecked() ? "F" : "C")
                                        + ":" + location.latitude + ":" + location.longitude;
                                // Only the first save of the weather module adds to the count
                                boolean isNewModule = !sharedPreferences.contains(WEATHER_PREFS);
                                // contains is checked before this write, because after it the key
                                // would always exist and the count would never grow.
                                sharedPreferences.edit().putString(WEATHER_PREFS, savedWeatherModule).apply();
                                if (isNewModule) {
                                    NewCreateModule.moduleCount++;
                                }
                                Toast.makeText(context.getApplicationContext(), "Module saved.", Toast.LENGTH_LONG).show();
                                // Either target may be null; the preferences are written either
                                // way.
                                if (editCardTitle != null) {
                                    editCardTitle.setText(name);
                                }
                                if (moduleData != null) {
                                    moduleData.savedModule = savedWeatherModule;
                                }
                                // The editor closes only after a successful save; the failure
                                // paths leave it open.
                                settings.collapse();
                            } else {
                                Toast.makeText(context.getApplicationContext(), "Could not find your location.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(context.getApplicationContext(), "Select at least one weather option", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Resets the fields to the stored module; with nothing stored the boxes are unchecked and
     * Celsius is selected.
     */
    public static void clearSettings(View v, Context context) {
        // With nothing stored, "::::C" splits into five parts, four empty ones and "C", so indexes
        // 1 to 4 exist, every flag reads as unchecked and Celsius is picked. A stored
        // "Springfield:1:1:0:C:39.8:-89.6" checks description and current, leaves max unchecked
        // and picks Celsius.
        String[] saved = PreferenceManager.getDefaultSharedPreferences(context).getString(WEATHER_PREFS, "::::C").split(":");
        ((CheckBox) v.findViewById(R.id.descriptionBox)).setChecked(saved[1].equals("1"));
        ((CheckBox) v.findViewById(R.id.currentTempBox)).setChecked(saved[2].equals("1"));
        ((CheckBox) v.findViewById(R.id.maxTempBox)).setChecked(saved[3].equals("1"));
        ((RadioButton) v.findViewById(saved[4].equals("F") ? R.id.fahrenheitButton : R.id.celsiusButton)).setChecked(true);
    }

    /**
     * Asks for the permission when it is not granted yet; the answer comes back to
     * onRequestPermissionsResult with requestCode.
     */
    public static void loadWeatherPermissions(String permission, int requestCode, Activity activity, Context context) {
        // When the permission is already granted nothing is requested and no answer follows.
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }
}
