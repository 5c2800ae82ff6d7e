/*
 * Runnable whose run posts a ShowRebootMessageRunnable to the UI thread, handing over this
 * object's activity, context and build file name for showing the reboot message and rebooting into
 * recovery.
 */
package unnamed;

import android.content.Context;

import com.garvanix.cmromdownloader.activities.MainActivity;

public final class RebootRunnable implements Runnable {
    final MainActivity activity;
    final Context context;
    final String buildFileName;

    public RebootRunnable(MainActivity activity, Context context, String buildFileName) {
        this.activity = activity;
        this.context = context;
        this.buildFileName = buildFileName;
    }

    @Override
    public final void run() {
        this.activity.runOnUiThread(new ShowRebootMessageRunnable(this));
    }
}
