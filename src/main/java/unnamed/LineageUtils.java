/*
 * Static helpers and shared static state for a LineageOS update downloader. They read build
 * properties through getprop, fetch the list of available builds and changelogs over HTTP, enqueue
 * downloads through DownloadManager, follow chains of delta descriptions, and write recovery
 * commands through a root shell before rebooting into recovery. Most network results land in
 * public static fields that later calls read, so call order matters. deviceName must be set before
 * any fetch, and checkForUpdate or checkNewBuild fills latestBuildDate before the changelog
 * fetches use it as a bound. getRecentBuilds or checkForUpdate sets previousBuildDate, and
 * initChangelogSite provides changelogBaseUrl before changelog URLs are built. The default
 * SharedPreferences carry settings and download state between calls, such as the download id, the
 * last delta info and the changelog site cache.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garvanix.cmromdownloader.activities.ActivityUpdateVotoDownloadedBuild;
import com.garvanix.cmromdownloader.activities.RatingsActivity;
import com.garvanix.cmromdownloader.delta.DeltaInfo;
import com.garvanix.cmromdownloader.models.BuildInfo;
import com.garvanix.cmromdownloader.models.Change;
import com.garvanix.cmromdownloader.models.ChangelogInfo;
import com.garvanix.cmromdownloader.models.UpdateInfo;
import com.garvanix.cmromdownloader.receiver.RateNotifierReceiver;
import com.garvanix.cmromdownloader.services.DeltaService;
import com.garvanix.cmromdownloaderadfree.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class is final, so its fields act as process-wide state shared by
 * every activity, service and receiver that runs in the same process.
 */
public final class LineageUtils {

    /**
     * Set by checkForUpdate from the newest entry of the update list; downloadFileName is also
     * reported in the feedback mail when it is not null.
     */
    public static String downloadUrl;
    public static String downloadFileName;
    public static String buildVersion;
    /**
     * When true, startDownload limits the DownloadManager request to Wi-Fi and posts a waiting
     * notification if Wi-Fi is not connected at enqueue time.
     */
    public static boolean downloadOnWifi;
    /**
     * Inserted into the update-list, changelog, delta and comments URLs, so it must be set before
     * any fetch; on non-Lineage devices checkChangelogSite overwrites it with the matching entry
     * from the device list.
     */
    public static String deviceName;
    public static boolean downloadPaused;
    public static String tempFileName;
    /**
     * Replaced with a fresh list by each fetchChangelogSince call that gets past parsing, and
     * holds the Change objects behind the returned changelog strings; extraChanges plays the same
     * role for fetchChangelogNewer.
     */
    public static ArrayList<Change> newChanges;
    public static ArrayList<Change> extraChanges;
    /**
     * When true, the three changelog fetches drop any change whose info text contains
     * "translation" or "Translation", the same test isTranslationChange applies.
     */
    public static boolean skipTranslations;
    public static boolean autoDeleteEnabled;
    public static String externalStoragePath;
    public static String downloadFolderPath;
    /**
     * Release channel that checkForUpdate passes to fetchUpdateList; the value "snapshot" also
     * makes fetchChangelogSince stop with -5 at a commit newer than the latest build. It must not
     * be null when fetchChangelogSince runs, since equals is called on it.
     */
    public static String buildType;
    /**
     * Stays null until initChangelogSite decides; it is set true for a cached or confirmed site
     * and false when no device list matches.
     */
    public static Boolean isChangelogSupported;
    /**
     * Targets of the intents built by the notification and alarm helpers; each must be assigned
     * before the helper that uses it runs.
     */
    public static Class<?> notificationActivity;
    public static Class<?> alarmReceiver;
    public static Class<?> flashReceiver;
    /**
     * File that appendLog writes to; the zip and backup auto-delete routines record their progress
     * there.
     */
    public static String logFilePath;
    /**
     * Set true by checkForUpdate whenever the fetched list is non-empty, whether or not the newest
     * build is newer than the installed one.
     */
    public static boolean updateFound = false;
    public static boolean isPremium = false;
    /**
     * Date of the newest build in seconds since the epoch, -1 while unknown; the changelog fetches
     * convert it to milliseconds and use it as their upper bound.
     */
    public static long latestBuildDate = -1;
    /**
     * Date in seconds of the build before the newest one, -1 while unknown; while it is -1,
     * fetchChangelogSince falls back to a one-day window.
     */
    private static long previousBuildDate = -1;
    /**
     * Prefix for changelog requests, completed with deviceName and a build date; set by
     * checkChangelogSite on a match or restored from preferences by initChangelogSite.
     */
    private static String changelogBaseUrl;
    /**
     * Relative download folder with a trailing slash, used as the DownloadManager subpath and
     * appended to the storage prefix in recovery paths; appFolderName is the same folder without
     * the slash and is used for FileHandle lookups.
     */
    public static String folderPrefix = "Lineage_Downloader/";
    public static String appFolderName = "Lineage_Downloader";
    /**
     * Device-list endpoints that checkChangelogSite tries in this order; the first one that
     * answers with a list containing the device wins.
     */
    private static final String[] deviceApiUrls = new String[] {"https://logs.romhub.example/api/devices/15.1",
            "https://logs.romhub.example/api/devices/14.1",
            "https://logs.romhub.example/api/devices/13.0"};
    public static JSONObject cachedJson = null;
    /**
     * Last list fetched by checkForUpdate, null after a failed fetch; callers can hand it to
     * checkNewBuild or getRecentBuilds so those skip their own "nightly" request.
     */
    public static LinkedList<UpdateInfo> cachedUpdates = null;

    /**
     * Reads two build properties through getprop and returns true only when the build user is
     * "jenkins" or "lineage" and the flavor starts with "cm" or "lineage", so builds with both the
     * old and the new naming count.
     */
    public static boolean isLineageDevice() {
        String buildUser = execShellCommand(new String[] {"getprop", "ro.build.user"});
        String buildFlavor = execShellCommand(new String[] {"getprop", "ro.build.flavor"});

        if ((buildUser.equals("jenkins") || buildUser.equals("lineage"))
                && (buildFlavor.startsWith("cm") || buildFlavor.startsWith("lineage"))) return true;
        return false;
    }

    /**
     * Same user test as isLineageDevice, but a flavor starting with "cm" is rejected;
     * sendFeedbackEmail uses this to decide whether to add build details.
     */
    public static boolean isLineageFlavor() {
        String buildUser = execShellCommand(new String[] {"getprop", "ro.build.user"});
        String buildFlavor = execShellCommand(new String[] {"getprop", "ro.build.flavor"});

        if ((buildUser.equals("jenkins") || buildUser.equals("lineage"))
                && (buildFlavor.startsWith("lineage"))) return true;
        return false;
    }

    /**
     * Prefers the dedicated version property; when it is empty, returns the first dash-separated
     * field of the full version string, so "x-y-z" gives "x".
     */
    public static String getLineageVersion() {
        String lineageVersion = execShellCommand(new String[] {"getprop", "ro.lineage.build.version"});
        if (lineageVersion.equals("")) return getVersionParts()[0];
        return lineageVersion;
    }

