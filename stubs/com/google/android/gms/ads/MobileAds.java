// A plain stand-in for the Google Mobile Ads SDK so the app's code runs here; it initializes nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
