package unnamed;

import android.app.Activity;
import android.preference.Preference;

import com.garvanix.cmromdownloader.Preferences;

/**
 * Picks the zip for additional slot 3.
 */
public final class PickAdditionalZip3ClickListener implements Preference.OnPreferenceClickListener
{
    public PickAdditionalZip3ClickListener(final Preferences preferences) {
        this.preferences = preferences;
    }

    public final boolean onPreferenceClick(final Preference preference) {
        // 192839 is the request code Preferences.onActivityResult maps to slot 3.
        LineageUtils.pickZipFile((Activity)Preferences.getContext(this.preferences), 192839);
        return true;
    }

    private final Preferences preferences;
}
