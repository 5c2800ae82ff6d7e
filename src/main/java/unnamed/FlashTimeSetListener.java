package unnamed;

import android.widget.TimePicker;
import android.widget.Toast;

import com.garvanix.cmromdownloader.Preferences;
import com.garvanix.cmromdownloaderadfree.R;

import java.util.Calendar;

/**
 * Like ScheduleTimeSetListener but for the flash alarm. The time is stored as formatted text
 * rather than millis, and done makes repeated onTimeSet calls no-ops.
 */
final class FlashTimeSetListener implements android.app.TimePickerDialog.OnTimeSetListener
{
    FlashTimeSetListener(final FlashScheduleClickListener parent) {
        this.parent = parent;
        this.done = false;
    }
    
    public final void onTimeSet(final TimePicker timePicker, final int n, final int n2) {
        if (!this.done) {
            final Calendar instance = Calendar.getInstance();
            instance.set(Calendar.HOUR_OF_DAY, n);
            instance.set(Calendar.MINUTE, n2);
            final String formatTime = Preferences.formatTime(n, n2);
            Preferences.getPreferenceStore(this.parent.parent.preferences).edit().putString("orarioSchedulingFlashLabel", formatTime).commit();
            Preferences.getAutomaticFlashSchedulingPreference(this.parent.parent.preferences).setSummary((CharSequence)formatTime);
            long timeInMillis = instance.getTimeInMillis();
            String s = this.parent.parent.preferences.getString(R.string.schedulingStart);
            // A past time moves to the same time tomorrow, as the toast says.
            if (!instance.after(Calendar.getInstance())) {
                instance.add(Calendar.DAY_OF_MONTH, 1);
                timeInMillis = instance.getTimeInMillis();
                s = String.valueOf(s) + " " + this.parent.parent.preferences.getString(R.string.tomorrow);
            }
            else {
                s = String.valueOf(s) + " " + this.parent.parent.preferences.getString(R.string.today);
            }
            final String string = String.valueOf(s) + " " + this.parent.parent.preferences.getString(R.string.at) + " " + formatTime;
            // lastCheckFlash holds the first flash alarm time. requestRoot runs before the alarm
            // is scheduled.
            Preferences.getPreferenceStore(this.parent.parent.preferences).edit().putLong("lastCheckFlash", timeInMillis).commit();
            LineageUtils.requestRoot();
            LineageUtils.scheduleFlashAlarm(Preferences.getContext(this.parent.parent.preferences), timeInMillis, false);
            Toast.makeText(Preferences.getContext(this.parent.parent.preferences), (CharSequence)string, 0).show();
            this.done = true;
        }
    }
    
    final FlashScheduleClickListener parent;
    boolean done;
}
