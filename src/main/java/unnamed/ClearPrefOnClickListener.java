/*
 * Dialog button handler that deletes one stored preference key and then refreshes the
 * additional-zip summary for the request code given at construction.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.Preferences;

public final class ClearPrefOnClickListener implements android.content.DialogInterface.OnClickListener
{
    public ClearPrefOnClickListener(final Preferences preferences, final String key, final int requestCode) {
        this.preferences = preferences;
        this.key = key;
        this.requestCode = requestCode;
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // commit() finishes the write before returning, so the key is already gone from the store
        // when the summary refresh runs on the next line.
        Preferences.getPreferenceStore(this.preferences).edit().remove(this.key).commit();
        Preferences.updateAdditionalZipSummary(this.preferences, this.requestCode);
    }

    private final Preferences preferences;
    private final String key;
    private final int requestCode;
}
