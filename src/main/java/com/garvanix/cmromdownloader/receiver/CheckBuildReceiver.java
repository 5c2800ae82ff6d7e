/*
 * Prepares shared state for a new-build check and hands the work to a background task. On each
 * broadcast it loads the default preferences, writes static settings on LineageUtils (delta mode,
 * device codename, the activity and receiver classes to use), then starts a CheckBuildTask with
 * this receiver and the context.
 */
package com.garvanix.cmromdownloader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.delta.DeltaInfo;

import java.util.ArrayList;

import unnamed.CheckBuildTask;
import unnamed.LineageUtils;

/**
 * Receiver that starts the check for a new build.
 */
public class CheckBuildReceiver extends BroadcastReceiver {

    /**
     * Null until onReceive first runs, so callers of getPreferences get null before then.
     */
    private SharedPreferences preferences;
    private ArrayList<DeltaInfo> deltaInfos;

    public static SharedPreferences getPreferences(CheckBuildReceiver receiver) {
        return receiver.preferences;
    }

    /**
     * Stores the raw list and returns the same list so a caller can assign and use it in one step.
     */
    public static ArrayList setDeltaInfos(CheckBuildReceiver receiver, ArrayList deltaInfos) {
        receiver.deltaInfos = deltaInfos;
        return deltaInfos;
    }

    public static ArrayList getDeltaInfos(CheckBuildReceiver receiver) {
        return receiver.deltaInfos;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        LineageUtils.printLog("entro checkbuild receiver");

        // Must be set before the task starts, since the task gets this receiver and can read the
        // field through getPreferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        LineageUtils.autoDeleteEnabled = LineageUtils.isDeltaMode(preferences);
        LineageUtils.deviceName = LineageUtils.getDeviceCodename();
        LineageUtils.notificationActivity = MainActivity.class;
        LineageUtils.alarmReceiver = CheckBuildReceiver.class;

        // The static LineageUtils fields above are set first, so the task sees the current delta
        // mode and device name.
        new CheckBuildTask(this, context).execute();
    }
}
