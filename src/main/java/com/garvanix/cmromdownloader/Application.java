/*
 * Sets up process-wide state when the app starts. It reads the saved storage choice, points the
 * storage paths at it and builds the log file path from the resulting base path. It then creates
 * the analytics instance and tracker, which are kept in public static fields.
 */
package com.garvanix.cmromdownloader;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import unnamed.LineageUtils;
import unnamed.StoragePaths;

public class Application extends android.app.Application
{
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();

        //root directory storage setup!
        final SharedPreferences storePref = PreferenceManager.getDefaultSharedPreferences(Application.this);
        // The choice is stored as a string and falls back to "0" when nothing is saved; a
        // non-numeric stored value would make parseInt throw during startup.
        int radioButtonId = Integer.parseInt(
                storePref.getString("storageLocationLabel", "0")
        );
        // This runs before the log path below is built from LineageUtils.externalStoragePath.
        StoragePaths.applyStorageDirectory(radioButtonId);

        //log setup!
        LineageUtils.logFilePath = LineageUtils.externalStoragePath + "Lineage_Downloader_log.txt";

        //analytics setup!
        analytics = GoogleAnalytics.getInstance(this);
        analytics.dispatchLocalHits();
        tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }

}
