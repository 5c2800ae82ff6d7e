/*
 * Sent as the rate notification's delete intent; records a dismissal event in analytics, tagged
 * with the device codename.
 */
package com.garvanix.cmromdownloader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AnalyticsTracker;
import unnamed.LineageUtils;

public class RateNotificationCanceledIntent extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        AnalyticsTracker.sendEvent(context, "Ritardo notifica-voto", "notificaCancellata", LineageUtils.getDeviceCodename());

    }
}
