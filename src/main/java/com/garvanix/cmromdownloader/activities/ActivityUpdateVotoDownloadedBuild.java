package com.garvanix.cmromdownloader.activities;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import unnamed.DownloadVoteTask;

/**
 * Screen without a layout: it fetches the users' vote for the downloaded build named by the
 * "nameFile" extra (DownloadVoteTask shows the progress, stores the vote and finishes it).
 */
public class ActivityUpdateVotoDownloadedBuild extends AppCompatActivity {
    private Context context;
    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        fileName = getIntent().getStringExtra("nameFile");
        new DownloadVoteTask(this, PreferenceManager.getDefaultSharedPreferences(this)).execute();
    }

    public static String getFileName(ActivityUpdateVotoDownloadedBuild activity) {
        return activity.fileName;
    }

    public static Context getContext(ActivityUpdateVotoDownloadedBuild activity) {
        return activity.context;
    }
}
