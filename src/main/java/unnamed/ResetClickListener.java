/*
 * Dialog button handler that resets the storage location through Preferences.resetStorageLocation
 * and then dismisses the dialog. The reset therefore happens before the dialog closes.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.Preferences;

public final class ResetClickListener implements android.content.DialogInterface.OnClickListener
{
    public ResetClickListener(final Preferences preferences) {
        this.preferences = preferences;
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        Preferences.resetStorageLocation(this.preferences);
        dialogInterface.dismiss();
    }

    private final Preferences preferences;
}
