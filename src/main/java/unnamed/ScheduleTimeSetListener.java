/*
 * Takes the time chosen for scheduled checks. It stores the time, updates the scheduling summary,
 * arms an exact alarm and shows a toast naming today or tomorrow. The done flag lets the body run
 * once per listener instance, so a repeated callback cannot schedule twice.
 */
package unnamed;

import android.widget.TimePicker;
import android.widget.Toast;

import com.garvanix.cmromdownloader.Preferences;
import com.garvanix.cmromdownloaderadfree.R;

import java.util.Calendar;

final class ScheduleTimeSetListener implements android.app.TimePickerDialog.OnTimeSetListener
{
    ScheduleTimeSetListener(final SettingsChangeListener parent) {
        this.parent = parent;
        this.done = false;
    }
    
    public final void onTimeSet(final TimePicker timePicker, final int hourOfDay, final int minute) {
        if (!this.done) {
            // Only the hour and minute are set; the date, seconds and milliseconds stay from now.
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            final String timeText = Preferences.formatTime(hourOfDay, minute);
            // orarioSchedulingLabel2 keeps the unshifted chosen time, while lastCheck below gets
            // the time that is actually scheduled.
            Preferences.getPreferenceStore(this.parent.preferences).edit().putLong("orarioSchedulingLabel2", calendar.getTimeInMillis()).commit();
            Preferences.getSchedulingPreference(this.parent.preferences).setSummary(timeText);
            long timeInMillis = calendar.getTimeInMillis();
            String message = this.parent.preferences.getString(R.string.schedulingStart);
            // A time that is not after now is pushed forward by the stored check interval, and the
            // calendar itself is left as it is. For example, 08:00 picked at 09:00 with an
            // interval of 86,400,000 ms is scheduled for 08:00 the next day.
            if (!calendar.after(Calendar.getInstance())) {
                timeInMillis = calendar.getTimeInMillis() + Preferences.getCheckInterval(this.parent.preferences);
                message = message + " " + this.parent.preferences.getString(R.string.tomorrow);
            }
            else {
                message = message + " " + this.parent.preferences.getString(R.string.today);
            }
            final String toastText = message + " " + this.parent.preferences.getString(R.string.at) + " " + timeText;
            // lastCheck is the base that SettingsChangeListener adds the new interval to when the
            // update frequency changes.
            Preferences.getPreferenceStore(this.parent.preferences).edit().putLong("lastCheck", timeInMillis).commit();
            LineageUtils.scheduleExactAlarm(Preferences.getContext(this.parent.preferences), timeInMillis);
            Toast.makeText(Preferences.getContext(this.parent.preferences), toastText, Toast.LENGTH_SHORT).show();
            this.done = true;
        }
    }
    
    final SettingsChangeListener parent;
    boolean done;
}
