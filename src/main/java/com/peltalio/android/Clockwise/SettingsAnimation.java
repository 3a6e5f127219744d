/*
 * Callback that the reminders editor calls after a successful save to close its card.
 */
package com.peltalio.android.Clockwise;

public interface SettingsAnimation {
    void collapse();
}
