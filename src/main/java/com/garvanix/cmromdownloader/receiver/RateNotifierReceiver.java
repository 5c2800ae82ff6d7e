package com.garvanix.cmromdownloader.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.garvanix.cmromdownloaderadfree.R;

import java.util.Calendar;

import unnamed.AnalyticsTracker;
import unnamed.BatteryInfo;
import unnamed.LineageUtils;
import unnamed.PowerState;

/**
 * Decides whether to show the rate notification now or postpone it. When not plugged in, it is
 * shown at once.
 */
public class RateNotifierReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (PowerState.isPluggedIn()) {

            if (BatteryInfo.getBatteryTemperature() <= 60) {

                if (BatteryInfo.getBatteryVoltage() >= 420) {

                    // compare battery level at boot of the current build with the current one
                    int batteryLevel = preferences.getInt("percentualeBatteriaBootCurrentBuild", -1);
                    // A missing boot level (-1) also postpones. Otherwise the level must have
                    // dropped at least 33 points, e.g. 90 at boot and 57 now.
                    if (batteryLevel == -1 || batteryLevel - LineageUtils.getBatteryPercent(context) >= 33) {

                        scheduleRateNotification(context, preferences, intent);
                        return;

                    }
                }

                // Reached when the voltage or drop check fails. Before 18 hours it reschedules
                // without counting a retry; after that nothing is shown or scheduled.
                if (getHoursSinceBoot(preferences) < 18) {

                    // schedule rate request again
                    LineageUtils.scheduleRateNotification(context, LineageUtils.getBuildFileName(), 1);

                }
            } else {

                // A temperature above 60 takes the postponing path.
                scheduleRateNotification(context, preferences, intent);

            }
        } else {

            // if phone is not plugged into power, show notification immediately
            showRateNotification(context, intent, preferences);

        }
    }

    private static void showRateNotification(Context context, Intent intent, SharedPreferences preferences) {

        // send notification launched
        AnalyticsTracker.sendEvent(context, "Ritardo notifica-voto", "notificaLanciata", LineageUtils.getDeviceCodename());


        // set to zero counter of reschedules made
        preferences.edit().putInt("numeroRinviiRichiestaVoto", 0).commit();

        // set label with time notification is sent
        // ActivityBootReceiver reads this time to measure how late the notification was tapped.
        preferences.edit().putLong("timestampNotificaVoto", Calendar.getInstance().getTimeInMillis()).commit();


        // create activity that opens voting page
        Intent intentActivity = new Intent(context, ActivityBootReceiver.class);
        intentActivity.putExtra("filename", intent.getStringExtra("filename"));
        intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT lets a later alarm's filename replace the extra in the existing
        // pending intent.
        PendingIntent pendingIntentActivity = PendingIntent.getActivity(context, 37365, intentActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        // create intent when notification is dismissed to send message to Google Analytics
        PendingIntent pendingIntentNotCanceled = PendingIntent.getBroadcast(
                context,
                37369,
                new Intent(context,RateNotificationCanceledIntent.class),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(context.getString(R.string.rateUpdateNotifyTitle))
                .setContentText(context.getString(R.string.rateUpdateNotifyText))
                .setContentIntent(pendingIntentActivity)
                .setAutoCancel(true)
                .setDeleteIntent(pendingIntentNotCanceled)
                .build();

        // send notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1987316, notification);
    }

    // get how many hours have passed from the boot
    private static double getHoursSinceBoot(SharedPreferences preferences) {

        // get timestamp of current run from shared preferences
        long timestampBoot = preferences.getLong("timestampBootCurrentBuild", -1);
        // Returns -1 when no boot time is saved. That is below 18, so callers treat it as a recent
        // boot. 27 000 000 ms gives 7.5 hours.
        if(timestampBoot!=-1) {

            return ((double) (Calendar.getInstance().getTimeInMillis() - timestampBoot)) / 1000 / 60 / 60;

        } else {

            return -1;

        }
    }

    private static void scheduleRateNotification(Context context, SharedPreferences preferences, Intent intent) {

        // check battery status
        if (BatteryInfo.getBatteryStatus() > BatteryManager.BATTERY_STATUS_DISCHARGING) {

            // get num retries and time of boot
            int numRetries = preferences.getInt("numeroRinviiRichiestaVoto", 0);
            double hoursSinceBoot = getHoursSinceBoot(preferences);

            // if the number of retries is less than 3 and there are less than 18 hours since boot
            if (numRetries < 3 && hoursSinceBoot < 18) {

                // schedule rate notification again
                LineageUtils.scheduleRateNotification(context, LineageUtils.getBuildFileName(), 1);

                // increase retries for current boot
                preferences.edit().putInt("numeroRinviiRichiestaVoto", numRetries + 1).commit();

            } else {

                showRateNotification(context, intent, preferences);

            }

        } else {

            showRateNotification(context, intent, preferences);

        }
    }
}
