/*
 * Preference click handler that opens a fixed profile address through LineageUtils.openUrl with
 * the settings context and the store. It returns true so the click is consumed.
 */
package unnamed;

import android.net.Uri;
import android.preference.Preference;

import com.garvanix.cmromdownloader.Preferences;

public final class OpenTwitterClickListener implements Preference.OnPreferenceClickListener
{
    public OpenTwitterClickListener(final Preferences preferences) {
        this.preferences = preferences;
    }
    
    public final boolean onPreferenceClick(final Preference preference) {
        LineageUtils.openUrl(Preferences.getContext(this.preferences), Preferences.getPreferenceStore(this.preferences), Uri.parse("http://twitter.com/#!/exampleuser"));
        return true;
    }

    private final Preferences preferences;
}
