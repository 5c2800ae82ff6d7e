/*
 * Dialog button handler that cancels the dialog it belongs to instead of merely dismissing it, so
 * any OnCancelListener attached to that dialog also runs.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.Preferences;

public final class CancelDialogListener implements android.content.DialogInterface.OnClickListener
{
    public CancelDialogListener(final Preferences preferences) {
        this.preferences = preferences;
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.cancel();
    }

    private final Preferences preferences;
}
