/*
 * Dialog button handler that stores -1 under "timestampLastBuildLabel" in the app preferences and
 * then cancels the backup notification.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.garvanix.cmromdownloader.activities.MainActivity;

public final class ResetTimestampListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final Context context;

    public ResetTimestampListener(MainActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // commit writes synchronously, so the value is saved before the notification is cancelled.
        MainActivity.getAppPreferences(this.activity).edit().putLong("timestampLastBuildLabel", -1L).commit();
        LineageUtils.cancelBackupNotification(this.context);
    }
}
