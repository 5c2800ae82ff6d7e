package com.garvanix.cmromdownloader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvanix.cmromdownloader.services.Boot_IntentService;

/**
 * Receives BOOT_COMPLETED and starts Boot_IntentService.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.startService(new Intent(context, Boot_IntentService.class));
        }
    }
}
