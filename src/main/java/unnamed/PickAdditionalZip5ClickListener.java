package unnamed;

import android.app.Activity;
import android.preference.Preference;

import com.garvanix.cmromdownloader.Preferences;

/**
 * Picks the zip for additional slot 5.
 */
public final class PickAdditionalZip5ClickListener implements Preference.OnPreferenceClickListener
{
    public PickAdditionalZip5ClickListener(final Preferences preferences) {
        this.preferences = preferences;
    }

    public final boolean onPreferenceClick(final Preference preference) {
        // 192841 is the request code Preferences.onActivityResult maps to slot 5.
        LineageUtils.pickZipFile((Activity)Preferences.getContext(this.preferences), 192841);
        return true;
    }

    private final Preferences preferences;
}
