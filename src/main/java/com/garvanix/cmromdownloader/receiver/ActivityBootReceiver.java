package com.garvanix.cmromdownloader.receiver;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garvanix.cmromdownloaderadfree.R;

import java.util.Calendar;

import unnamed.LineageUtils;
import unnamed.ReceiverDismissListener;
import unnamed.ReceiverRateListener;

/**
 * Opened from the rate notification. It reports how late the user tapped it, then either offers
 * the earlier build again or opens the ratings screen.
 */
public class ActivityBootReceiver extends AppCompatActivity {
    boolean cameFromPreviousBuild = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        cameFromPreviousBuild = preferences.getBoolean("camePreviousBuild",false);

        // get labels from intent
        Intent intent = getIntent();
        String filename = intent.getStringExtra("filename");

        // get label set in shared preferences
        long timestampNotificaVoto = preferences.getLong("timestampNotificaVoto", -1);

        // -1 means no notification time is saved. When the user came from an earlier build, no
        // delay is reported at all.
        if(timestampNotificaVoto!=-1 && !cameFromPreviousBuild) {
            // get difference in minutes between when the notification was sent and now
            // Whole minutes since the notification, truncated. For example, 7 250 000 ms later
            // gives 120 minutes.
            long delay = (Calendar.getInstance().getTimeInMillis() - timestampNotificaVoto) / 1000 / 60;

            String event = null;

            // A negative delay, from a clock set back, also lands in the 24h bucket. Delays over
            // 7200 minutes send nothing.
            if (delay <= 24 * 60) {
                // delay within 24h
                event = "datiRitardi_24h";
            } else if (delay <= 5 * 24 * 60) {
                // delay within 5 days
                event = "datiRitardi_5gg";
            }
            if (event != null) {
                // if delay within 24h or 5 days, send event to Google Analytics with delay
                Tracker tracker = GoogleAnalytics.getInstance(ActivityBootReceiver.this).newTracker("UA-XXXXXXXX-X");
                HitBuilders.EventBuilder delayEvent = new HitBuilders.EventBuilder().setCategory("Ritardo notifica-voto").setAction("Ritardo notifica-voto").setLabel(event);
                // The delay in minutes travels as the event value.
                delayEvent.setValue(delay);
                tracker.send(delayEvent.build());
            }
        }

        if (cameFromPreviousBuild) {

            // launch alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.detectedReturnOlderBuild));
            builder.setPositiveButton(getString(R.string.ok), new ReceiverRateListener(ActivityBootReceiver.this, ActivityBootReceiver.this, filename));
            builder.setNegativeButton(getString(R.string.cancel), new ReceiverDismissListener(ActivityBootReceiver.this));
            builder.show();

        } else {

            // show view application
            LineageUtils.openRatingsActivity(ActivityBootReceiver.this, filename);
            // Only this path finishes the activity. The dialog path keeps it open because its
            // button listeners receive this activity.
            finish();
        }

    }

}
