/*
 * Declares a single string constant, FACT_PREFS, whose value is its own name.
 */
package com.peltalio.android.Clockwise;

public class Fact{
    public static final String FACT_PREFS = "FACT_PREFS";
}
