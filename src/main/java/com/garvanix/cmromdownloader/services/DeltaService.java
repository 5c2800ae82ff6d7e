package com.garvanix.cmromdownloader.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.delta.DeltaInfo;
import com.garvanix.cmromdownloaderadfree.R;

import java.util.ArrayList;

import unnamed.DeltaUpdateTask;
import unnamed.FileHandle;
import unnamed.LineageUtils;

/**
 * Started service that rebuilds the new build from the stored one and the downloaded deltas. The
 * work runs in DeltaUpdateTask on its own thread, under a partial wake lock and an ongoing
 * notification. Every outcome is broadcast locally with a result code (see MainBroadcastReceiver);
 * stopping the service ends the work before the next delta.
 */
public class DeltaService extends Service {
    private static final String ACTION_FINISHED = "com.sampledev.cmromdownloader.delta_service_finished";
    private static final String EXTRA_RESULT = "delta_service_result";

    private static final int NOTIFICATION_ID = 129001;
    private static final String CHANNEL_ID = "delta_progress";
    private Context appContext;
    private SharedPreferences preferences;
    private PowerManager.WakeLock wakeLock;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private volatile String sourceFileName;
    private volatile String[] temporaryFiles;
    private volatile boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name) + ":delta");
        // The task and DeltaCleaner acquire and release it too; without reference counting an
        // extra release is harmless.
        wakeLock.setReferenceCounted(false);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sourceFileName = intent.getStringExtra("source_file");
        ArrayList<DeltaInfo> deltas = intent.getParcelableArrayListExtra("list_deltainfo");
        running = true;
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        showNotification(getString(R.string.checkingMD5));
        new Thread(new DeltaUpdateTask(this, deltas), "DeltaUpdateTask").start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        deleteTemporaryFiles();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        notificationManager.cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The scratch files only live while a delta update runs, whatever way it ended.
     */
    private void deleteTemporaryFiles() {
        String[] names = temporaryFiles;
        if (names == null) {
            return;
        }
        for (String name : names) {
            FileHandle scratch = new FileHandle(appContext, LineageUtils.folderPrefix + "temp", name,
                    LineageUtils.isInternalStorage(preferences));
            if (scratch.exists()) {
                scratch.delete();
            }
        }
    }

    private void showNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.delta_notification_title), NotificationManager.IMPORTANCE_LOW));
        }
        if (notificationBuilder == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle(getString(R.string.delta_notification_title))
                    .setContentIntent(contentIntent)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setProgress(0, 0, true);
        }
        notificationBuilder.setContentText(text);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    public static Context getAppContext(DeltaService service) {
        return service.appContext;
    }

    public static SharedPreferences getPreferences(DeltaService service) {
        return service.preferences;
    }

    public static String getSourceFileName(DeltaService service) {
        return service.sourceFileName;
    }

    public static void setSourceFileName(DeltaService service, String fileName) {
        service.sourceFileName = fileName;
    }

    public static PowerManager.WakeLock getLock(DeltaService service) {
        return service.wakeLock;
    }

    /**
     * Names of the scratch files in the temp folder, deleted when the service ends.
     */
    public static void setTemporaryFiles(DeltaService service, String[] fileNames) {
        service.temporaryFiles = fileNames;
    }

    /**
     * False once the service has been stopped.
     */
    public static boolean isRunning(DeltaService service) {
        return service.running;
    }

    /**
     * Replaces the text of the ongoing notification while the service runs.
     */
    public static void updateNotification(DeltaService service, String text) {
        if (service.running) {
            service.showNotification(text);
        }
    }

    /**
     * Broadcasts a result code to MainActivity's receiver and writes it to the log.
     */
    public static void publishResult(DeltaService service, int result) {
        String line = "Delta service result: " + result;
        if (LineageUtils.logFilePath != null) {
            LineageUtils.appendLog(LineageUtils.logFilePath, line);
        } else {
            LineageUtils.printLog(line);
        }
        Intent intent = new Intent(ACTION_FINISHED);
        intent.putExtra(EXTRA_RESULT, result);
        LocalBroadcastManager.getInstance(service.appContext).sendBroadcast(intent);
    }
}
