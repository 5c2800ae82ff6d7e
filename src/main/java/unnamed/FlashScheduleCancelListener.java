/*
 * Unchecks the automatic flash scheduling switch when the flash time picker is cancelled, since no
 * time was stored for it.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.Preferences;

final class FlashScheduleCancelListener implements android.content.DialogInterface.OnCancelListener
{
    FlashScheduleCancelListener(final FlashScheduleClickListener parent) {
        this.parent = parent;
    }
    
    public final void onCancel(final DialogInterface dialogInterface) {
        Preferences.getAutomaticFlashSchedulingPreference(this.parent.parent.preferences).setChecked(false);
    }
    
    final FlashScheduleClickListener parent;
}
