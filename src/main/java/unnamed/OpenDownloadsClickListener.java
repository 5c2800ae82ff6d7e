/*
 * Preference click handler that passes a fixed downloads web address, the settings context and the
 * preference store to LineageUtils.openUrl. It returns true to mark the click as handled.
 */
package unnamed;

import android.net.Uri;
import android.preference.Preference;

import com.garvanix.cmromdownloader.Preferences;

public final class OpenDownloadsClickListener implements Preference.OnPreferenceClickListener
{
    public OpenDownloadsClickListener(final Preferences preferences) {
        this.preferences = preferences;
    }
    
    public final boolean onPreferenceClick(final Preference preference) {
        LineageUtils.openUrl(Preferences.getContext(this.preferences), Preferences.getPreferenceStore(this.preferences), Uri.parse("http://download.lineageos.org/"));
        return true;
    }

    private final Preferences preferences;
}
