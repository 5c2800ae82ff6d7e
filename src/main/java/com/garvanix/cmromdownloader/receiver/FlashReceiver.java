package com.garvanix.cmromdownloader.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.services.DeltaService;
import com.garvanix.cmromdownloaderadfree.R;

import java.util.Calendar;

import unnamed.FileHandle;
import unnamed.FlashRunnable;
import unnamed.LineageUtils;
import unnamed.WakeLockHolder;

/**
 * Receiver that prepares the automatic flash.
 */
public class FlashReceiver extends BroadcastReceiver {

    /**
     * Set on every receive, before showNotification reads it.
     */
    public Class<?> activityClass;

    @Override
    public void onReceive(Context context, Intent intent) {

        LineageUtils.appendLog(LineageUtils.logFilePath, "Entro flash receiver");

        activityClass = MainActivity.class;
        LineageUtils.notificationActivity = activityClass;
        LineageUtils.flashReceiver = FlashReceiver.class;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // set new check time
        long newCheckTime = Calendar.getInstance().getTimeInMillis();
        // Saved first, so the check time is recorded even when no flash follows.
        preferences.edit().putLong("lastCheckFlash", newCheckTime).commit();

        // set other automatic check
        long intervalMillis = LineageUtils.getCheckIntervalMillis(preferences.getString("updateFreq","5"));

        // get previous alarm label
        boolean isFlashResched = intent.getBooleanExtra("isFlashRinviatoLabel", false);

        // The next regular alarm is one interval after this flash's slot; a flash put off during a
        // call comes 10 minutes after its slot. The retry alarm (below) replaces the regular one,
        // as both use the same PendingIntent, so the regular one is set again on every run.
        long nextFlash = newCheckTime + intervalMillis - (isFlashResched ? 10*60*1000 : 0);

        // schedule next alarm
        LineageUtils.scheduleFlashAlarm(context, nextFlash, false);

        // if the phone is idle
        if (LineageUtils.isPhoneIdle(context)) {

            // flash only if the last downloaded build is newer than the installed one
            long timestamp = preferences.getLong("timestampLastBuildLabel", -1);
            if (timestamp != -1) {

                // The downloaded build must be later than the installed build date plus the
                // changelog window. The values are compared as they are, so they must share one
                // unit.
                if (timestamp > LineageUtils.getBuildDateUtc() + LineageUtils.getChangelogWindowSeconds()) {

                    LineageUtils.appendLog(LineageUtils.logFilePath, "Flash - entro 1");

                    String fileName = preferences.getString("nameFile", "");

                    // if there is a file to flash and if isn't gapps and it's not downloading files
                    long idDownload = preferences.getLong("idDownloadLabel", -1);
                    // No flash while the saved download or DeltaService is running. A notification
                    // says the file is still downloading.
                    boolean serviceRunning = LineageUtils.isServiceRunning(context, idDownload, DeltaService.class);
                    if (!serviceRunning) {

                        // An empty name, or one starting with "gapps", is skipped without any
                        // notification.
                        if (!fileName.equals("") && !fileName.startsWith("gapps")) {

                            LineageUtils.appendLog(LineageUtils.logFilePath, "Flash - entro 2");

                            // flash only if the version of the file to be flashed is the same from the one that is running
                            String versionToFlash = LineageUtils.getVersionPart(fileName);
                            String lineageVersion = LineageUtils.getLineageVersion();

                            // Only a file whose version part equals the running version is
                            // flashed.
                            if (versionToFlash.equals(lineageVersion)) {

                                boolean internalStorage = LineageUtils.isInternalStorage(preferences);
                                FileHandle fileToFlash = new FileHandle(context, LineageUtils.appFolderName, fileName, internalStorage);

                                LineageUtils.appendLog(LineageUtils.logFilePath, "Flash - entro 3");

                                // A missing file ends here with no notification.
                                if (fileToFlash.exists()) {

                                    LineageUtils.appendLog(LineageUtils.logFilePath, "Flash - entro 4");

                                    boolean safeBattery = preferences.getBoolean("safeBattery", true);

                                    if (LineageUtils.isBatterySufficient(context, safeBattery)) {

                                        // launch notification
                                        showNotification(context, context.getString(R.string.automaticFlashIn2Minutes), true, true);

                                        // A lock left from an earlier flash is released before the
                                        // reference is replaced. Otherwise it would stay held with
                                        // nothing pointing to it.
                                        if (WakeLockHolder.wakeLock != null) {

                                            WakeLockHolder.wakeLock.release();

                                        }

                                        // acquire wake lock
                                        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                                        // The lock turns the screen on when acquired and keeps it
                                        // lit briefly after release. acquire() has no timeout, so
                                        // the lock is held until something releases it.
                                        int wakeLockFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP;
                                        WakeLockHolder.wakeLock = powerManager.newWakeLock(wakeLockFlags, context.getString(R.string.app_name));

                                        WakeLockHolder.wakeLock.acquire();

                                        LineageUtils.appendLog(LineageUtils.logFilePath, "Flash - entro 5");

                                        // open activity with information about the version to be flashed
                                        boolean activityOpen = preferences.getBoolean("flashIfVoteHigherThan", true);
                                        if (activityOpen) {

                                            LineageUtils.openVotedBuildActivity(context, fileName);

                                        }

                                        // flash after 2 minutes
                                        FlashRunnable flashRunnable = new FlashRunnable(this,preferences,context);
                                        Handler handler = new Handler();
                                        handler.postDelayed(flashRunnable, 120000);

                                    } else {

                                        // if the battery is not sufficient, show notification
                                        LineageUtils.showUpdateNotification(context, context.getString(R.string.insufficientBattery));
                                    }
                                }
                            } else {

                                LineageUtils.showUpdateNotification(context, context.getString(R.string.differentAndroidVersion));
                            }
                        }

                    } else {

                        showNotification(context, context.getString(R.string.fileToFlashIsInDownloading), false, false);
                    }

                } else {

                    LineageUtils.showUpdateNotification(context, context.getString(R.string.noNewBuildToFlash));
                }
            }

        } else {

            // When the phone isn't idle, the flash alarm is cancelled and one retry is set 600 000
            // ms out.
            LineageUtils.cancelFlashAlarm(context);

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MILLISECOND, 10*60*1000);

            // other alarm in 10 minutes
            LineageUtils.scheduleFlashAlarm(context, calendar.getTimeInMillis(), true);

        }
    }


    /**
     * The fixed id means every call replaces the previous notification from this method.
     */
    private void showNotification(Context context, String text, boolean isAutoFlash, boolean vibrate) {

        // open the activity
        Intent intent = new Intent(context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // create notification
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.notification);
        builder.setAutoCancel(true);
        builder.setTicker(text);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(context.getString(R.string.app_name));

        if (vibrate) {

            // The pattern alternates off and on: wait 2000 ms, then vibrate 3000 ms. Only
            // notifications asked to vibrate do so.
            long[] vibration = new long[] {2000, 3000};
            builder.setVibrate(vibration);

        }

        builder.setContentText(text);

        if (isAutoFlash) {

            intent.putExtra("cancelAutoFlashROM", true);
            // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the
            // cancel extra is the current one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Below API 16 there are no notification actions. Tapping the notification itself
            // cancels, and the text says so.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){

                builder.addAction(0, context.getString(R.string.cancel), pendingIntent);

            } else {

                builder.setContentIntent(pendingIntent);
                builder.setContentText(text + ". "+ context.getString(R.string.clickToCancelFlash));

            }
        }
        notificationManager.notify(172635, builder.getNotification());

    }
}
