/*
 * Unchecks the scheduling switch when its time picker is cancelled, because SettingsChangeListener
 * had already accepted the check before any time was picked.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.Preferences;

final class ScheduleCancelListener implements android.content.DialogInterface.OnCancelListener
{
    ScheduleCancelListener(final SettingsChangeListener parent) {
        this.parent = parent;
    }
    
    public final void onCancel(final DialogInterface dialogInterface) {
        Preferences.getSchedulingPreference(this.parent.preferences).setChecked(false);
    }
    
    final SettingsChangeListener parent;
}
