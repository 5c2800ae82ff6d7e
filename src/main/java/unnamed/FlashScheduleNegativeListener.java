/*
 * Cancel button of the automatic-flash warning. It cancels the dialog and unchecks the automatic
 * flash switch, undoing the check that onPreferenceChange had already accepted.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.Preferences;

final class FlashScheduleNegativeListener implements android.content.DialogInterface.OnClickListener
{
    FlashScheduleNegativeListener(final SettingsChangeListener parent) {
        this.parent = parent;
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.cancel();
        Preferences.getAutomaticFlashSchedulingPreference(this.parent.preferences).setChecked(false);
    }
    
    final SettingsChangeListener parent;
}
