/*
 * Handles the system's download-complete broadcast for the one download whose id the app saved
 * under idDownloadLabel. It looks up that download's status. On success it checks a full build
 * (package signature on LineageOS, else a stored MD5), copies the file to external storage when
 * that is chosen, and reports through notifications and an in-app broadcast. A delta is put in a
 * temp folder and passed to the delta service. On failure it removes the download, clears the
 * saved build and may retry. Every handled case then closes the cursor, releases wake locks and
 * clears the saved id.
 */
package com.garvanix.cmromdownloader.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.RecoverySystem;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.delta.DeltaInfo;
import com.garvanix.cmromdownloaderadfree.R;

import java.io.File;
import java.util.ArrayList;

import unnamed.DeltaCleaner;
import unnamed.FileHandle;
import unnamed.HashUtils;
import unnamed.LineageUtils;
import unnamed.StoragePaths;
import unnamed.WakeLockManager;

/**
 * Class that is executed when the OS detects a download complete
 */
public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // set values initially
        LineageUtils.notificationActivity = MainActivity.class;
        // Set before any branch, because sendDownloadResult builds its intent from
        // notificationActivity.
        LineageUtils.alarmReceiver = CheckBuildReceiver.class;

        String action = intent.getAction();

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // get download id previously saved from shared preferences
            long previousDownload = preferences.getLong("idDownloadLabel", -1);

            // get download id notified by the system from the intent extras
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            // Other apps' downloads, or a completion with no saved id, are ignored; -1 marks
            // "none" on both sides.
            if (previousDownload!=-1 && downloadId!=-1 && previousDownload == downloadId) {

                boolean isDelta = false;

                // query download status
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor cursor = dm.query(query);
                // No row for the id sends result 1, and the cleanup below still runs.
                if (cursor != null && cursor.moveToFirst()) {

                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);
                    // The description column of the download holds the build's file name, which
                    // drives the paths, the delta check and the gapps check.
                    String filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                    boolean lineageDevice = LineageUtils.isLineageDevice();
                    // Set here so the delta step after the cursor block sees it. It stays false
                    // when no row was found, and a failed download clears it.
                    isDelta = LineageUtils.isDeltaName(filename);

                    if (DownloadManager.STATUS_SUCCESSFUL == status) {

                        String pathDir = StoragePaths.getStorageDirectory(0);

                        // Starts true so that a delta or a non-LineageOS device, which skip
                        // signature checking, is not marked invalid by this flag.
                        boolean zipVerified = true;

                        if (lineageDevice && !isDelta) {

                            // verify zip
                            File fileToBeVerified = new File(pathDir + LineageUtils.folderPrefix + filename);
                            try {

                                // Throws when the signature does not check out against the
                                // system's certificates; the catch turns that into zipVerified =
                                // false.
                                RecoverySystem.verifyPackage(fileToBeVerified, null, null);

                            } catch (Exception e) {

                                e.printStackTrace();
                                zipVerified = false;

                            }
                        }

                        FileHandle newFile;
                        if (!isDelta) {

                            newFile = new FileHandle(context, LineageUtils.appFolderName, filename, LineageUtils.isInternalStorage(preferences));
                        } else {

                            // A delta goes to a temp folder under the prefix rather than the app
                            // folder.
                            String tempFolder = LineageUtils.folderPrefix + "temp";
                            newFile = new FileHandle(context, tempFolder, filename, LineageUtils.isInternalStorage(preferences));
                        }

                        if (!LineageUtils.isInternalStorage(preferences)) {

                            // copy zip to the selected storage
                            LineageUtils.showUpdateNotification(context, context.getString(R.string.copyingFile));

                            try {

                                // The true flag points at internal storage, where the download
                                // landed, as the copy source.
                                FileHandle oldFile = new FileHandle(context, LineageUtils.appFolderName, filename, true);
                                long dimZip = oldFile.length();
                                // The copy needs strictly more free space than the file: a 900 MB
                                // zip copies with 1 GB free but not with 900 MB free. Without
                                // room, only a toast is shown and the file stays where it is.
                                if (dimZip < LineageUtils.getFreeSpace(LineageUtils.getStoragePath(context, preferences))) {

                                    DeltaCleaner.copyFile(oldFile, newFile);

                                    // delete the download folder
                                    DeltaCleaner.deleteFolder(new File(pathDir + LineageUtils.folderPrefix));

                                } else {

                                    // if there isn't enough free space in select storage, error
                                    Toast.makeText(context, context.getString(R.string.notEnoughFreeSpaceExternalStorage), Toast.LENGTH_LONG).show();

                                }

                            } catch (Exception e) {

                                e.printStackTrace();
                                Toast.makeText(context, context.getString(R.string.errorWhileCopying), Toast.LENGTH_LONG).show();

                            }
                        }

                        if (!isDelta) {

                            LineageUtils.showUpdateNotification(context, context.getString(R.string.checkingMD5));

                            // Stays null when no MD5 is stored or hashing throws, so on LineageOS
                            // only the signature check can then pass.
                            String md5Calc = null;

                            // obtain MD5 preference
                            String md5Pref = preferences.getString("md5Pref", "");

                            // if there is a MD5
                            if (!md5Pref.equals("")) {

                                // get md5
                                try {

                                    md5Calc = HashUtils.computeMd5(newFile.openInputStream());

                                } catch (Exception e) {

                                    e.printStackTrace();

                                }
                            }

                            // if the device is LineageOS
                            if (lineageDevice) {

                                // Either check is enough: a zip that fails signature checking
                                // still passes if its MD5 equals the stored one.
                                if (zipVerified || (md5Calc != null && md5Calc.equals(md5Pref))) {

                                    // valid zip or MD5
                                    LineageUtils.showFlashNotification(context, context.getString(R.string.checkMD5_ok), true, filename, preferences);

                                    // A gapps package is not a build, so it does not trigger
                                    // cleanup of older builds.
                                    if(!filename.contains("gapps")) {

                                        // delete other old builds
                                        LineageUtils.cleanupOldBuilds(context, preferences, filename);

                                    }

                                    // Result 0 is sent only here, after a successful check on
                                    // LineageOS.
                                    sendDownloadResult(context, 0);

                                } else {

                                    // if not valid, remove the download
                                    LineageUtils.showFlashNotification(context, context.getString(R.string.checkMD5_redownload), false, filename, preferences);

                                    // delete saved information
                                    LineageUtils.resetLastBuild(preferences);

                                    // Removing the download from DownloadManager drops the failed
                                    // file along with its entry.
                                    dm.remove(downloadId);
                                }

                            } else {

                                // noLAOS
                                LineageUtils.showFlashNotification(context, context.getString(R.string.noLAOS_cantVerifyZip), false, filename, preferences);
                            }

                            // Resets the stored retry count after any full build finishes
                            // downloading, whatever the check result.
                            preferences.edit().putInt("numberRetryDownloadLabel", 0).commit();
                        }

                    } else if (DownloadManager.STATUS_FAILED == status) {

                        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        LineageUtils.printLog("Reason: " + reason);

                        // download failed
                        dm.remove(downloadId);

                        // The message depends on whether the failed file was a delta.
                        LineageUtils.showUpdateNotification(context, !isDelta ? context.getString(R.string.failedDownload) : context.getString(R.string.errorWhileDownloadingDelta));

                        // delete saved information
                        LineageUtils.resetLastBuild(preferences);

                        // Runs after resetLastBuild, so any retry starts from cleared build
                        // information.
                        LineageUtils.retryDownloadIfNeeded(context, preferences);

                        // A failed delta leaves nothing for the delta service to apply.
                        isDelta = false;
                    }

                } else {

                    sendDownloadResult(context, 1);

                }
                // Closed on every path, including the no-row case.
                if (cursor != null) cursor.close();

                // Wake locks are released whatever the outcome, once the download is handled.
                WakeLockManager.releaseLocks();

                // set the label that the download is finished
                preferences.edit().putLong("idDownloadLabel", -1).commit();

                // start delta service
                if (isDelta) {

                    // The delta service gets a one-item list built from the delta info saved in
                    // preferences.
                    ArrayList<DeltaInfo> deltaInfos = new ArrayList<>();
                    deltaInfos.add(LineageUtils.loadSavedDeltaInfo(preferences));
                    LineageUtils.startDeltaService(context, null, deltaInfos);

                }
            }
        }
    }

    /**
     * Sends the exit code (0 after a verified build, 1 when no row was found) as an in-process
     * broadcast through LocalBroadcastManager, so only receivers in this app registered for the
     * action see it.
     */
    private static void sendDownloadResult(Context context, int exitCode) {

        Intent intentUpdate = new Intent(context, LineageUtils.notificationActivity);
        intentUpdate.putExtra("download_receiver_result", exitCode);
        intentUpdate.setAction("com.sampledev.cmromdownloader.receiver.downloadreceiver");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intentUpdate);

    }
}
