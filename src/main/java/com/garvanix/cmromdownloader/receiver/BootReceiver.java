/*
 * On boot completion, starts the boot service and re-arms the update-check and automatic-flash
 * alarms from their saved last-run times.
 */
package com.garvanix.cmromdownloader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvanix.cmromdownloader.services.Boot_IntentService;

import unnamed.LineageUtils;

/**
 * Receives BOOT_COMPLETED and starts Boot_IntentService. A restart drops every alarm, so the
 * scheduled check and the scheduled automatic flash are set again for their next slots.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.startService(new Intent(context, Boot_IntentService.class));
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Both alarms share this one interval, derived from "updateFreq" with "5" as the
            // default.
            long intervalMillis = LineageUtils.getCheckIntervalMillis(preferences.getString("updateFreq", "5"));
            // MainActivity also sets these receiver classes, but it may not have run since the
            // boot, so they are set before any alarm is scheduled.
            LineageUtils.alarmReceiver = CheckBuildReceiver.class;
            LineageUtils.flashReceiver = FlashReceiver.class;
            if (preferences.getBoolean("scheduling", false)) {
                // A missing "lastCheck" counts as 0, so the target is the interval alone measured
                // from the epoch, a time long past.
                LineageUtils.scheduleExactAlarm(context, preferences.getLong("lastCheck", 0L) + intervalMillis);
            }
            if (preferences.getBoolean("schedulingAutomaticFlash", false)) {
                LineageUtils.scheduleFlashAlarm(context, preferences.getLong("lastCheckFlash", 0L) + intervalMillis, false);
            }
        }
    }
}