    /**
     * Runs the command directly, without a shell, waits for it to exit and returns only the first
     * line of standard output. Any exception is printed and "" is returned. When the command
     * prints nothing, readLine yields null, so callers that call equals or startsWith on the
     * result need a command that prints a line.
     */
    public static String execShellCommand(String[] command) {
        String text = "";
        Process process;
        try {
            process = Runtime.getRuntime().exec(command);
            process.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            text = reader.readLine();
            reader.close();
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Reads the full version string from the newer property and falls back to the older "cm"
     * property when it is empty; getVersionParts, getVersionLowerCase, fetchDeltaInfos and the
     * feedback and purge helpers all build on this value.
     */
    private static String getSystemVersionProp() {
        String versionProp = execShellCommand(new String[] {"getprop", "ro.lineage.version"});

        if (versionProp.equals("")) versionProp = execShellCommand(new String[] {"getprop", "ro.cm.version"});

        return versionProp;
    }

    /**
     * A string with no dash yields a one-element array, and an empty string yields the array [""].
     */
    private static String[] getVersionParts() {
        String lineageVersion = getSystemVersionProp();

        return lineageVersion.split("-");
    }

    /**
     * Returns the second dash-separated field of the argument. Input without a dash throws
     * ArrayIndexOutOfBoundsException, unlike getBuildDatePart, which returns "" in that case.
     */
    public static String getVersionPart(String lineageVersion) {
        String[] lineageVersionSplitted = lineageVersion.split("-");

        return lineageVersionSplitted[1];
    }

    /**
     * The property holds seconds since the epoch, the same unit as latestBuildDate; an empty value
     * throws NumberFormatException out of this method.
     */
    public static long getBuildDateUtc() {
        return Long.parseLong(execShellCommand(new String[] {"getprop", "ro.build.date.utc"}));
    }

    /**
     * Same two-property fallback as getSystemVersionProp: the "cm" property is read only when the
     * newer one is empty.
     */
    public static String getReleaseType() {
        String releaseType = execShellCommand(new String[] {"getprop", "ro.lineage.releasetype"});

        if (releaseType.equals("")) releaseType = execShellCommand(new String[] {"getprop", "ro.cm.releasetype"});

        return releaseType;
    }

    /**
     * WordUtils.capitalize upper-cases the first letter of each whitespace-separated word, so
     * brand "acme" and model "phone x" give "Acme Phone X".
     */
    public static String getDeviceModelName() {
        return WordUtils.capitalize(android.os.Build.BRAND) + " " + WordUtils.capitalize(android.os.Build.MODEL);
    }

    /**
     * Guarded second field of the version string: "x-y-z" gives "y", and a value with no dash
     * gives "".
     */
    public static String getBuildDatePart() {
        String[] cmVersion = getVersionParts();
        String flavor = "";
        if (cmVersion.length > 1) flavor = cmVersion[1];

        return flavor;
    }

    /**
     * Chooses the toast, destination folder and Wi-Fi rule from the file name and preferences,
     * then enqueues the request. The returned id is saved under "idDownloadLabel" so later code
     * can query or stop the same download.
     */
    public static void startDownload(Context context, UpdateInfo update) {
        String fileName = update.getFileName();
        boolean isDelta = isDeltaName(fileName);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String toastMessage = isDelta ? context.getString(R.string.downloadingDeltaFiles) : context.getString(R.string.downloadingFullZip);
        Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(update.getDownloadUrl()));
        request.setDescription(update.getFileName());
        request.setTitle(context.getString(R.string.app_name));
        // Delta pieces go to a "temp" subfolder only on internal storage; full zips, and anything
        // on external storage, land directly in the app folder. Example: "update-a.zip" with
        // internal storage is saved under folderPrefix + "temp".
        String destDir = isDelta && isInternalStorage(prefs) ? folderPrefix + "temp" : folderPrefix;
        request.setDestinationInExternalPublicDir(destDir, fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // setAllowedNetworkTypes makes DownloadManager hold the download until Wi-Fi is present;
        // the notification only tells the user why it is waiting.
        if (downloadOnWifi) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            if (!LineageUtils.isWifiConnected(context)) showUpdateNotification(context, context.getString(R.string.waitingWifi));
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long idDownload = downloadManager.enqueue(request);
        prefs.edit().putLong("idDownloadLabel", idDownload).apply();
    }

    /**
     * A file counts as a delta when its name contains "update" anywhere; the test is
     * case-sensitive.
     */
    public static boolean isDeltaName(String fileName) {
        return fileName.contains("update");
    }

    /**
     * Picks either a delta piece or the full package, then starts a download or, if the full
     * package file already exists, asks the user what to do. In delta mode with a non-empty
     * DeltaInfo list and no fallback, only the first entry is used. If that entry's target already
     * sits in the temp folder, the delta service starts at once and the method returns before the
     * full-package check.
     */
    public static void handleUpdateDownload(Context context, UpdateInfo packageToDownload,
                                     boolean isDeltaMode, boolean isUpdateFallback, ArrayList<DeltaInfo> deltaInfo,
                                     Fragment attachedFragment) {

        // When external storage is not mounted, only a toast is shown; nothing is downloaded or
        // saved.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // sdcard non disponibile: avvisa utente
            Toast.makeText(context,
                    context.getString(R.string.alert_sdcard),
                    Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            String packageToDownloadFileName = packageToDownload.getFileName();

            // checkFile always names the full package in the app folder, even when a delta piece
            // is the download target, so the dialog below is about that file.
            FileHandle checkFile = new FileHandle(context, appFolderName, packageToDownloadFileName, isInternalStorage(prefs));

            String packageToDownloadDownloadUrl = packageToDownload.getDownloadUrl();
            UpdateInfo updateToDownload;
            if (isDeltaMode && !isUpdateFallback && deltaInfo != null && deltaInfo.size() > 0) {
                DeltaInfo info = deltaInfo.get(0);
                String updateBaseUrl = "https://romhub.example/files/" + LineageUtils.getDeviceCodename() + "/";
                String updateFileName = info.targetBuild;
                // Looked up in the same temp subfolder that startDownload uses for delta pieces on
                // internal storage.
                FileHandle updatePrecheckHandle = new FileHandle(context, folderPrefix + "temp",  updateFileName, isInternalStorage(prefs));
                if (updatePrecheckHandle.exists()) {
                    // A null source file is passed; the delta service receives the list and reuses
                    // the piece that is already downloaded.
                    LineageUtils.startDeltaService(context, null, deltaInfo);
                    showFragmentClearIcon(attachedFragment);
                    return;
                }

                String updateMd5 = info.description;
                String updateDownloadUrl = updateBaseUrl + updateFileName;
                // The delta target has no known date, so its UpdateInfo carries 0, and the
                // description field of DeltaInfo is used as its MD5.
                long updateTimestamp = 0;

                Gson gson = new Gson();
                String infoJson = gson.toJson(info);
                // The JSON saved here is what loadSavedDeltaInfo reads back later; it is written
                // before the download starts, so it stays in preferences across restarts.
                prefs.edit().putString("lastDeltaInfoLabel", infoJson).apply();

                //creo updatePackage
                updateToDownload = new UpdateInfo(updateFileName, updateTimestamp, updateDownloadUrl, updateMd5);
            }
            else updateToDownload = new UpdateInfo(packageToDownload.getFileName(), packageToDownload.getDate(), packageToDownloadDownloadUrl, packageToDownload.getMD5());

            // When the full package is absent, the download starts and the full package's MD5,
            // name and date are stored, even if the enqueued file is a delta piece. md5Pref is
            // left unchanged when no MD5 is known.
            if (!checkFile.exists()) {
                LineageUtils.startDownload(context, updateToDownload);
                showFragmentClearIcon(attachedFragment);
                if (packageToDownload.getMD5() != null)
                    prefs.edit().putString("md5Pref", packageToDownload.getMD5()).apply();
                prefs.edit().putString("nameFile", packageToDownload.getFileName()).apply();
                prefs.edit().putLong("timestampLastBuildLabel", packageToDownload.getDate()).apply();
            } else {
                // The positive button flashes the existing file, the neutral one deletes it and
                // downloads updateToDownload again, and the negative one only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.warning_fileStillDownloaded));
                builder.setPositiveButton(context.getString(R.string.flashUpdate), new ApplyUpdateListener(context, checkFile, prefs));
                builder.setNeutralButton(context.getString(R.string.delete_redownload), new ConfirmUpdateListener(checkFile, context, updateToDownload, attachedFragment));
                builder.setNegativeButton(context.getString(R.string.cancelDownload), new FileExistsCancelListener());
                builder.show();
            }
        }
    }

    /**
     * Returns null when nothing was saved; otherwise returns the DeltaInfo that Gson rebuilds from
     * the JSON stored by handleUpdateDownload.
     */
    public static DeltaInfo loadSavedDeltaInfo(SharedPreferences prefs) {
        Gson gson = new Gson();
        String infoJson = prefs.getString("lastDeltaInfoLabel", null);
        DeltaInfo info = null;
        if (infoJson != null) {
            info = gson.fromJson(infoJson, DeltaInfo.class);
        }

        return info;
    }

    /**
     * Ignores null and any fragment that is not a CurrentFragment, so callers may pass whatever
     * fragment they hold; refreshFragmentBuild below follows the same rule.
     */
    static void showFragmentClearIcon(Fragment attachedFragment) {
        if (attachedFragment != null && attachedFragment instanceof CurrentFragment) {
            ((CurrentFragment)attachedFragment).showClearIcon();
        }
    }

    static void refreshFragmentBuild(Fragment attachedFragment) {
        if (attachedFragment != null && attachedFragment instanceof CurrentFragment) {
            ((CurrentFragment)attachedFragment).refreshCurrentBuild();
        }
    }

    /**
     * True only for a connected network of type Wi-Fi; a null active network gives false.
     */
    public static boolean isWifiConnected(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns -8 when latestBuildDate is already known or can be taken from the first list entry,
     * and -1 when the list is null or empty or the fetch threw. A null argument triggers a fresh
     * fetch of the "nightly" list; only a call that finds latestBuildDate at -1 writes it.
     */
    public static int checkNewBuild(LinkedList<UpdateInfo> updates) {
        int resultCode = -1;
        try {
            if (LineageUtils.latestBuildDate == -1) {
                if (updates == null) updates = fetchUpdateList("nightly");
                if (updates != null && updates.size() > 0) {
                    UpdateInfo latestUpdate = updates.get(0);
                    LineageUtils.latestBuildDate = latestUpdate.getDate();
                    resultCode = -8;
                }
            } else resultCode = -8;
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return resultCode;
    }

    /**
     * Skips index 0, the latest build, and copies at most the next four entries, indices 1 through
     * 4, into BuildInfo objects: a list of 7 yields 4 builds, a list of 1 yields none. Index 1
     * also sets previousBuildDate. A failed fetch leaves updates null and returns an empty list.
     */
    public static ArrayList<BuildInfo> getRecentBuilds(LinkedList<UpdateInfo> updates) {
        try {
            if (updates == null) updates = fetchUpdateList("nightly");
        } catch (IOException e) {
            e.printStackTrace();
        }
        ArrayList<BuildInfo> recentBuilds = new ArrayList<BuildInfo>();
        if (updates != null && updates.size() > 0) {
            for (int i = 1; i < updates.size(); i++) {
                if (i <= 4) {
                    UpdateInfo update = updates.get(i);
                    if (i == 1) LineageUtils.previousBuildDate = update.getDate();
                    BuildInfo build = new BuildInfo();
                    build.setName(update.getName());
                    build.setDate(update.getDate());
                    build.setLinkDownload(update.getDownloadUrl());
                    recentBuilds.add(build);
                }
            }
        }
        return recentBuilds;
    }

    /**
     * Requires the network to be both available and connected; unlike isWifiConnected, any network
     * type counts.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }

    /**
     * Inexact alarm, so the system may deliver it later than time. Both schedulers use the
     * PendingIntent from getAlarmIntent, so scheduling again replaces the earlier alarm instead of
     * adding a second one.
     */
    public static void scheduleAlarm(Context context, long time) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, getAlarmIntent(context));
    }

    /**
     * On API 23 and later, setExactAndAllowWhileIdle lets the alarm fire at the exact time even
     * while the device is idling; earlier versions use setExact.
     */
    public static void scheduleExactAlarm(Context context, long time) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, getAlarmIntent(context));
        }
        else alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, getAlarmIntent(context));
    }

    /**
     * A fixed request code with FLAG_UPDATE_CURRENT gives every call the same PendingIntent
     * identity, which is what lets cancelAlarm find and remove the scheduled alarm.
     */
    private static PendingIntent getAlarmIntent(Context context) {
        Intent intentToFire = new Intent(context, alarmReceiver);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1245649, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);

        return alarmIntent;
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmIntent(context));
    }

    /**
     * Its own request code keeps this PendingIntent apart from the update alarm;
     * FLAG_UPDATE_CURRENT overwrites the "filename" extra, so only the most recent file name is
     * delivered.
     */
    private static PendingIntent getRateNotifierIntent(Context context, String rateNotifierFileName) {
        Intent intent = new Intent(context, RateNotifierReceiver.class);
        intent.putExtra("filename", rateNotifierFileName);
        return PendingIntent.getBroadcast(context, 1245642, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Fires the given number of hours from now on the RTC clock, which does not wake the device;
     * for example, 24 means the same wall-clock time tomorrow, delivered once the device is awake.
     */
    public static void scheduleRateNotification(Context context, String rateNotifierFileName, int hours) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.add(Calendar.HOUR_OF_DAY, hours);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC,
                    alarmTime.getTimeInMillis(), getRateNotifierIntent(context, rateNotifierFileName));
        }
        else alarmManager.setExact(AlarmManager.RTC, alarmTime.getTimeInMillis(), getRateNotifierIntent(context, rateNotifierFileName));
    }

    /**
     * Uses RTC_WAKEUP so the flash alarm wakes the device; the boolean reaches the receiver as the
     * "isFlashRinviatoLabel" extra.
     */
    public static void scheduleFlashAlarm(Context context, long time, boolean isFlashResent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, getFlashIntent(context, isFlashResent));
        }
        else alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, getFlashIntent(context, isFlashResent));
    }

    /**
     * FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code before creating
     * the new one, so the receiver sees the latest isFlashResent value.
     */
    private static PendingIntent getFlashIntent(Context context, boolean isFlashResent) {
        Intent intentToFire = new Intent(context, flashReceiver);
        intentToFire.putExtra("isFlashRinviatoLabel", isFlashResent);
        PendingIntent delayedIntent = PendingIntent.getBroadcast(context, 9276267, intentToFire, PendingIntent.FLAG_CANCEL_CURRENT);
        return delayedIntent;
    }

    /**
     * PendingIntent matching ignores extras, so building it with false still matches an alarm
     * scheduled with either value.
     */
    public static void cancelFlashAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getFlashIntent(context, false));
    }

    /**
     * Id 129 is shared by showUpdateNotification and showFlashNotification, so this removes
     * whichever of the two is showing.
     */
    public static void cancelDownloadNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(129);
    }

    public static void cancelBackupNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(172635);
    }

    /**
     * Downloads the change list for deviceName and buildDate and keeps the changes dated strictly
     * between previousBuildDate and latestBuildDate. It returns -1 on any network, JSON or date
     * error and -5 when a snapshot build meets a newer commit. Otherwise it returns -6 with a
     * non-empty list or -7 when nothing fell in the window. newChanges is replaced only once the
     * response has parsed.
     */
    public static ChangelogInfo fetchChangelogSince(long buildDate) {
        HttpsURLConnection urlConnection;
        try {
            urlConnection = (HttpsURLConnection) new URL(LineageUtils.changelogBaseUrl + LineageUtils.deviceName + "/" + buildDate).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return new ChangelogInfo(null, -1);
        } catch (IOException e) {
            e.printStackTrace();
            return new ChangelogInfo(null, -1);
        }

        InputStreamReader is;
        try {
            is = new InputStreamReader(urlConnection.getInputStream());
        } catch (IOException e) {
            urlConnection.disconnect();
            return new ChangelogInfo(null, -1);
        }

        Gson gson = new Gson();
        ChangeListTypeToken typeToken = new ChangeListTypeToken();
        ArrayList<Change> changesList;
        try {
            changesList = gson.fromJson(is, typeToken.getType());
        } catch (Exception e) {
            urlConnection.disconnect();
            return new ChangelogInfo(null, -1);
        }

        ArrayList<String> changelog = new ArrayList<String>();
        LineageUtils.newChanges = new ArrayList<Change>();

        // Commit dates are parsed in UTC with this pattern; a single commit in another format
        // fails the whole call with -1.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar latestBuildCal_topBound = Calendar.getInstance();
        Calendar previousBuildCal_botBound = Calendar.getInstance();

        // Build dates are in seconds, while Calendar needs milliseconds: a latestBuildDate of
        // 1,000,000 becomes 1,000,000,000 ms.
        latestBuildCal_topBound.setTimeInMillis(TimeUnit.SECONDS.toMillis(LineageUtils.latestBuildDate));
        if (LineageUtils.previousBuildDate != -1) {
            previousBuildCal_botBound.setTimeInMillis(TimeUnit.SECONDS.toMillis(LineageUtils.previousBuildDate));
        }
        else {
            //imposto il bound inferiore ad un giorno prima di topbound
            previousBuildCal_botBound.setTime(latestBuildCal_topBound.getTime());
            previousBuildCal_botBound.add(Calendar.DAY_OF_MONTH, -1);
        }

        Calendar dateCommit = Calendar.getInstance();
        if (changesList != null) {
            // The loop stops at the first commit older than the lower bound, so any entries after
            // it are skipped.
            for (int i = 0; i < changesList.size(); i++) {
                Change commit = changesList.get(i);
                try {
                    dateCommit.setTime(format.parse(commit.getUpdated()));
                } catch (ParseException e) {
                    urlConnection.disconnect();
                    return new ChangelogInfo(null, -1);
                }
                // For snapshot builds, any commit newer than the latest build ends the call with
                // -5 and no changelog; other build types simply leave such commits out.
                if (LineageUtils.buildType.equals("snapshot") && dateCommit.after(latestBuildCal_topBound)) {
                    urlConnection.disconnect();
                    return new ChangelogInfo(null, -5);
                }
                // Both comparisons are strict: a commit dated exactly on either bound is neither
                // kept nor ends the loop.
                if (dateCommit.after(previousBuildCal_botBound) && dateCommit.before(latestBuildCal_topBound)) {
                    if (LineageUtils.skipTranslations) {
                        if (commit.getInfo().contains("translation") || commit.getInfo().contains("Translation")) continue;
                        changelog.add(commit.getInfo());
                        LineageUtils.newChanges.add(commit);
                    } else {
                        changelog.add(commit.getInfo());
                        LineageUtils.newChanges.add(commit);
                    }
                } else if (dateCommit.before(previousBuildCal_botBound)) break;
            }
        } else {
            urlConnection.disconnect();
            return new ChangelogInfo(null, -1);
        }

        urlConnection.disconnect();

        // A window whose only changes were removed by skipTranslations also ends as -7.
        if (changelog.size() > 0) return new ChangelogInfo(changelog, -6);
        else return new ChangelogInfo(changelog, -7);
    }

    /**
     * Collects changes strictly newer than latestBuildDate into extraChanges. It uses the same -1,
     * -6 and -7 codes as fetchChangelogSince, but never -5. It does not call connect itself;
     * getInputStream opens the connection.
     */
    public static ChangelogInfo fetchChangelogNewer(long buildDate) {
        HttpsURLConnection conn;
        try {
            URL url = new URL(LineageUtils.changelogBaseUrl + LineageUtils.deviceName + "/" + buildDate);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
        } catch (IOException e) {
            e.printStackTrace();
            return new ChangelogInfo(null, -1);
        }

        InputStreamReader in;
        try {
            in = new InputStreamReader(conn.getInputStream());
        } catch (IOException e) {
            conn.disconnect();
            return new ChangelogInfo(null, -1);
        }

        Gson gson = new Gson();
        ChangeHistoryTypeToken changesType = new ChangeHistoryTypeToken();
        ArrayList<Change> changesList;
        try {
            changesList = gson.fromJson(in, changesType.getType());
        } catch (Exception e) {
            conn.disconnect();
            return new ChangelogInfo(null, -1);
        }
        LineageUtils.extraChanges = new ArrayList<Change>();
        ArrayList<String> changelog = new ArrayList<String>();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar latestBuildCal = Calendar.getInstance();
        latestBuildCal.setTimeInMillis(TimeUnit.SECONDS.toMillis(LineageUtils.latestBuildDate));

        Calendar dateCommit = Calendar.getInstance();
        if (changesList != null) {
            for (int i = 0; i < changesList.size(); i++) {
                Change commit = changesList.get(i);
                try {
                    dateCommit.setTime(format.parse(commit.getUpdated()));
                } catch (ParseException e) {
                    conn.disconnect();
                    return new ChangelogInfo(null, -1);
                }
                // The first commit at or before the latest build ends the scan, so only the
                // leading run of newer commits is collected.
                if (dateCommit.after(latestBuildCal)) {
                    if (LineageUtils.skipTranslations) {
                        if (commit.getInfo().contains("translation") || commit.getInfo().contains("Translation")) continue;
                        changelog.add(commit.getInfo());
                        LineageUtils.extraChanges.add(commit);
                    } else {
                        changelog.add(commit.getInfo());
                        LineageUtils.extraChanges.add(commit);
                    }
                } else break;
            }
        } else {
            conn.disconnect();
            return new ChangelogInfo(null, -1);
        }

        conn.disconnect();

        if (changelog.size() > 0) return new ChangelogInfo(changelog, -6);
        else return new ChangelogInfo(changelog, -7);
    }

    /**
     * Returns the changes dated strictly before previousBuildDate, or null on any connection,
     * parse or date error. Unlike the other two changelog fetches, it scans the whole list without
     * stopping early, writes no static field, and limits the connect phase to 10 seconds.
     */
    public static ArrayList<Change> fetchOlderChanges(long buildDate) {
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(LineageUtils.changelogBaseUrl + LineageUtils.deviceName + "/" + buildDate);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        ArrayList<Change> changesList = new ArrayList<Change>();
        InputStreamReader in;
        try {
            in = new InputStreamReader(conn.getInputStream());
        } catch (IOException e) {
            conn.disconnect();
            return null;
        }

        Gson gson = new Gson();
        ChangeLogTypeToken changesType = new ChangeLogTypeToken();
        ArrayList<Change> parsedChanges;
        try {
            parsedChanges = gson.fromJson(in, changesType.getType());
        } catch (Exception e) {
            conn.disconnect();
            return null;
        }
        ArrayList<String> changelog = new ArrayList<String>();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar previousBuildCal = Calendar.getInstance();
        previousBuildCal.setTimeInMillis(TimeUnit.SECONDS.toMillis(LineageUtils.previousBuildDate));

        Calendar dateCommit = Calendar.getInstance();
        if (parsedChanges == null) {
            conn.disconnect();
            return null;
        }

        for (int i = 0; i < parsedChanges.size(); i++) {
            Change commit = parsedChanges.get(i);
            try {
                dateCommit.setTime(format.parse(commit.getUpdated()));
            }catch(Exception e) {
                conn.disconnect();
                return null;
            }
            if (dateCommit.before(previousBuildCal)) {
                if (LineageUtils.skipTranslations) {
                    if (commit.getInfo().contains("translation") || commit.getInfo().contains("Translation")) continue;
                    changelog.add(commit.getInfo());
                    changesList.add(commit);
                } else {
                    changelog.add(commit.getInfo());
                    changesList.add(commit);
                }
            }
        }

        conn.disconnect();
        return changesList;
    }

    public static void showRetryToast(Context ctx) {
        Toast.makeText(ctx, ctx.getString(R.string.error_retry), Toast.LENGTH_SHORT).show();
    }

    /**
     * True when the "nightly" list fetch returns at least one build; any exception, including the
     * NullPointerException from a null list after a failed fetch, gives false.
     */
    public static boolean hasChangelogs() {
        try {
            LinkedList<UpdateInfo> updates = fetchUpdateList("nightly");
            if (updates.size() > 0) return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Searches the device lists at deviceApiUrls, in order, for buildModel. Returns -4 on a match
     * after setting changelogBaseUrl, -3 when every list was read and none matched, and -1 on a
     * connection error or an unreadable response. A body that is not a JSON array but an object
     * whose errormsg is the "version not supported" text moves on to the next URL instead of
     * failing.
     */
    private static int checkChangelogSite(String buildModel) {
        HttpsURLConnection urlConnection = null;

        for (int i = 0; i < deviceApiUrls.length; i++) {
            try {
                urlConnection = (HttpsURLConnection) new URL(deviceApiUrls[i]).openConnection();
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
            } catch (MalformedURLException e) {
                if (urlConnection != null) urlConnection.disconnect();
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                if (urlConnection != null) urlConnection.disconnect();
                return -1;
            }

            InputStreamReader is;
            try {
                is = new InputStreamReader(urlConnection.getInputStream());
            } catch (IOException e) {
                urlConnection.disconnect();
                return -1;
            }

            BufferedReader streamReader = new BufferedReader(is);
            StringBuilder responseStrBuilder = new StringBuilder();
            String inputStr;
            JSONArray array = null;
            try {
                // The whole body is joined line by line before parsing, since JSONArray needs the
                // complete text.
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
                array = new JSONArray(responseStrBuilder.toString());

            } catch (Exception e) {
                // Fallback parse as an error object; any other shape, or a different message,
                // drops through to the generic failure below.
                try {
                    JSONObject json = new JSONObject(responseStrBuilder.toString());
                    Object errorMsg = json.get("errormsg");
                    if (errorMsg.equals("Specified LineageOS version not supported")) {
                        urlConnection.disconnect();
                        continue;
                    }
                } catch (JSONException ex) { } //do nothing (leave code after this block)
                e.printStackTrace();
                urlConnection.disconnect();
                return -1;
            }

            // On Lineage devices the model must equal a list entry, ignoring case. Elsewhere it
            // only needs to contain one, and deviceName is replaced by that entry so later URLs
            // use the list's spelling: model "acme abc pro" matches entry "abc" and sets
            // deviceName to "abc".
            if (LineageUtils.isLineageDevice()) {
                for (int j = 0; j < array.length(); j++) {
                    try {
                        if (buildModel.toLowerCase().equals(array.get(j).toString().toLowerCase())) {
                            urlConnection.disconnect();
                            changelogBaseUrl = "https://logs.romhub.example/api/changes/";
                            return -4;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                for (int j = 0; j < array.length(); j++) {
                    try {
                        if (buildModel.toLowerCase().contains(array.get(j).toString().toLowerCase())) {
                            deviceName = array.get(j).toString();
                            urlConnection.disconnect();
                            changelogBaseUrl = "https://logs.romhub.example/api/changes/";
                            return -4;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (urlConnection != null) urlConnection.disconnect();
        return -3;
    }

    /**
     * When preferences already mark the site as supported, returns -4 without any network call and
     * restores changelogBaseUrl from them. Otherwise it runs checkChangelogSite. A -4 result
     * stores the flag and URL so later starts skip the check, and -3 marks changelogs unsupported
     * and clears the cached keys. Any other result returns -1 and leaves isChangelogSupported
     * untouched.
     */
    public static int initChangelogSite(Context context, String buildModel) {
        int returnCode = -4;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isChangelogSiteSupported = prefs.getBoolean("isSupportedByChangelogSite_label", false);
        if (isChangelogSiteSupported) {
            // recupero url da SharedPrefs
            LineageUtils.isChangelogSupported = true;
            changelogBaseUrl = prefs.getString("urlChangelogSite_label", deviceApiUrls[0]);
        }
        else {
            int checkResult = checkChangelogSite(buildModel);
            if (checkResult == -4) {
                LineageUtils.isChangelogSupported = true;
                returnCode = -4;
                // commit writes synchronously, so the flag and URL are stored before this method
                // returns.
                prefs.edit().putBoolean("isSupportedByChangelogSite_label", true).commit();
                prefs.edit().putString("urlChangelogSite_label", changelogBaseUrl).commit();
            } else if (checkResult == -3) {
                LineageUtils.isChangelogSupported = false;
                clearChangelogSiteCache(context);
                returnCode = -3;
            } else returnCode = -1;
        }

        return returnCode;
    }

    /**
     * Removes the flag and URL only when the flag exists, then records the clearing time in
     * milliseconds; when the flag is absent nothing is written.
     */
    public static void clearChangelogSiteCache(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.contains("isSupportedByChangelogSite_label")) {
            prefs.edit().remove("isSupportedByChangelogSite_label").commit();
            prefs.edit().remove("urlChangelogSite_label").commit();
            prefs.edit().putLong("date_lastRefreshChangelogSiteInfo", System.currentTimeMillis()).commit();
        }
    }

    /**
     * On Lineage builds, reads the device property and falls back to the older "cm" property; on
     * other builds, uses Build.DEVICE in lower case.
     */
    public static String getDeviceCodename() {
        String codeName;
        if (isLineageDevice()) {
            codeName = execShellCommand(new String[]{"getprop", "ro.lineage.device"});
            if (codeName.equals("")) codeName = execShellCommand(new String[] {"getprop", "ro.cm.device"});
        }
        else codeName = android.os.Build.DEVICE.toLowerCase();

        return codeName;
    }

    /**
     * Case-sensitive test for two spellings: "Translations update" matches, while "TRANSLATION"
     * does not.
     */
    public static boolean isTranslationChange(String changeInfo) {
        if (changeInfo.contains("translation") || changeInfo.contains("Translation")) return true;
        else return false;
    }

    /**
     * Substring test for deviceName inside the given text; deviceName must not be null, since
     * String.contains throws on a null argument.
     */
    public static boolean containsDeviceName(String devicesStr) {
        if (devicesStr.contains(deviceName)) {
            return true;
        }
        return false;
    }

    /**
     * Posts under id 129, replacing any update or flash notification already shown there. Tapping
     * opens notificationActivity and auto-cancel then removes the notification.
     * FLAG_CANCEL_CURRENT with request code 0 replaces the previous content intent.
     */
    public static void showUpdateNotification(Context context, String buildUpdateMsg) {
        Intent intent = new Intent(context, notificationActivity);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);

        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(R.drawable.notification);
        builder.setAutoCancel(true);

        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(buildUpdateMsg);

        nm.notify(129, builder.getNotification());
    }

    /**
     * Deletes older build zips from the app folder, keeping numberOfZipToKeep of them. Candidates
     * are files starting with "lineage" whose names contain "nightly" or "experimental". With
     * onlyNightly, the installed build's file is also excluded and "experimental" is matched
     * against the lower-cased name. Nothing is deleted when zero is requested or fewer than two
     * candidates exist.
     */
    public static void autoDeleteZips(Context context, int numberOfZipToKeep, boolean onlyNightly) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        FileHandle appFolder = new FileHandle(context, "", appFolderName, isInternalStorage(prefs));
        FileHandle[] fileList;
        if (appFolder.exists()) {
            LineageUtils.appendLog(LineageUtils.logFilePath, "\nAutodelete Zips");
            String buildFileName = LineageUtils.getBuildFileName();
            if (onlyNightly) {
                int zipTrovati = 0;
                ArrayList<FileHandle> filesListArray = new ArrayList<FileHandle>();
                for (FileHandle file : appFolder.listChildren(null)) {
                    String fileName = file.name;
                    if (fileName.startsWith("lineage")) {
                        if (!fileName.equals(buildFileName)) {
                            // "NIGHTLY".toLowerCase() is "nightly", so the name as stored is
                            // compared against the lowercase word.
                            if (fileName.contains("NIGHTLY".toLowerCase()) ||
                                    fileName.toLowerCase().contains("EXPERIMENTAL".toLowerCase())) {
                                filesListArray.add(file);
                                zipTrovati++;
                            }
                        }
                    }
                }
                fileList = filesListArray.toArray(new FileHandle[zipTrovati]);
            } else {
                int zipTrovati = 0;
                ArrayList<FileHandle> filesListArray = new ArrayList<FileHandle>();
                for (FileHandle file : appFolder.listChildren(null)) {
                    String fileName = file.name;
                    if (fileName.startsWith("lineage")) {
                        if (fileName.contains("NIGHTLY".toLowerCase()) ||
                                fileName.contains("EXPERIMENTAL".toLowerCase())) {
                            filesListArray.add(file);
                            zipTrovati++;
                        }
                    }
                }
                fileList = filesListArray.toArray(new FileHandle[zipTrovati]);
            }
            // After sorting, entries from index length - keep - 1 down to 0 are deleted, leaving
            // the last keep entries in sorted order. Example: 5 candidates with keep 2 deletes
            // indices 2, 1 and 0. When keep is 5 or more, the start index is negative and nothing
            // is deleted.
            if (fileList.length > 1 && numberOfZipToKeep != 0) {
                Arrays.sort(fileList, new AscendingTimeComparator());
                for (int i = fileList.length - numberOfZipToKeep - 1; i >= 0; i--) {
                    FileHandle fileDaEliminare = fileList[i];
                    LineageUtils.appendLog(LineageUtils.logFilePath, "Elimino: " + fileList[i].name);
                    fileDaEliminare.delete();
                }
            }
            LineageUtils.appendLog(LineageUtils.logFilePath, "Fine Autodelete Zips\n");
        }
    }

    /**
     * Splits a flat change list into one group per entry of recentBuilds for an expandable list.
     * For each pair of adjacent builds i and i+1, build i gets the changes dated from build i+1 up
     * to build i, inclusive, with both dates moved back two hours (7,200 seconds). The last build
     * gets the remaining changes that are not newer than the last lower bound. recentBuilds must
     * not be empty, and a null change list is treated as empty.
     */
    public static ChangelogExpandableAdapter groupChangesByBuild(ArrayList<BuildInfo> recentBuilds, ArrayList<Change> listaModifiche, Context context) {
        List<BuildInfo> groups = new ArrayList<BuildInfo>();
        HashMap<String, List<Change>> mapCommitsPerBuild = new HashMap<String, List<Change>>();

        Calendar latest = Calendar.getInstance();
        Calendar previousBuild = Calendar.getInstance();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        if (listaModifiche == null) {
            listaModifiche = new ArrayList<Change>();
        }

        int i;
        int LIMITE = recentBuilds.size() - 1;
        int commitIndex = 0;
        for (i = 0; i < LIMITE; i++) {
            List<Change> listaCommitsBuild = new ArrayList<Change>();
            // Example: builds dated 100,000 and 90,000 seconds give the first build the window
            // from 82,800 to 92,800 seconds.
            long timestampLatestCommit = recentBuilds.get(i).getDate() - 2 * 3600;
            latest.setTimeInMillis(TimeUnit.SECONDS.toMillis(timestampLatestCommit));

            long timestampPreviousCommit = recentBuilds.get(i + 1).getDate() - 2 * 3600;
            previousBuild.setTimeInMillis(TimeUnit.SECONDS.toMillis(timestampPreviousCommit));

            // Each build rescans the change list from the start and stops at the first change
            // older than its lower bound. A change whose date fails to parse keeps the current
            // time from Calendar.getInstance.
            for (commitIndex = 0; commitIndex < listaModifiche.size(); commitIndex++) {
                Calendar commitDate = Calendar.getInstance();
                try {
                    commitDate.setTime(dateFormat.parse(listaModifiche.get(commitIndex).getUpdated()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Inclusive bounds: a change dated exactly at either shifted build time belongs to
                // this build.
                if (!commitDate.after(latest)) {
                    if (!commitDate.before(previousBuild))
                        listaCommitsBuild.add(listaModifiche.get(commitIndex));
                }

                if (commitDate.before(previousBuild)) {
                    break;
                }
            }
            groups.add(recentBuilds.get(i));
            mapCommitsPerBuild.put(recentBuilds.get(i).getName(), listaCommitsBuild);
        }

        // commitIndex continues from where the last inner scan stopped: the first change older
        // than the last lower bound, or the end of the list. With a single build the for loop
        // never runs, commitIndex is 0 and previousBuild still holds the current time, so every
        // change not dated in the future goes to that build.
        Calendar commitDate = Calendar.getInstance();
        List<Change> listaCommitsBuild = new ArrayList<Change>();
        while (commitIndex < listaModifiche.size()) {
            try {
                commitDate.setTime(dateFormat.parse(listaModifiche.get(commitIndex).getUpdated()));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (!commitDate.after(previousBuild)) {
                listaCommitsBuild.add(listaModifiche.get(commitIndex));
            }
            commitIndex++;
        }

        groups.add(recentBuilds.get(LIMITE));
        mapCommitsPerBuild.put(recentBuilds.get(LIMITE).getName(), listaCommitsBuild);

        ChangelogExpandableAdapter changelogExpandableAdapter = new ChangelogExpandableAdapter(context, groups, mapCommitsPerBuild);

        return changelogExpandableAdapter;
    }

    /**
     * The project label is the last underscore-separated segment, so "a_b_base" gives "base". The
     * hash signs are written as %23 so they stay in the query string. " %23android" is appended
     * only when the text is at most 136 characters, each %23 counting as three.
     */
    public static Uri buildTweetUri(int selectedItem, ArrayList<Change> list) {
        String[] projectParts = list.get(selectedItem).getProject().split("_");
        String projectName = projectParts[projectParts.length - 1];

        String tweetText = "%23LineageOS " + list.get(selectedItem).getSubject() + " (" + projectName + ")";

        if (tweetText.length() <= (140 - 4)) tweetText += " %23android";
        String tweetUrl = "http://link.example/app";
        Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" + tweetText + "&url=" + tweetUrl);

        return uri;
    }

    /**
     * Builds a plain-text share of the subject and full project name, restricted by setPackage to
     * one target package; isPackageInstalled can check first that the package exists, since
     * starting an intent for an absent package throws ActivityNotFoundException.
     */
    public static Intent buildShareIntent(int selectedItem, Activity activity, ArrayList<Change> list) {
        String shareText = "#LineageOS " + list.get(selectedItem).getSubject() + " (" + list.get(selectedItem).getProject() +  ")" +
                " http://link.example/app #android";
        Intent sendIntent = ShareCompat.IntentBuilder.from(activity)
                .setType("text/plain")
                .setText(shareText)
                .getIntent()
                .setPackage("com.google.android.apps.plus");

        return sendIntent;
    }

    /**
     * False only when PackageManager cannot find the package; any other outcome returns true.
     */
    public static boolean isPackageInstalled(String packagename, Activity activity) {
        PackageManager pm = activity.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Fetches the list for buildType, caches it in cachedUpdates and, when it is non-empty,
     * records the newest build's date, URL and file name. Returns -1 when the fetch throws and -9
     * when the list is null or empty. Returns 0 when the newest build is more than
     * getChangelogWindowSeconds newer than the installed one, and -2 otherwise.
     */
    public static int checkForUpdate() {
        try {
            LineageUtils.cachedUpdates = fetchUpdateList(LineageUtils.buildType);
        } catch (IOException e1) {
            e1.printStackTrace();
            return -1;
        }


        if (LineageUtils.cachedUpdates != null && LineageUtils.cachedUpdates.size() > 0) {
            UpdateInfo latestUpdate = LineageUtils.cachedUpdates.get(0);
            LineageUtils.latestBuildDate = latestUpdate.getDate();
            LineageUtils.downloadUrl = latestUpdate.getDownloadUrl();
            LineageUtils.downloadFileName = latestUpdate.getFileName();
            String buildVersion = latestUpdate.getVersion();

            // previousBuildDate becomes the date of the first later entry with the same version
            // string as the newest build; when no entry matches, the field keeps its old value.
            for (int j = 1; j < LineageUtils.cachedUpdates.size(); j++) {
                UpdateInfo update = LineageUtils.cachedUpdates.get(j);
                String nextBuildVersion = update.getVersion();
                if (nextBuildVersion.equals(buildVersion)) {
                    LineageUtils.previousBuildDate = update.getDate();
                    break;
                }
            }

            LineageUtils.updateFound = true;

            // Example: with the installed build dated 1,000,000 s, a latest build at 1,014,401
            // returns 0 and one at 1,014,400 returns -2, so builds within four hours of the
            // installed one are not reported.
            if (LineageUtils.latestBuildDate > LineageUtils.getBuildDateUtc() + LineageUtils.getChangelogWindowSeconds()) {
                return 0;
            }
            else return -2;

        }
        return -9;
    }
    
    public static void printLog(String txt) {
        System.out.println(txt);
    }

    /**
     * GETs the build list for deviceName and buildType with caching disabled and parses the body
     * into UpdateInfo entries. A non-200 status or an invalid URI only logs and returns null. An
     * IOException from execute or from reading goes to the caller. The entity is consumed in
     * finally, so the connection is released even when reading fails.
     */
    private static LinkedList<UpdateInfo> fetchUpdateList(String buildType) throws IOException {
        boolean error = false;
        LinkedList<UpdateInfo> infoList = null;
        DefaultHttpClient client = new DefaultHttpClient();
        URI uri;
        HttpResponse response;
        HttpEntity entity = null;
        try {
            // URI.create throws IllegalArgumentException for characters not allowed in a URI, such
            // as a space in deviceName; that case is caught below and treated as an error.
            uri = URI.create("https://download.lineageos.org/api/v1/" + LineageUtils.deviceName + "/" + buildType + "/anything");
            HttpGet request = new HttpGet(uri);
            request.addHeader("Cache-Control", "no-cache");
            request.addHeader("User-Agent", "com.example.romupdater");
            response = client.execute(request);
            if (response.getStatusLine().getStatusCode() != 200) {
                error = true;
            }
            if (!error) {
                entity = response.getEntity();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            error = true;
        }
        try {
            if (!error) {
                // Lines are joined without separators, which leaves the JSON structure intact.
                BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()), 2048);

                StringBuffer jsonBuffer = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    jsonBuffer.append(line);
                }
                br.close();
                infoList = parseUpdateList(jsonBuffer);
            } else {
                Log.e("LA Downloader", "There was an exception on downloading the ROM JSON File");
            }
        } finally {
            if (entity != null) entity.consumeContent();
        }
        return infoList;
    }

    /**
     * Reads the "response" array: null elements are logged and skipped, and a JSON error ends the
     * loop but keeps the entries parsed so far. The result is sorted with
     * DescendingDateComparator, and callers read index 0 as the latest build.
     */
    private static LinkedList<UpdateInfo> parseUpdateList(StringBuffer jsonBuffer) {
        LinkedList<UpdateInfo> updates = new LinkedList<UpdateInfo>();
        try {
            JSONObject json = new JSONObject(jsonBuffer.toString());
            JSONArray updateArray = json.getJSONArray("response");
            int length = updateArray.length();
            for (int i = 0; i < length; i++) {
                if (!updateArray.isNull(i)) {
                    JSONObject jsonObj = updateArray.getJSONObject(i);
                    UpdateInfo info = parseUpdateInfo(jsonObj);
                    updates.add(info);
                } else
                    Log.e("LA Downloader", "There is an error in your JSON File");
            }
        } catch (JSONException e) {
            Log.e("LA DOWNLOADER", "Error in JSON File: ", e);
        }
        Collections.sort(updates, new DescendingDateComparator());
        return updates;
    }

    /**
     * Both name and fileName come from "filename". A missing key ends filling at that field, so
     * later setters are skipped and a partly filled UpdateInfo is still returned.
     */
    private static UpdateInfo parseUpdateInfo(JSONObject json) {
        UpdateInfo info = new UpdateInfo();
        try {
            info.setName(json.getString("filename").trim());
            info.setVersion(json.getString("version").trim());
            info.setDate(json.getString("datetime").trim());
            info.setDownloadUrl(json.getString("url").trim());
            info.setFileName(json.getString("filename").trim());
        } catch (JSONException e) {
            Log.e("LA DOWNLOADER", "Error in JSON File: ", e);
        }
        return info;
    }

    public static long secondsToMillis(long seconds) {
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    /**
     * Maps the interval codes "1" to "8" to milliseconds; any other code gives 0, and null throws
     * NullPointerException.
     */
    public static long getCheckIntervalMillis(String checkTimeInterval) {
        if (checkTimeInterval.equals("1")) return AlarmManager.INTERVAL_HOUR; //1hour
        else if (checkTimeInterval.equals("2")) return 10800000; //3hour
        else if (checkTimeInterval.equals("3")) return 21600000; //6hours
        else if (checkTimeInterval.equals("4")) return AlarmManager.INTERVAL_HALF_DAY; //12hours
        else if (checkTimeInterval.equals("5")) return AlarmManager.INTERVAL_DAY; //24hours
        else if (checkTimeInterval.equals("6")) return AlarmManager.INTERVAL_DAY * 7; //1week
        else if (checkTimeInterval.equals("7")) return AlarmManager.INTERVAL_DAY * 14; //2week
        else if (checkTimeInterval.equals("8")) return AlarmManager.INTERVAL_DAY * 30; //1month
        else return 0;
    }

    /**
     * Optionally prunes backups, then writes recovery commands through a root shell and reboots
     * into recovery. For TWRP it builds an openrecoveryscript with an optional backup, signature
     * checks off, the build plus up to six extra zips in order, and optional dalvik and cache
     * wipes. For CWM it writes an update_package line and an optional wipe_cache flag. Any other
     * recovery value does nothing, and a shell failure shows a toast asking for root.
     */
    public static void rebootToRecovery(Context context, String buildFileName,
                                      SharedPreferences prefs) {

        // Backups are pruned here only when the auto-delete timing setting is 1.
        if (prefs.getInt("whenExecuteAutoDeleteLabel", 0) == 1) {
            autoDeleteBackups(context, prefs);
        }

        String recoveryType = prefs.getString("recoveryInstalledLabel", "TWRP");

        if (recoveryType.equals("TWRP")) {
            String aZU = prefs.getString("additionalZipLabel", "");
            String aZU2 = prefs.getString("additionalZip2Label", "");
            String aZU3 = prefs.getString("additionalZip3Label", "");
            String aZU4 = prefs.getString("additionalZip4Label", "");
            String aZU5 = prefs.getString("additionalZip5Label", "");
            String aZU6 = prefs.getString("additionalZip6Label", "");
            //ora recupero i valori delle impostazioni relative alla creazione del backup
            boolean doBackup = prefs.getBoolean("doBackupBeforeFlash", false);
            boolean doBackupCompressed = prefs.getBoolean("compressedBackupLabel", true);
            // The backup frequency is stored as text and must be numeric; parseInt runs outside
            // the try, so a non-numeric value throws NumberFormatException out of this method.
            int frequencyBackup = Integer.parseInt(prefs.getString("frequencyBackupLabel", "0"));
            int currentFrequencyBackupCount = prefs.getInt("currentfrequencyBackupCountLabel", 0);
            boolean wipeCache = prefs.getBoolean("wipeCache", false);
            try {
                // Commands are written to the su process's standard input one line at a time; the
                // first line starts a nested sh that reads the rest.
                Process p = Runtime.getRuntime().exec("su");
                OutputStream os = p.getOutputStream();
                os.write("sh\n".getBytes());
                // The old script is removed first, so each flash starts from an empty script
                // instead of appending to the previous one.
                os.write(("rm -f /cache/recovery/openrecoveryscript\n").getBytes());
                os.write(("mkdir -p /cache/recovery/\n").getBytes());
                os.write(("echo 'boot-recovery' >/cache/recovery/command\n").getBytes());

                if (doBackup) {
                    // A backup is written every frequencyBackup + 1 flashes. With frequency 2 the
                    // counter goes 0→1, then 1→2, and the third flash backs up and resets it to 0;
                    // with frequency 0, every flash backs up.
                    if (currentFrequencyBackupCount >= frequencyBackup) {
                        String bkp = "echo 'backup SDBM";
                        bkp += doBackupCompressed ? "O" : "";
                        bkp += "'";
                        bkp += "  >> /cache/recovery/openrecoveryscript\n";
                        os.write(bkp.getBytes());
                        prefs.edit().putInt("currentfrequencyBackupCountLabel", 0).commit();
                    } else
                        prefs.edit().putInt("currentfrequencyBackupCountLabel", ++currentFrequencyBackupCount).commit();
                }

                // Turns off TWRP's zip signature check before the install lines, so the installs
                // below are not rejected for an unsigned zip.
                os.write(("echo 'set tw_signed_zip_verify 0' >> /cache/recovery/openrecoveryscript\n").getBytes());

                String storagePathPrefix = getStoragePathPrefix(prefs);
                // The full path is storage prefix + app folder + file name, escaped for the
                // surrounding single quotes of the echo, so a quote in a file name cannot end the
                // quoted string.
                os.write(("echo 'install " + escapeSingleQuoted(storagePathPrefix + folderPrefix + buildFileName) + "' >> /cache/recovery/openrecoveryscript\n").getBytes());
                if (!aZU.equals("")) {
                    os.write(("echo 'install " + escapeSingleQuoted(storagePathPrefix + folderPrefix + aZU) + "' >> /cache/recovery/openrecoveryscript\n").getBytes());
                }
                //ora installo altri  aZU se presenti
                if (!aZU2.equals("")) {
                    os.write(("echo 'install " + escapeSingleQuoted(storagePathPrefix + folderPrefix + aZU2) + "' >> /cache/recovery/openrecoveryscript\n").getBytes());
                }
                if (!aZU3.equals("")) {
                    os.write(("echo 'install " + escapeSingleQuoted(storagePathPrefix + folderPrefix + aZU3) + "' >> /cache/recovery/openrecoveryscript\n").getBytes());
                }

                if (!aZU4.equals("")) {
                    os.write(("echo 'install " + escapeSingleQuoted(storagePathPrefix + folderPrefix + aZU4) + "' >> /cache/recovery/openrecoveryscript\n").getBytes());
                }

                if (!aZU5.equals("")) {
                    os.write(("echo 'install " + escapeSingleQuoted(storagePathPrefix + folderPrefix + aZU5) + "' >> /cache/recovery/openrecoveryscript\n").getBytes());
                }

                if (!aZU6.equals("")) {
                    os.write(("echo 'install " + escapeSingleQuoted(storagePathPrefix + folderPrefix + aZU6) + "' >> /cache/recovery/openrecoveryscript\n").getBytes());
                }

                // The wipe lines are appended after the installs, so TWRP runs them last.
                if (wipeCache) {
                    os.write(("echo 'wipe dalvik' >> /cache/recovery/openrecoveryscript\n").getBytes());
                    os.write(("echo 'wipe cache' >> /cache/recovery/openrecoveryscript\n").getBytes());
                }

                os.write(("reboot recovery\n").getBytes());
                os.write(("reboot recovery").getBytes());
                os.flush();
                os.close();
            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.unableRebootRecovery) + "\n" + context.getString(R.string.enableRootRights), Toast.LENGTH_LONG).show();
            }

        } else if (recoveryType.equals("CWM")) {
            try {
                Process p = Runtime.getRuntime().exec("su");
                OutputStream os = p.getOutputStream();
                os.write("sh\n".getBytes());
                os.write(("rm -f /cache/recovery/extendedcommand\n").getBytes());
                os.write(("mkdir -p /cache/recovery/\n").getBytes());
                os.write(("echo 'boot-recovery' >/cache/recovery/command\n").getBytes());
                // For CWM, the update_package argument is appended to the command file right after
                // the boot-recovery line.
                os.write(("echo '--update_package=" + escapeSingleQuoted(getStoragePathPrefix(prefs) + folderPrefix + buildFileName) + "' >> /cache/recovery/command\n").getBytes());
                boolean wipeCache = prefs.getBoolean("wipeCache", false);
                if (wipeCache) {
                    os.write(("echo '--wipe_cache' >> /cache/recovery/command\n").getBytes());
                }
                os.write(("reboot recovery\n").getBytes());
                os.write(("reboot recovery").getBytes());
                os.flush();
                os.close();
            } catch (IOException e) {
                Toast.makeText(context, context.getString(R.string.unableRebootRecovery) + "\n" + context.getString(R.string.enableRootRights), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shell quoting: each ' becomes '\'' (close quote, escaped quote, reopen), so "it's.zip"
     * becomes "it'\''s.zip", which the shell reads back as it's.zip inside single quotes.
     */
    private static String escapeSingleQuoted(String value) {
        return value.replace("'", "'\\''");
    }

    /**
     * Returns true without checking when isToCheck is false; otherwise returns false when the last
     * battery broadcast reports a level below 20. Registering a null receiver only returns the
     * sticky ACTION_BATTERY_CHANGED intent and does not subscribe.
     */
    public static boolean isBatterySufficient(Context ctx, boolean isToCheck) {
        boolean isSufficient = true;
        if (isToCheck) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = ctx.getApplicationContext().registerReceiver(null, ifilter);

            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

            if (level < 20) isSufficient = false;
        }
        return isSufficient;
    }

    /**
     * Shows a dialog listing "TWRP" and "CWM" that cannot be cancelled; the item listener receives
     * the list, the preferences and the dialog so it can store the choice and close the dialog.
     */
    public static void showRecoveryChooser(Context context, SharedPreferences prefs) {
        final ArrayList<String> listaRecovery = new ArrayList<String>();
        listaRecovery.add("TWRP");
        listaRecovery.add("CWM");
        final AlertDialog.Builder alertBox = new AlertDialog.Builder(context);
        alertBox.setTitle(context.getString(R.string.choiceYourRecovery));
        ListView sceltaRecovery = new ListView(context);
        ArrayAdapter<String> ad = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                android.R.id.text1, listaRecovery);
        sceltaRecovery.setAdapter(ad);
        alertBox.setView(sceltaRecovery);
        final Dialog dialog = alertBox.create();

        sceltaRecovery.setOnItemClickListener(new RecoveryChoiceListener(prefs, listaRecovery, context, dialog));
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * True in the idle and ringing states; only an active call (off-hook) returns false.
     */
    public static boolean isPhoneIdle(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if(tm.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) return true;
        return false;
    }

    public static boolean isSdCardMounted() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * Returns 0 to 99 inclusive, since Math.random stays below 1.
     */
    public static int randomPercent() {
        return (int)(Math.random() * 100);
    }

    /**
     * Same lookup as isPackageInstalled, but it takes a Context and uses flags 0.
     */
    public static boolean isServiceInstalled(String packageName, Context context) {
        final PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(packageName, 0);
        }
        catch (final PackageManager.NameNotFoundException e) {
            //nop
        }
        return info != null;
    }

    public static String getVersionLowerCase() {
        return getSystemVersionProp().toLowerCase();
    }

    /**
     * Stores the installed build's file name, its build date in seconds and the install time in
     * milliseconds as a JSON string; after a JSON error the remaining fields are left out, but the
     * object is still saved.
     */
    public static void saveInstalledBuild(SharedPreferences prefs) {
        JSONObject installedBuildInfo = new JSONObject();
        try {
            installedBuildInfo.put("filename", LineageUtils.getBuildFileName());
            installedBuildInfo.put("datetime", LineageUtils.getBuildDateUtc());
            installedBuildInfo.put("dataInstallazione", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.edit().putString("lastBuildInstalledLabel", installedBuildInfo.toString()).commit();
    }

    /**
     * False only when the vote check is enabled (default true) and the stored rating is below the
     * threshold. Both default to 3, so an unset rating passes: rating 2 with threshold 3 gives
     * false, and rating 3 gives true.
     */
    public static boolean shouldFlashByVote(SharedPreferences prefs) {

        boolean isFlashIfVoteHigherThanEnabled = prefs.getBoolean("flashIfVoteHigherThan", true);
        boolean userMoodTooLow = false;

        if (isFlashIfVoteHigherThanEnabled) {
            int rateLastBuildDownloadedLabel = prefs.getInt("rateLastBuildDownloadedLabel", 3);
            int flashIfVoteHigherThanLabel = prefs.getInt("flashIfVoteHigherThanLabel", 3);

            if (rateLastBuildDownloadedLabel < flashIfVoteHigherThanLabel) {
                userMoodTooLow = true;
            }
        }

        if (!userMoodTooLow) return true;

        return false;
    }

    /**
     * Opens the rating activity only when a network is available; FLAG_ACTIVITY_NEW_TASK allows
     * starting it from a context that is not an activity, such as a receiver.
     */
    public static void openVotedBuildActivity(Context context, String buildFileName) {
        if (isNetworkAvailable(context)) {
            Intent activityUpdateRateBuild = new Intent(context, ActivityUpdateVotoDownloadedBuild.class);
            activityUpdateRateBuild.putExtra("nameFile", buildFileName);
            activityUpdateRateBuild.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityUpdateRateBuild);
        }
    }

    /**
     * Keeps the first backupsToKeep backups, in DescendingTimeComparator order, and deletes the
     * rest. The default "-1" turns the routine off, and a non-numeric value throws
     * NumberFormatException. The folder comes from the TWRP or CWM finder according to the
     * recovery setting; with no folder, only a log line is written.
     */
    public static void autoDeleteBackups(Context context, SharedPreferences prefs) {

        final String numberOfBackupsToKeep = prefs.getString("backupsToKeep", "-1");
        int backupsToKeep = Integer.parseInt(numberOfBackupsToKeep);
        LineageUtils.appendLog(LineageUtils.logFilePath, "\nnumber of Backups to keep lenght: " + backupsToKeep);
        if (backupsToKeep == -1) return;

        FileHandle[] backupsListEffettivi = null;
        String pathBackupsFolder;

        String recoveryType = prefs.getString("recoveryInstalledLabel", "TWRP");
        if (recoveryType.equals("TWRP")) {
            pathBackupsFolder = findTwrpBackupFolder(context);
        } else if (recoveryType.equals("CWM")) {
            pathBackupsFolder = findClockworkBackupFolder();
        } else {
            pathBackupsFolder = null;
        }

        LineageUtils.appendLog(LineageUtils.logFilePath, "\nArrivo2");

        if (pathBackupsFolder != null) {

            // Paths on primary storage are opened directly as files; any other path is treated as
            // a secondary volume and reached through a FileHandle for its last path segment under
            // "BACKUPS".
            boolean isOnSdCard = pathBackupsFolder.startsWith("/sdcard") || pathBackupsFolder.startsWith("/data/media")
                    || pathBackupsFolder.contains("sdcard0") || pathBackupsFolder.startsWith(StoragePaths.getStorageDirectory(0));

            LineageUtils.appendLog(LineageUtils.logFilePath, "pathBackupsFolder: " + pathBackupsFolder);

            FileHandle dirBackupsFolder;
            if (isOnSdCard) {
                dirBackupsFolder = new FileHandle(context, new File(pathBackupsFolder), "");
            } else {
                String[] pathBackupsFolderSplitted = pathBackupsFolder.split(File.separator);
                String folderName = pathBackupsFolderSplitted[pathBackupsFolderSplitted.length-1];
                dirBackupsFolder = new FileHandle(context, "BACKUPS", folderName, false);
            }

            LineageUtils.appendLog(LineageUtils.logFilePath, "\nArrivo3");

            if (dirBackupsFolder.isDirectory()) {
                // "DO_NOT_DELETE" is passed to listChildren; it is the folder name that
                // createDoNotDeleteFolder creates inside the same backup folder.
                backupsListEffettivi = dirBackupsFolder.listChildren("DO_NOT_DELETE");

                Arrays.sort(backupsListEffettivi, new DescendingTimeComparator());
            }

            if (backupsListEffettivi != null) {
                LineageUtils.appendLog(LineageUtils.logFilePath, "backupsListEffettivi lenght: " + backupsListEffettivi.length);
            }

            if (backupsListEffettivi != null && backupsListEffettivi.length > backupsToKeep) {
                LineageUtils.appendLog(LineageUtils.logFilePath, "backupsListEffettivi lenght: " + backupsListEffettivi.length);
                int LIMITE = backupsListEffettivi.length;
                // Example: 5 backups with keep 2 deletes indices 2, 3 and 4; keep 0 deletes every
                // listed backup.
                for (int i = backupsToKeep; i < LIMITE; i++) {
                    String nomeFileDaEliminare = backupsListEffettivi[i].name;
                    boolean eliminato = deleteBackup(backupsListEffettivi[i]);
                    if (eliminato) LineageUtils.appendLog(LineageUtils.logFilePath, "Deleted: " + nomeFileDaEliminare);
                    else LineageUtils.appendLog(LineageUtils.logFilePath, "Fallita eliminazione: " + nomeFileDaEliminare);
                }
            }
            LineageUtils.appendLog(LineageUtils.logFilePath, "Autodelete backups finito \n");
        }
        else {
            LineageUtils.appendLog(LineageUtils.logFilePath, "\nArrivo10");
        }
    }

    /**
     * Tries candidate TWRP backup roots in insertion order, kept by the LinkedHashMap. It returns
     * the first root that exists and holds exactly one entry, with that entry's name and a
     * separator appended, or null when no root qualifies. Roots marked true are opened as plain
     * paths. The root marked false, on the second mounted volume, is reached through a FileHandle
     * for TWRP/BACKUPS.
     */
    private static String findTwrpBackupFolder(Context context) {

        String backupFolder = null;

        HashMap<String, Boolean> backupFolderPaths = new LinkedHashMap<String, Boolean>(5);

        backupFolderPaths.put(StoragePaths.getStorageDirectory(0) + "TWRP/BACKUPS/", true);
        backupFolderPaths.put(StoragePaths.getStorageDirectory(1) + "TWRP/BACKUPS/", true);
        // The second mounted volume is added only when at least two are mounted; equal paths from
        // different sources collapse into one map key.
        if (StoragePaths.getMountedVolumes().size() >= 2) backupFolderPaths.put(StoragePaths.getMountedVolumes().get(1).path +
                File.separator + "TWRP/BACKUPS/", false);
        backupFolderPaths.put("/data/media/TWRP/BACKUPS/", true);
        backupFolderPaths.put("/data/media/0/TWRP/BACKUPS/", true);

        for (Map.Entry<String, Boolean> entry : backupFolderPaths.entrySet()) {
            FileHandle dirBackupsFolder;
            if (entry.getValue()) {
                dirBackupsFolder = new FileHandle(context, new File(entry.getKey()), "");
            } else {
                dirBackupsFolder = new FileHandle(context, "TWRP", "BACKUPS", false);
            }

            if (!dirBackupsFolder.exists()) continue;

            FileHandle[] backupsList = dirBackupsFolder.listChildren(null);

            // A root with zero or several entries is skipped, since no single subfolder can be
            // chosen there.
            if (backupsList == null || backupsList.length != 1) continue;

            backupFolder = entry.getKey() + backupsList[0].name + File.separator;
            break;
        }

        return backupFolder;
    }

    /**
     * Returns the first of three candidate paths that exists, or null. For paths under /data, the
     * mode of /data/media is widened through su before the existence check so the app can see it,
     * and is set back to 771 once a folder is found.
     */
    private static String findClockworkBackupFolder() {

        String backupFolder;

        String[] possiblePath = {"/data/media/clockworkmod/backup/", StoragePaths.getStorageDirectory(0) + "clockworkmod/backup/",
                "/data/media/0/clockworkmod/backup/"};

        int i = 0;
        while (i < possiblePath.length) {
            backupFolder = possiblePath[i];

            if (backupFolder.startsWith("/data")) {
                //devo prima dare permessi per visualizzare contenuto cartella
                try {
                    Process suProcess = Runtime.getRuntime().exec(new String [] {"su", "-c", "chmod 777 " + "/data/media"});

                    suProcess.waitFor();

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            File tmpFile = new File(backupFolder);

            if (!tmpFile.exists()) {i++; continue; }

            if (backupFolder.startsWith("/data")) {
                //rimuovo permessi
                try {
                    Process suProcess = Runtime.getRuntime().exec(new String [] {"su", "-c", "chmod 771 " + "/data/media"});

                    suProcess.waitFor();

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return backupFolder;
        }

        return null;
    }

    /**
     * Creates DO_NOT_DELETE inside the backup folder of the selected recovery through a root
     * shell, then waits for the shell to exit; when no backup folder is found it returns early.
     * The found path ends with a separator, so the name is appended directly.
     */
    public static void createDoNotDeleteFolder(Context context, SharedPreferences prefs) {
        String pathBackupsFolder = null;

        String recoveryType = prefs.getString("recoveryInstalledLabel", "TWRP");
        if (recoveryType.equals("TWRP")) {
            pathBackupsFolder = findTwrpBackupFolder(context);
        } else if (recoveryType.equals("CWM")) {
            pathBackupsFolder = findClockworkBackupFolder();
        }

        if (pathBackupsFolder == null) return;

        try {
            Process p = Runtime.getRuntime().exec("su");
            OutputStream os = p.getOutputStream();
            os.write("sh\n".getBytes());
            os.write(("mkdir '" + escapeSingleQuoted(pathBackupsFolder + "DO_NOT_DELETE") + "'\n").getBytes());
            os.write(("mkdir '" + escapeSingleQuoted(pathBackupsFolder + "DO_NOT_DELETE") + "'\n").getBytes());
            os.write(("exit\n").getBytes());
            os.flush();
            os.close();
            p.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows a chain of delta descriptions starting from the installed build. It downloads
     * "lineage-<version>-signed.info", decodes it with PayloadDecoder when possible or else uses
     * the raw text, and parses a DeltaInfo. The next name is that entry's downloadUrl with "zip"
     * replaced by "info", so each step leads to the following update's description. The chain ends
     * at the first failed download or parse, and the result may be empty.
     */
    public static ArrayList<DeltaInfo> fetchDeltaInfos() {
        String systemVersionProp = getSystemVersionProp();

        systemVersionProp = systemVersionProp.toLowerCase();
        String fileName = "lineage-" + systemVersionProp + "-signed.info";
        String baseUrl = "https://romhub.example/files/" + LineageUtils.deviceName + "/";
        String nextFileName = fileName;
        ArrayList<DeltaInfo> deltaInfos = new ArrayList<DeltaInfo>();
        do {
            DeltaInfo di = null;
            try {
                byte[] fileContent = downloadBytes(baseUrl + nextFileName.toLowerCase());
                if (fileContent != null) {
                    String fileContentString = new String(fileContent, "UTF-8");
                    String fileContentUncrypted = null;
                    try {
                        PayloadDecoder decoder = new PayloadDecoder();
                        fileContentUncrypted = new String(decoder.decode(fileContentString), "UTF-8");
                    } catch (Exception e) {
                        //do nothing
                    }
                    String fileToParse;
                    // A decoding failure leaves fileContentUncrypted null, so the raw text is
                    // parsed instead.
                    if (fileContentUncrypted == null) fileToParse = fileContentString;
                    else fileToParse = fileContentUncrypted;
                    di = parseDeltaInfo(fileToParse);
                }
            } catch (UnsupportedEncodingException e) { }
            if (di != null) {
                deltaInfos.add(di);
                String targetFileName = di.downloadUrl;
                // String.replace changes every "zip" in the name: "lineage-a-signed.zip" becomes
                // "lineage-a-signed.info". The name is lower-cased when the next URL is built.
                nextFileName = targetFileName.replace("zip", "info");
            } else break;
        } while (true);
        return deltaInfos;
    }

    /**
     * Returns the body only for status 200 with a declared length under 1 MB (1,048,576 bytes). An
     * unknown length (-1), a larger body, another status or an IOException gives null. The connect
     * and read timeouts are 10 seconds each.
     */
    private static byte[] downloadBytes(String urlString) {
        byte[] result = null;
        try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpGet httpget = new HttpGet(urlString);
            httpget.addHeader("Cache-Control", "no-cache");
            HttpResponse resp = httpClient.execute(httpget);

            if (resp.getStatusLine().getStatusCode() == 200) {
                int len = (int) resp.getEntity().getContentLength();
                if (len >= 0 && len < 1 * 1024 * 1024) {//1 MB
                    byte[] data = new byte[len];

                    InputStream is = resp.getEntity().getContent();
                    int offset = 0;
                    // Reads until len bytes are in; a read of 0 or -1 before that returns null, so
                    // a truncated body is never returned as partial data.
                    while (offset < len) {
                        int read = is.read(data, offset, len - offset);
                        offset += read;
                        if (read <= 0)
                            return null;
                    }

                    result = data;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Requires "in", "out" and "update" objects, each with name, size and md5; any missing or
     * mistyped field gives null, which also ends the chain in fetchDeltaInfos.
     */
    private static DeltaInfo parseDeltaInfo(String deltaStr) {
        DeltaInfo info = null;
        try {
            JSONObject json = new JSONObject(deltaStr);

            String old_name = json.getJSONObject("in").getString("name");
            long old_size = json.getJSONObject("in").getLong("size");
            String old_md5 = json.getJSONObject("in").getString("md5");

            String new_name = json.getJSONObject("out").getString("name");
            long new_size = json.getJSONObject("out").getLong("size");
            String new_md5 = json.getJSONObject("out").getString("md5");

            String patch_name = json.getJSONObject("update").getString("name");
            long patch_size = json.getJSONObject("update").getLong("size");
            String patch_md5 = json.getJSONObject("update").getString("md5");

            info = new DeltaInfo(old_name, old_size, old_md5,
                    new_name, new_size, new_md5,
                    patch_name, patch_size, patch_md5);
        } catch (JSONException e) {
            info = null;
        }
        return info;
    }

    public static long sumDeltaSizes(List<DeltaInfo> list) {
        long sum = 0;
        for (DeltaInfo deltaInfo : list) {
            sum += deltaInfo.releaseTime;
        }
        return sum;
    }

    /**
     * Converts bytes to megabytes with at most one decimal: 1,572,864 bytes gives "1.5" and
     * 1,048,576 gives "1". The decimal separator follows the default locale.
     */
    public static String formatMegabytes(long sizeBytes) {
        float sizeMegaBytes = sizeBytes / (1024f*1024);
        return new DecimalFormat("#.#").format(sizeMegaBytes);
    }

    /**
     * Free bytes available to the app, computed as block size times available blocks; the long
     * getters keep large volumes from overflowing an int.
     */
    public static long getFreeSpace(String path) {
        android.os.StatFs stat = new android.os.StatFs(path);
        long blockSize = stat.getBlockSizeLong();
        long availBlocks = stat.getAvailableBlocksLong();
        return blockSize*availBlocks;
    }

    /**
     * Deletes each direct child and then the folder itself; it returns false for a non-directory,
     * and otherwise the result of deleting the folder.
     */
    private static boolean deleteBackup(FileHandle dir) {

        boolean deletedAll = false;
        if (dir.isDirectory()) {
            String[] children = dir.list();
            FileHandle[] filesToDelete = dir.listChildren(null);
            for (int i = 0; i < children.length; i++) {
                filesToDelete[i].delete();
            }

            deletedAll = dir.delete();
        }

        return deletedAll;
    }

    /**
     * 20 × (1024 × 1024 × 10) = 209,715,200 bytes, which is 200 MB.
     */
    public static long getRequiredSpace() {
        int requiredSdcardSpacePercent = 10;
        return 20 * (1024*1024*requiredSdcardSpacePercent);
    }

    /**
     * Built from the lower-cased version property, so "X-y-z" becomes "lineage-x-y-z-signed.zip";
     * autoDeleteZips uses this name to spare the installed build.
     */
    public static String getBuildFileName() {
        String currentBuildFileName = LineageUtils.getVersionLowerCase();
        currentBuildFileName = "lineage-" + currentBuildFileName + "-signed.zip";
        return currentBuildFileName;
    }

    /**
     * sourceFile may be null, as handleUpdateDownload passes when the delta target is already
     * downloaded.
     */
    public static void startDeltaService(Context context, String sourceFile, ArrayList<DeltaInfo> deltaInfos) {
        Intent serviceIntent = new Intent(context, DeltaService.class);
        serviceIntent.putExtra("source_file", sourceFile);
        serviceIntent.putParcelableArrayListExtra("list_deltainfo", deltaInfos);
        context.startService(serviceIntent);
    }

    /**
     * When no activity can pick a zip, the ActivityNotFoundException is swallowed and nothing
     * happens.
     */
    public static void pickZipFile(Activity activity, int intentId) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/zip");

        try {
            activity.startActivityForResult(intent, intentId);
        } catch (ActivityNotFoundException e) {
            // no file picker available: ignored
        }
    }

    /**
     * The download method defaults to "Delta", so delta mode is on unless the setting holds
     * another value.
     */
    public static boolean isDeltaMode(SharedPreferences prefs) {
        return prefs.getString("update_size", "Delta").equals("Delta");
    }

    /**
     * Starts the zip-pruning task with the "old_builds" count (default 3) and the delta-mode flag.
     * Then, for premium users with the vote setting on (default off here), it opens the vote
     * activity for the new build.
     */
    public static void cleanupOldBuilds(Context context, SharedPreferences prefs,
                                           String buildFileName) {

        final String oldBuildsToKeep = prefs.getString("old_builds", "3");

        final boolean isDeltaMode = LineageUtils.isDeltaMode(prefs);

        new AutoDeleteZipsTask(Integer.parseInt(oldBuildsToKeep), context, isDeltaMode).execute();

        if (LineageUtils.isPremium && prefs.getBoolean("flashIfVoteHigherThan", false))
            LineageUtils.openVotedBuildActivity(context, buildFileName);
    }

    /**
     * True whenever DownloadManager still has a row for the id, whatever that row's status; the id
     * -1 and a null cursor give false.
     */
    static boolean isDownloadActive(Context context, long downloadId) {
        boolean isDownloadActive = false;

        if (downloadId == -1) {
            isDownloadActive = false;
        } else {
            DownloadManager.Query checkDownloadIdQuery = new DownloadManager.Query().setFilterById(downloadId);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor downloadCursor = downloadManager.query(checkDownloadIdQuery);

            if (downloadCursor != null) {

                if (downloadCursor.getCount() > 0) isDownloadActive = true;
                else isDownloadActive = false;

                downloadCursor.close();
            }
        }

        return isDownloadActive;
    }

    /**
     * Looks for a running service with the given class name and, if none is found, falls back to
     * isDownloadActive; on API 26 and later, getRunningServices reports only the caller's own
     * services.
     */
    public static boolean isServiceRunning(Context context, long downloadId, Class<?> serviceClass) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        boolean isServiceFound = false;

        for (final ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())){
                isServiceFound = true;
                break;
            }
        }

        if (isServiceFound) return true;
        else return isDownloadActive(context, downloadId);
    }

    /**
     * Confirmation dialog; the yes listener gets the download id and fragment so it can remove the
     * download and update the screen.
     */
    public static void confirmStopDownload(Context context, long downloadId, Fragment attachedFragment) {

        AlertDialog.Builder confirmDownloadStopDialog = new AlertDialog.Builder(context);
        confirmDownloadStopDialog.setTitle(R.string.stopDownloadButton);
        confirmDownloadStopDialog.setMessage(context.getString(R.string.reallyStopDownload));
        confirmDownloadStopDialog.setPositiveButton(R.string.yes, new DeleteDownloadListener(context, downloadId, attachedFragment));
        confirmDownloadStopDialog.setNegativeButton(R.string.no, new StopDownloadNoListener());

        AlertDialog downloadStopDialog = confirmDownloadStopDialog.create();
        downloadStopDialog.show();
    }

    /**
     * Schedules one retry alarm 25 seconds ahead when a scheduled check ran within the last 10
     * minutes (600,000 ms), the behaviour setting is "2" (its default) and Wi-Fi is connected. The
     * retry counter allows this only while it is 0 or below; after one retry it holds 1, so later
     * calls here schedule nothing.
     */
    public static void retryDownloadIfNeeded(Context context, SharedPreferences prefs) {

        long scheduledTimestamp = prefs.getLong("orarioSchedulingLabel2", 0);

        if (scheduledTimestamp != 0 && (System.currentTimeMillis() - scheduledTimestamp <= 10 * 60 * 1000)
                && prefs.getString("comportamento", "2").equals("2") && LineageUtils.isWifiConnected(context)) {

            int numberRetryDownloadCurrent = prefs.getInt("numberRetryDownloadLabel", 0);

            if (numberRetryDownloadCurrent <= 0) {
                Calendar calendar = java.util.Calendar.getInstance();
                calendar.add(Calendar.SECOND, 25);
                scheduleAlarm(context, calendar.getTimeInMillis());

                numberRetryDownloadCurrent += 1;
                prefs.edit().putInt("numberRetryDownloadLabel", numberRetryDownloadCurrent).commit();
            }
        }
    }

    /**
     * Clears the stored file name and sets the stored timestamp to -1; handleUpdateDownload writes
     * both again when a new download starts.
     */
    public static void resetLastBuild(SharedPreferences prefs) {
        prefs.edit().putString("nameFile", "").commit();
        prefs.edit().putLong("timestampLastBuildLabel", -1L).commit();
    }

    /**
     * Posts under id 129, replacing the update notification. A flash action is added only when
     * boot-recovery is enabled, the file name has no "gapps", the battery check passes (on by
     * default through "safeBattery") and the device runs Lineage. That action opens
     * notificationActivity with autoFlashROM and the file name.
     */
    public static void showFlashNotification(Context context, String msg, boolean bootRecoveryEnabled,
                                             String buildFileName, SharedPreferences prefs) {
        Intent intent = new Intent(context, notificationActivity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);

        builder.setSmallIcon(R.drawable.notification);
        builder.setAutoCancel(true);

        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(buildFileName);
        builder.setContentText(msg);

        if (bootRecoveryEnabled && !buildFileName.contains("gapps")) {
            intent.putExtra("autoFlashROM", true);
            intent.putExtra("nameFile", buildFileName);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            if (LineageUtils.isBatterySufficient(context, prefs.getBoolean("safeBattery", true)) && isLineageDevice()) {
                builder.addAction(0, context.getString(R.string.flashUpdate), contentIntent);
            }
        }

        nm.notify(129, builder.getNotification());
    }

    /**
     * Comments page URI built from getLineageVersion, deviceName and the file name, ending in the
     * "#comments" fragment.
     */
    public static Uri getCommentsUri(String fileName) {
        return Uri.parse("https://logs.romhub.example/" + LineageUtils.getLineageVersion() +
                "/" + LineageUtils.deviceName + "/" + fileName + "#comments");
    }

    /**
     * With the in-app browser setting on (the default), opens a Custom Tab tinted with the primary
     * colour, and context must then be an Activity because of the cast; otherwise it fires a plain
     * VIEW intent.
     */
    public static void openUrl(Context context, SharedPreferences prefs, Uri uri) {
        if (prefs.getBoolean("inAppBrowserLabel", true)) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

            int colorPrimary = ContextCompat.getColor(context, R.color.ColorPrimary);
            builder.setToolbarColor(colorPrimary);

            CustomTabsIntent customTabsIntent = builder.build();
            Activity activity = (Activity) context;
            customTabsIntent.launchUrl(activity, uri);
        } else context.startActivity(new Intent("android.intent.action.VIEW", uri));
    }

    /**
     * Starts su only so that the root manager can ask for access; the process is not used
     * afterwards, and a failure to start it is ignored.
     */
    public static void requestRoot() {
        try {
            Runtime.getRuntime().exec("su");
        } catch (IOException e) {
            //no root
        }
    }

    public static boolean hasStoragePermission(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        return false;
    }

    /**
     * Echoes the text to standard output, then appends one "date  text" line to the file, opening
     * and closing it on each call. A null path throws NullPointerException from the File
     * constructor, while write errors are only printed.
     */
    public static void appendLog(String logFilePath, String text) {
        System.out.println(text);
        File logFile = new File(logFilePath);
        try {
            // true appends to the file
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            Calendar now = Calendar.getInstance();
            String dateTime = now.getTime().toString();
            buf.append(dateTime + "  " + text + "\n");
            buf.flush();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Percentage from level and scale, truncated: level 45 on scale 50 gives 90.
     */
    public static int getBatteryPercent(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float batteryPct = level / (float)scale * 100;

        return (int)batteryPct;
    }

    public static void openRatingsActivity(Context context, String buildFileName) {
        Intent i = new Intent(context, RatingsActivity.class);
        i.putExtra("name_buildIntentExtra", buildFileName);
        context.startActivity(i);
    }

    private static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Storage setting "0" (the default) means internal and any other number means external; a
     * non-numeric value throws NumberFormatException.
     */
    public static boolean isInternalStorage(SharedPreferences prefs) {
        return Integer.parseInt(prefs.getString("storageLocationLabel", "0")) == 0;
    }

    /*
     * Get the storage path chosen by the user, such as "/storage/emulated/0/", "/storage/emulated/1/", "/storage/26D2-EB00/" ecc...
     */
    public static String getStoragePath(Context context, SharedPreferences prefs) {

        String storagePath = null;

        // Internal storage, or any device before Lollipop, uses externalStoragePath, which must
        // already be set; only Lollipop and later with external storage look at the saved tree
        // URI.
        if (isInternalStorage(prefs) || !isLollipopOrLater()) storagePath = LineageUtils.externalStoragePath;
        else {
            String uriEncodedPath = prefs.getString("uriTreeSDCardLabel", null);
            if (uriEncodedPath != null) {
                //ora controllo storage compatibili con il path URI
                File[] externalDirs = context.getExternalFilesDirs(null);
                // Compares the saved tree URI with each path segment of the app's external
                // directories. A segment longer than three characters, other than "storage", that
                // appears in the URI selects its directory, such as the volume id in
                // "/storage/ABCD-1234/...". The first match in directory order returns at once; no
                // saved URI or no match returns null.
                for (File externalDir : externalDirs) {
                    String[] externalDirSplitted = externalDir.getAbsolutePath().split(File.separator);

                    for (String singlePathInsideUri : externalDirSplitted) {
                        if (uriEncodedPath.contains(singlePathInsideUri) && singlePathInsideUri.length() > 3
                                && !singlePathInsideUri.equals("storage")) {
                            return externalDir.getAbsolutePath();
                        }
                    }
                }
            }
        }

        return storagePath;
    }

    /**
     * True when the app has at least two external file directories, meaning a secondary volume is
     * present.
     */
    public static boolean hasSecondaryStorage(Context context) {
        File[] externalDirs = context.getExternalFilesDirs(null);
        if (externalDirs.length >= 2) return true;
        else return false;
    }

    /**
     * For content URIs, asks the provider for DISPLAY_NAME; otherwise, or when that yields
     * nothing, takes the path text after the last '/', which for a document path keeps any volume
     * prefix before the colon. The URI scheme must not be null.
     */
    public static String getFileNameFromUri(Context context, Uri fileUri) {
        String displayName = null;

        if (fileUri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(fileUri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        if (displayName == null) {
            //eg: /document/3A38-1EF7:unnamed.zip
            displayName = fileUri.getPath();
            // Remove everything until last '/' character.
            int cut = displayName.lastIndexOf('/');
            if (cut != -1) displayName = displayName.substring(cut + 1);
        }

        return displayName;
    }

    /**
     * External storage on Lollipop and later uses the second mounted volume, which must exist
     * (index 1); every other case uses the detected primary storage path. Recovery commands and
     * the feedback mail build full paths on this prefix.
     */
    private static String getStoragePathPrefix(SharedPreferences prefs) {
        String storagePathPrefix;
        if (!isInternalStorage(prefs) && isLollipopOrLater()) {
            storagePathPrefix = StoragePaths.getMountedVolumes().get(1).path + File.separator;
        }
        else storagePathPrefix = StoragePaths.detectExternalStorage();

        return storagePathPrefix;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the version name followed by the code in parentheses: name "a" and code 7 give "a
     * (7)"; null when the package lookup fails.
     */
    private static String getAppVersionFull(Context context) {
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName + " (" + pInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a feedback mail and opens it through a chooser. The diagnostic block is filled only
     * on Lineage-flavored builds and lists device, build, app version, storage location and
     * prefix, download and release settings, root state and recovery. Storage is reported as
     * external only when the setting is "1".
     */
    public static void sendFeedbackEmail(Context context, String mailSubject, SharedPreferences prefs) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","developer@mail.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        StringBuilder mailContent = new StringBuilder("Message to developer: \n\n\n\n" +
                "------------------------------------------\n" +
                "DON'T DELETE OR MODIFY FOLLOWING INFO: \n");

        mailContent.append("Device: " + LineageUtils.getDeviceModelName() + "\n");
        if (LineageUtils.isLineageFlavor()) {
            mailContent.append("Lineage Name: " + LineageUtils.getDeviceCodename() + "\n");
            mailContent.append("Build Installed: " + LineageUtils.getSystemVersionProp() + "\n");
            if (LineageUtils.downloadFileName != null)
                mailContent.append("Build to download: " + LineageUtils.downloadFileName + "\n");
            mailContent.append("Lineage Downloader Version: " + LineageUtils.getAppVersionFull(context) + "\n");
            mailContent.append("Lineage Downloader isP: " + LineageUtils.isPremium + "\n");
            mailContent.append("Storage: ");
            if (Integer.parseInt(prefs.getString("storageLocationLabel", "0")) == 1)
                mailContent.append("External - ");
            else
                mailContent.append("Internal - ");
            mailContent.append(getStoragePathPrefix(prefs) + "\n");
            mailContent.append("Download Method chosen: " + prefs.getString("update_size", "Delta") + "\n");
            mailContent.append("Release type chosen: " + prefs.getString("release", "Nightly") + "\n");
            mailContent.append("Has ROOT rights: " + PowerState.isRooted() + "\n");
            mailContent.append("Recovery: " + prefs.getString("choiceRecovery", "TWRP") + "\n");
        } else
            mailContent.append("NO Lineage INSTALLED");

        emailIntent.putExtra(Intent.EXTRA_TEXT, mailContent.toString());
        context.startActivity(Intent.createChooser(emailIntent, "Send Email to developer"));
    }

    /**
     * 240 minutes = 14,400 seconds; checkForUpdate reports a build only when it is newer than the
     * installed build date by more than this.
     */
    public static long getChangelogWindowSeconds() {
        return TimeUnit.MINUTES.toSeconds(240);
    }

    /**
     * Shown when no Lineage build is installed; the positive button opens the installation
     * instructions through OpenWikiListener.
     */
    public static void showInstallLineageDialog(Context context) {
        AlertDialog.Builder installLineageDialog = new AlertDialog.Builder(context);
        installLineageDialog.setTitle(context.getString(R.string.LineageNotInstalled_title));
        installLineageDialog.setMessage(context.getString(R.string.LAOSNeededDialog_msg) + "\n"
                + context.getString(R.string.LAOSInstallationistruction_msg)
        );
        installLineageDialog.setPositiveButton(context.getString(R.string.readInstructions), new OpenWikiListener(context));
        installLineageDialog.setNegativeButton(context.getString(R.string.cancel), new InstallLineageCancelListener());

        installLineageDialog.show();
    }

    /**
     * POSTs "version///hash///codename" with a fixed-length body, where version is the lower-cased
     * version property and hash is HashUtils.hash of that version with a constant appended. One
     * response line is read and discarded. Any exception is printed, and the method returns true
     * whether or not the request succeeded.
     */
    public static boolean sendPurgeCacheRequest() {
        try {
            URL url = new URL("https://romhub.example/files/logs_api/v2/purge_cache_file.php");
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");

            String buildVersion = LineageUtils.getSystemVersionProp().toLowerCase();
            String deviceName = LineageUtils.getDeviceCodename();

            String payload = buildVersion + "///" + HashUtils.hash(buildVersion + "PLACEHOLDER_SALT") + "///" + deviceName;

            byte[] bytes = payload.getBytes();

            // Fixed-length streaming sends the body without buffering it and sets Content-Length
            // to its byte count, which must match the bytes written below.
            con.setFixedLengthStreamingMode(bytes.length);

            con.connect();

            DataOutputStream os = new DataOutputStream(con.getOutputStream());
            os.write(bytes);
            os.flush();

            // the response is read and discarded
            InputStream is = new BufferedInputStream(con.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            br.readLine();

            os.close();
            br.close();
            is.close();

            con.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }
}
