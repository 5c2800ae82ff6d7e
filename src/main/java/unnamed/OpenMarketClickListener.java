/*
 * Preference click handler that opens a fixed store-details URI through LineageUtils.openUrl,
 * passing the context and the preference store along. It returns true as handled.
 */
package unnamed;

import android.net.Uri;
import android.preference.Preference;

import com.garvanix.cmromdownloader.Preferences;

public final class OpenMarketClickListener implements Preference.OnPreferenceClickListener
{
    public OpenMarketClickListener(final Preferences preferences) {
        this.preferences = preferences;
    }
    
    public final boolean onPreferenceClick(final Preference preference) {
        LineageUtils.openUrl(Preferences.getContext(this.preferences), Preferences.getPreferenceStore(this.preferences), Uri.parse("market://details?id=com.example.app"));
        return true;
    }

    private final Preferences preferences;
}
