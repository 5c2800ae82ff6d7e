/*
 * Shows the intro layout and hands this activity to the close and settings button listeners, which
 * can read it back as a Context through getContext.
 */
package com.garvanix.cmromdownloader.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garvanix.cmromdownloaderadfree.R;

import unnamed.IntroCloseListener;
import unnamed.IntroPreferencesListener;

/**
 * Welcome screen shown on the first launch. One button closes it, the other opens the settings.
 */
public class IntroTutorialActivity extends AppCompatActivity {
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_tutorial);
        context = this;
        findViewById(R.id.introCloseButton).setOnClickListener(new IntroCloseListener(this));
        findViewById(R.id.introPreferencesButton).setOnClickListener(new IntroPreferencesListener(this));
    }

    /**
     * Static so that listeners in another package can read the private field; it stays null until
     * onCreate sets it.
     */
    public static Context getContext(IntroTutorialActivity activity) {
        return activity.context;
    }
}
