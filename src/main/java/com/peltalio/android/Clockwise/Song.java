package com.peltalio.android.Clockwise;

import android.net.Uri;

/**
 * One song of the device's media store: its title and content URI.
 */
public class Song {
    private String title;
    private Uri uri;

    public Song(String title, Uri uri) {
        this.title = title;
        this.uri = uri;
    }

    public String getTitle() {
        return title;
    }

    public Uri getUri() {
        return uri;
    }
}
