package unnamed;

import android.app.Activity;
import android.preference.Preference;

import com.garvanix.cmromdownloader.Preferences;

/**
 * Picks the zip for additional slot 4.
 */
public final class PickAdditionalZip4ClickListener implements Preference.OnPreferenceClickListener
{
    public PickAdditionalZip4ClickListener(final Preferences preferences) {
        this.preferences = preferences;
    }

    public final boolean onPreferenceClick(final Preference preference) {
        // 192840 is the request code Preferences.onActivityResult maps to slot 4.
        LineageUtils.pickZipFile((Activity)Preferences.getContext(this.preferences), 192840);
        return true;
    }

    private final Preferences preferences;
}
