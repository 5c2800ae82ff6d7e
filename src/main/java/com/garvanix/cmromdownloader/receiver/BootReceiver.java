package com.garvanix.cmromdownloader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvanix.cmromdownloader.services.Boot_IntentService;

import unnamed.LineageUtils;

/**
 * Receives BOOT_COMPLETED: starts Boot_IntentService and sets again the alarms that a reboot
 * clears (the scheduled update check and the automatic flash).
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        context.startService(new Intent(context, Boot_IntentService.class));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        LineageUtils.alarmReceiver = CheckBuildReceiver.class;
        LineageUtils.flashReceiver = FlashReceiver.class;
        long interval = LineageUtils.getCheckIntervalMillis(preferences.getString("updateFreq", "5"));
        if (preferences.getBoolean("scheduling", false)) {
            // As after a change of the interval: one interval after the last check. A check that
            // fell due while the phone was off runs at once.
            LineageUtils.scheduleExactAlarm(context, preferences.getLong("lastCheck", 0L) + interval);
        }
        long lastFlash = preferences.getLong("lastCheckFlash", 0L);
        if (preferences.getBoolean("schedulingAutomaticFlash", false) && lastFlash > 0L && interval > 0L) {
            // A flash is never started right at boot: the first slot after now is used.
            long now = System.currentTimeMillis();
            long nextFlash = lastFlash;
            if (nextFlash <= now) {
                nextFlash += ((now - nextFlash) / interval + 1) * interval;
            }
            LineageUtils.scheduleFlashAlarm(context, nextFlash, false);
        }
    }
}
