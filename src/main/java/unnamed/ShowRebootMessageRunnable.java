/*
 * UI-thread step posted by RebootRunnable: it shows the main activity's progress dialog with the
 * going-to-reboot message, then calls rebootToRecovery with the build file name and app
 * preferences, reading the activity, context and name from that RebootRunnable.
 */
package unnamed;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloaderadfree.R;

final class ShowRebootMessageRunnable implements Runnable {
        final RebootRunnable runnable;

        ShowRebootMessageRunnable(final RebootRunnable runnable) {
            super();
            this.runnable = runnable;
        }

        @Override
        public final void run() {
            MainActivity.getProgressDialog(this.runnable.activity).show();
            MainActivity.getProgressDialog(this.runnable.activity).setMessage(this.runnable.activity.getString(R.string.goingToReboot));
            LineageUtils.rebootToRecovery(this.runnable.context, this.runnable.buildFileName, MainActivity.getAppPreferences(this.runnable.activity));
        }
}
