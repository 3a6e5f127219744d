// A plain stand-in for the Google Mobile Ads SDK so the app's code runs here; it requests nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
