package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;

import com.garvanix.cmromdownloader.models.UpdateInfo;
import com.garvanix.cmromdownloader.receiver.CheckBuildReceiver;
import com.garvanix.cmromdownloaderadfree.R;

import java.util.Calendar;

/**
 * Scheduled update check. It takes locks, queries the server, schedules the next check and may
 * start the download.
 */
public final class CheckBuildTask extends AsyncTask<Void, Void, Void> {

    Context context;
    final CheckBuildReceiver receiver;
    int status;

    public CheckBuildTask(CheckBuildReceiver receiver, Context context) {
        super();
        this.receiver = receiver;
        //save context parameter in a field, to be used in the callbacks
        this.context = context;
    }

    /**
     * Runs on the main thread before doInBackground. Locks are taken only on Wi-Fi; otherwise the
     * holders keep whatever they held, and releaseLocks still runs in onPostExecute.
     */
    @Override
    protected void onPreExecute() {
        //call super implementation
        super.onPreExecute();
        //build appropriate wake lock
        if (LineageUtils.isWifiConnected(context)) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            WakeLockManager.cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getString(R.string.app_name));
            if (!WakeLockManager.cpuWakeLock.isHeld()) {
                WakeLockManager.cpuWakeLock.acquire();
            }
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // A high-performance Wi-Fi lock keeps the radio active for the check. It is tagged
            // with the app name, like the wake lock.
            WakeLockManager.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, context.getString(R.string.app_name));
            if (!WakeLockManager.wifiLock.isHeld()) {
                WakeLockManager.wifiLock.acquire();
            }
        }
        LineageUtils.appendLog(LineageUtils.logFilePath, "-------------------------\n" + "Entro check build");
    }

    @Override
    protected Void doInBackground(Void... params) {
        //read prefs to check selected release type
        SharedPreferences sharedPref = CheckBuildReceiver.getPreferences(receiver);
        // Values other than "Nightly" and "Snapshot" leave LineageUtils.buildType as it was.
        //get preference
        String release = sharedPref.getString("release", "Nightly");
        //update build type
        if (release.equals("Nightly")) {
            LineageUtils.buildType = "nightly";
        } else if (release.equals("Snapshot")) {
            LineageUtils.buildType = "snapshot";
        }
        //retrieve information on new updates from server, saving timestamp and download link in static variables
        status = LineageUtils.checkForUpdate();
        //if enabled and we found a build
        if (LineageUtils.autoDeleteEnabled && status == 0) {
            //fetch delta builds
            CheckBuildReceiver.setDeltaInfos(receiver, LineageUtils.fetchDeltaInfos());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        // keepLocks starts true and stays so only on the path that hands the build to
        // handleUpdateDownload. locksStillNeeded copies it only when a download link came back, so
        // every other path releases the locks at the end. status 0 means a new build was found.
        boolean keepLocks = true;
        boolean locksStillNeeded = false;
        LineageUtils.printLog("Arrivo -1");
        //update last check time
        long timestamp = Calendar.getInstance().getTimeInMillis();
        SharedPreferences preferences = CheckBuildReceiver.getPreferences(receiver);
        // commit writes synchronously before the next alarm is set.
        preferences.edit().putLong("lastCheck", timestamp).commit();
        long millis = LineageUtils.getCheckIntervalMillis(CheckBuildReceiver.getPreferences(receiver).getString("updateFreq", "5"));
        // The next regular check is scheduled on every outcome, counted from this run. Retries
        // below add a separate alarm.
        LineageUtils.scheduleExactAlarm(context, timestamp + millis);
        //check for network availability
        if (LineageUtils.isNetworkAvailable(context)) {
            LineageUtils.printLog("Arrivo 0");
            //if a download link was retrieved
            // By this check: checkForUpdate gives 0 or -2 once it has stored the link, and a link
            // left by an earlier check stays in LineageUtils.downloadUrl when this one fails.
            if (status == 0 || status == -2) {
                LineageUtils.printLog("Arrivo 1");
                //if new build is available
                if (status == 0) {
                    LineageUtils.printLog("Arrivo 2");
                    //check setting for only alert if wifi is connected
                    // Stored in LineageUtils.downloadOnWifi for the download step.
                    LineageUtils.downloadOnWifi = preferences.getBoolean("forcingWiFi", true);
                    // Only behaviour "2", the default, downloads automatically. Any other value
                    // only notifies and releases the locks.
                    String comportamento = preferences.getString("comportamento", "2");
                    //build notification
                    LineageUtils.showUpdateNotification(context, context.getString(R.string.newBuild_notification));
                    //write in log
                    LineageUtils.appendLog(LineageUtils.logFilePath, "Nuova build trovata");
                    //act according to behaviour setting
                    if (comportamento.equals("2")) {
                        //check if file is already downloaded
                        FileHandle checker = new FileHandle(context, LineageUtils.appFolderName,
                                LineageUtils.downloadFileName, LineageUtils.isInternalStorage(CheckBuildReceiver.getPreferences(receiver)));
                        //if file is not downloaded yet
                        if (!checker.exists()) {
                            LineageUtils.printLog("Arrivo 3");
                            // Checked before any automatic download starts.
                            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                //display alert to inform user that sd card cant be accessed
                                LineageUtils.showUpdateNotification(context, context.getString(R.string.alert_sdcard));
                                keepLocks = false;
                            } else if (LineageUtils.autoDeleteEnabled && CheckBuildReceiver.getDeltaInfos(receiver) == null) {
                                //no delta builds available
                                LineageUtils.showUpdateNotification(context, context.getString(R.string.unableToRetrieveDeltaInfo));
                                keepLocks = false;
                            } else {
                                // With auto-delete on, this path is reached only when delta infos
                                // exist.
                                LineageUtils.handleUpdateDownload(context, new UpdateInfo(LineageUtils.downloadFileName, LineageUtils.latestBuildDate, LineageUtils.downloadUrl, null),
                                        LineageUtils.autoDeleteEnabled, false, CheckBuildReceiver.getDeltaInfos(receiver), null);
                            }
                        } else {
                            // The file is already there, so the flash notification is shown
                            // instead of downloading again.
                            LineageUtils.showFlashNotification(context, context.getString(R.string.warning_fileStillDownloaded), true,
                                    LineageUtils.downloadFileName, CheckBuildReceiver.getPreferences(receiver));
                            keepLocks = false;
                        }
                    } else {
                        keepLocks = false;
                    }
                } else {
                    LineageUtils.appendLog(LineageUtils.logFilePath, "Nessuna nuova build trovata");
                    keepLocks = false;
                }
                //reset retry counter after a successful check
                // Any check that returned a download link resets the retry counter, whether or not
                // a build was found.
                CheckBuildReceiver.getPreferences(receiver).edit().putInt("numberRetryCheckLabel", 0).commit();
                locksStillNeeded = keepLocks;
            } else //if we got no download link
            {
                //build notification advertising that update check has failed
                LineageUtils.showUpdateNotification(context, context.getString(R.string.error_retry));
                //check number of pending current retry
                int retry = CheckBuildReceiver.getPreferences(receiver).getInt("numberRetryCheckLabel", 0);
                //if fewer than 2 retries were done
                if (retry < 2) {
                    // Retries work like this: counter 0 retries and saves 1; counter 1 retries and
                    // saves 2. On the third failure in a row no extra alarm is set, and only the
                    // regular one remains until a successful check resets the counter.
                    Calendar calendar = Calendar.getInstance();
                    //wait three minutes
                    calendar.add(Calendar.MINUTE, 3);
                    //programm the next check
                    LineageUtils.scheduleAlarm(context, calendar.getTimeInMillis());
                    //increment number of current pending retries
                    retry += 1;
                    //save number of pending retries
                    CheckBuildReceiver.getPreferences(receiver).edit().putInt("numberRetryCheckLabel", retry).commit();
                }
            }
        } else //if we got no network
        {
            //so we inform user that update check has failed for network unavailability
            LineageUtils.showUpdateNotification(context, context.getString(R.string.error_noConnection));
        }
        //release locks unless they are still needed
        if (!locksStillNeeded) {
            // Done last, so the locks are held until all alarms and preferences are written.
            WakeLockManager.releaseLocks();
        }
        super.onPostExecute(param);
    }
}
