package com.garvanix.cmromdownloader.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BootNotifier;
import unnamed.LineageUtils;

/**
 * Runs after each boot and compares the installed build with the one saved at the previous boot
 * ("lastBuildInstalledLabel"). A new or newer build is saved, its rating notification is
 * scheduled and old backups are deleted when that was chosen for after the installation; an older
 * one means the user went back, which BootNotifier reports.
 */
public class Boot_IntentService extends IntentService {
    /**
     * Hours between the first boot of a new build and its rating notification.
     */
    private static final int RATE_NOTIFICATION_DELAY_HOURS = 6;

    public Boot_IntentService() {
        super("Boot_IntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Builds are only compared and rated on LineageOS.
        if (!LineageUtils.isLineageDevice()) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        long installedDate = LineageUtils.getBuildDateUtc();

        String savedText = preferences.getString("lastBuildInstalledLabel", null);
        JSONObject saved = null;
        long savedDate = -1;
        if (savedText != null) {
            try {
                saved = new JSONObject(savedText);
                savedDate = saved.getLong("datetime");
            } catch (JSONException e) {
                e.printStackTrace();
                saved = null;
            }
        }

        if (saved == null || installedDate > savedDate) {
            // First boot of a new build.
            LineageUtils.saveInstalledBuild(preferences);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("timestampBootCurrentBuild", System.currentTimeMillis());
            editor.putInt("percentualeBatteriaBootCurrentBuild", LineageUtils.getBatteryPercent(this));
            editor.putBoolean("camePreviousBuild", false);
            editor.commit();
            LineageUtils.scheduleRateNotification(this, LineageUtils.getBuildFileName(), RATE_NOTIFICATION_DELAY_HOURS);
            // 0: old backups are deleted after a successful installation, which this boot is.
            if (preferences.getInt("whenExecuteAutoDeleteLabel", 0) == 0) {
                LineageUtils.autoDeleteBackups(this, preferences);
            }
        } else if (installedDate < savedDate) {
            // Back on an older build: offer to rate the newer one that was left.
            new BootNotifier(this, this, saved, preferences).run();
            // The older build becomes the saved one, so the notice comes once per downgrade.
            LineageUtils.saveInstalledBuild(preferences);
        }
    }
}
