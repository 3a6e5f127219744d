/*
 * Holds only the preferences key for quote settings.
 */
package com.peltalio.android.Clockwise;

public class Quote {
    public static final String QUOTE_PREFS = "QUOTE_PREFS";
    public Quote() {
    }
}
