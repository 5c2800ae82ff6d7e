/*
 * Takes the time chosen for automatic flashing and stores both its text and the next trigger time.
 * It then requests root, arms the flash alarm and shows a toast saying whether the alarm fires
 * today or tomorrow. The done flag lets the body run once per listener instance, so a repeated
 * onTimeSet call cannot store or schedule a second time.
 */
package unnamed;

import android.widget.TimePicker;
import android.widget.Toast;

import com.garvanix.cmromdownloader.Preferences;
import com.garvanix.cmromdownloaderadfree.R;

import java.util.Calendar;

final class FlashTimeSetListener implements android.app.TimePickerDialog.OnTimeSetListener
{
    FlashTimeSetListener(final FlashScheduleClickListener parent) {
        this.parent = parent;
        this.done = false;
    }
    
    public final void onTimeSet(final TimePicker timePicker, final int hourOfDay, final int minute) {
        if (!this.done) {
            // Only the hour and minute are replaced; the date, seconds and milliseconds stay from
            // now. Choosing the current minute, such as 10:15 at 10:15:30, therefore gives a time
            // that is not after the later getInstance() below, and it moves a day ahead.
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            final String timeText = Preferences.formatTime(hourOfDay, minute);
            // The summary and the stored text hold only the formatted hour and minute, and they do
            // not change when the date is shifted below.
            Preferences.getPreferenceStore(this.parent.parent.preferences).edit().putString("orarioSchedulingFlashLabel", timeText).commit();
            Preferences.getAutomaticFlashSchedulingPreference(this.parent.parent.preferences).setSummary(timeText);
            long timeInMillis = calendar.getTimeInMillis();
            String message = this.parent.parent.preferences.getString(R.string.schedulingStart);
            // A past time moves to the same time tomorrow, as the toast says.
            if (!calendar.after(Calendar.getInstance())) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                timeInMillis = calendar.getTimeInMillis();
                message = message + " " + this.parent.parent.preferences.getString(R.string.tomorrow);
            }
            else {
                message = message + " " + this.parent.parent.preferences.getString(R.string.today);
            }
            final String toastText = message + " " + this.parent.parent.preferences.getString(R.string.at) + " " + timeText;
            // lastCheckFlash receives the possibly shifted trigger time in milliseconds. This is
            // the same value that is passed to scheduleFlashAlarm.
            Preferences.getPreferenceStore(this.parent.parent.preferences).edit().putLong("lastCheckFlash", timeInMillis).commit();
            LineageUtils.requestRoot();
            LineageUtils.scheduleFlashAlarm(Preferences.getContext(this.parent.parent.preferences), timeInMillis, false);
            Toast.makeText(Preferences.getContext(this.parent.parent.preferences), toastText, Toast.LENGTH_SHORT).show();
            this.done = true;
        }
    }
    
    final FlashScheduleClickListener parent;
    boolean done;
}
