/*
 * Preference click handler that asks LineageUtils.pickZipFile to start a zip file pick. The
 * settings context must be an Activity, or the cast throws ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.preference.Preference;

import com.garvanix.cmromdownloader.Preferences;

public final class PickAdditionalZipClickListener implements Preference.OnPreferenceClickListener
{
    public PickAdditionalZipClickListener(final Preferences preferences) {
        this.preferences = preferences;
    }
    
    public final boolean onPreferenceClick(final Preference preference) {
        LineageUtils.pickZipFile((Activity)Preferences.getContext(this.preferences), 192837);
        return true;
    }

    private final Preferences preferences;
}
