/*
 * Preference click handler that sends a fixed profile page address, the settings context and the
 * preference store to LineageUtils.openUrl. It returns true to consume the click.
 */
package unnamed;

import android.net.Uri;
import android.preference.Preference;

import com.garvanix.cmromdownloader.Preferences;

public final class OpenGooglePlusClickListener implements Preference.OnPreferenceClickListener
{
    public OpenGooglePlusClickListener(final Preferences preferences) {
        this.preferences = preferences;
    }
    
    public final boolean onPreferenceClick(final Preference preference) {
        LineageUtils.openUrl(Preferences.getContext(this.preferences), Preferences.getPreferenceStore(this.preferences), Uri.parse("https://plus.google.com/000000000000000000000/"));
        return true;
    }

    private final Preferences preferences;
}
