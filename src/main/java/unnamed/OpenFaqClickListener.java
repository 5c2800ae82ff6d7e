/*
 * Preference click handler that opens the fixed FAQ page through LineageUtils.openUrl, passing the
 * context and the store. It returns true so the click counts as handled.
 */
package unnamed;

import android.net.Uri;
import android.preference.Preference;

import com.garvanix.cmromdownloader.Preferences;

public final class OpenFaqClickListener implements Preference.OnPreferenceClickListener
{
    public OpenFaqClickListener(final Preferences preferences) {
        this.preferences = preferences;
    }
    
    public final boolean onPreferenceClick(final Preference preference) {
        LineageUtils.openUrl(Preferences.getContext(this.preferences), Preferences.getPreferenceStore(this.preferences), Uri.parse("http://www.app-site.example/faq/faq.html"));
        return true;
    }

    private final Preferences preferences;
}
