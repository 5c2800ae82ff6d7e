/*
 * Preference click handler that opens a fixed logs web address through LineageUtils.openUrl with
 * the context and the preference store. It returns true to consume the click.
 */
package unnamed;

import android.net.Uri;
import android.preference.Preference;

import com.garvanix.cmromdownloader.Preferences;

public final class OpenLogsClickListener implements Preference.OnPreferenceClickListener
{
    public OpenLogsClickListener(final Preferences preferences) {
        this.preferences = preferences;
    }
    
    public final boolean onPreferenceClick(final Preference preference) {
        LineageUtils.openUrl(Preferences.getContext(this.preferences), Preferences.getPreferenceStore(this.preferences), Uri.parse("https://logs.example/"));
        return true;
    }

    private final Preferences preferences;
}
