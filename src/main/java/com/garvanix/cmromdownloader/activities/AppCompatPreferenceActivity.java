package com.garvanix.cmromdownloader.activities;

import android.preference.PreferenceActivity;

/**
 * Base class of the settings screen. It stays a plain PreferenceActivity and leaves the content
 * view alone: Preferences walks up from android.R.id.list to the platform's own LinearLayout and
 * puts its toolbar there, so no window decor of its own may be installed here.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
}
