package unnamed;

import android.app.Activity;
import android.preference.Preference;

import com.garvanix.cmromdownloader.Preferences;

/**
 * Picks the zip for additional slot 6.
 */
public final class PickAdditionalZip6ClickListener implements Preference.OnPreferenceClickListener
{
    public PickAdditionalZip6ClickListener(final Preferences preferences) {
        this.preferences = preferences;
    }

    public final boolean onPreferenceClick(final Preference preference) {
        // 192842 is the request code Preferences.onActivityResult maps to slot 6.
        LineageUtils.pickZipFile((Activity)Preferences.getContext(this.preferences), 192842);
        return true;
    }

    private final Preferences preferences;
}
