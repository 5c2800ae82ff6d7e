/*
 * Runs the auto-flash step for FlashReceiver. If LineageUtils.shouldFlashByVote accepts the
 * build's rating, it reads the stored last-build timestamp and file name from preferences and
 * reboots to recovery with that file. A rejected rating posts a notification instead. Both paths
 * end by releasing WakeLockHolder.wakeLock if held and then clearing the field.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvanix.cmromdownloader.receiver.FlashReceiver;
import com.garvanix.cmromdownloaderadfree.R;

public final class FlashRunnable implements Runnable {

    final FlashReceiver receiver;
    final SharedPreferences preferences;
    final Context context;

    public FlashRunnable(FlashReceiver receiver, SharedPreferences preferences, Context context) {
        super();
        this.receiver = receiver;
        this.preferences = preferences;
        this.context = context;
    }

    @Override
    public void run() {
        //flash only if the build vote is acceptable
        boolean acceptable = LineageUtils.shouldFlashByVote(preferences);
        if (acceptable) {
            LineageUtils.appendLog(LineageUtils.logFilePath, "Flash - entro voto accettato");
            long prossima = preferences.getLong("timestampLastBuildLabel", -1);
            String nameFile = preferences.getString("nameFile", "non_settato");
            // -1 is the default when no last-build timestamp was stored, so an accepted vote
            // without a timestamp skips the reboot and only releases the lock.
            if (prossima != -1) {
                //flash
                LineageUtils.appendLog(LineageUtils.logFilePath, "Eseguo l'auto-flash");
                LineageUtils.rebootToRecovery(context, nameFile, preferences);
            }
        } else {
            LineageUtils.showUpdateNotification(context, context.getString(R.string.voteBuildTooLow));
        }
        //release wake lock
        if (WakeLockHolder.wakeLock.isHeld()) {
            WakeLockHolder.wakeLock.release();
        }
        WakeLockHolder.wakeLock = null;
    }
}
