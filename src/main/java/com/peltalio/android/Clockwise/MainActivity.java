package com.peltalio.android.Clockwise;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The main screen activity. It holds NewMainScreen and the screens opened from it in R.id.frag.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The icon font every icon TextView uses.
     */
    public static Typeface font;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        setContentView(R.layout.activity_main);

        // On a re-creation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.frag, new NewMainScreen()).commit();
        }
    }
}
