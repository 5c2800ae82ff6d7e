package unnamed;

import android.app.Activity;
import android.preference.Preference;

import com.garvanix.cmromdownloader.Preferences;

/**
 * Picks the zip for additional slot 2.
 */
public final class PickAdditionalZip2ClickListener implements Preference.OnPreferenceClickListener
{
    public PickAdditionalZip2ClickListener(final Preferences preferences) {
        this.preferences = preferences;
    }

    public final boolean onPreferenceClick(final Preference preference) {
        // 192838 is the request code Preferences.onActivityResult maps to slot 2.
        LineageUtils.pickZipFile((Activity)Preferences.getContext(this.preferences), 192838);
        return true;
    }

    private final Preferences preferences;
}
