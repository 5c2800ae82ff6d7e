/*
 * OK button of the automatic-flash warning. It opens a 24-hour time picker starting at 00:00. A
 * chosen time goes to FlashTimeSetListener, and a cancel goes to FlashScheduleCancelListener,
 * which unchecks the switch again.
 */
package unnamed;

import android.app.TimePickerDialog;
import android.content.DialogInterface;

import com.garvanix.cmromdownloader.Preferences;

final class FlashScheduleClickListener implements android.content.DialogInterface.OnClickListener
{
    FlashScheduleClickListener(final SettingsChangeListener parent) {
        this.parent = parent;
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final TimePickerDialog timePickerDialog = new TimePickerDialog(Preferences.getContext(this.parent.preferences), new FlashTimeSetListener(this), 0, 0, true);
        timePickerDialog.setOnCancelListener(new FlashScheduleCancelListener(this));
        timePickerDialog.show();
    }
    
    final SettingsChangeListener parent;
}
