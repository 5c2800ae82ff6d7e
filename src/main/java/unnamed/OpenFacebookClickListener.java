/*
 * Preference click handler that opens a fixed social page address through LineageUtils.openUrl,
 * together with the context and the preference store. It returns true so the click counts as
 * consumed.
 */
package unnamed;

import android.net.Uri;
import android.preference.Preference;

import com.garvanix.cmromdownloader.Preferences;

public final class OpenFacebookClickListener implements Preference.OnPreferenceClickListener
{
    public OpenFacebookClickListener(final Preferences preferences) {
        this.preferences = preferences;
    }
    
    public final boolean onPreferenceClick(final Preference preference) {
        LineageUtils.openUrl(Preferences.getContext(this.preferences), Preferences.getPreferenceStore(this.preferences), Uri.parse("http://www.facebook.com/pages/Example-App/000000000000000"));
        return true;
    }

    private final Preferences preferences;
}
