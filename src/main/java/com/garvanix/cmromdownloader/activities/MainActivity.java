package com.garvanix.cmromdownloader.activities;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;

import com.garvanix.cmromdownloader.receiver.CheckBuildReceiver;
import com.garvanix.cmromdownloader.receiver.FlashReceiver;
import com.garvanix.cmromdownloader.slidingTabs.SlidingTabLayout;
import com.garvanix.cmromdownloaderadfree.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppRater;
import unnamed.ApplyFileFromIntentListener;
import unnamed.ApplyNamedFileListener;
import unnamed.CurrentFragment;
import unnamed.DismissAlertListener;
import unnamed.DismissClickListener;
import unnamed.DismissDialogListener;
import unnamed.DismissPromptListener;
import unnamed.DontShowAgainClickListener;
import unnamed.LineageUtils;
import unnamed.MainBroadcastReceiver;
import unnamed.MainPageChangeListener;
import unnamed.MainPagerAdapter;
import unnamed.NextNightlyFragment;
import unnamed.OldBuildsFragment;
import unnamed.RateAppClickListener;
import unnamed.RebootRunnable;
import unnamed.ResetTimestampListener;

/**
 * Launcher screen: three tabs (old builds, current build, next nightly) under a toolbar. It sets
 * the shared LineageUtils state, receives the results of the delta service and the download
 * receiver, and answers the flash notifications. The static accessors below are used by the
 * dialog listeners and receivers in package unnamed.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Page shown first: the current build.
     */
    private static final int CURRENT_BUILD_PAGE = 1;
    /**
     * Request code of the source-file picker started by SelectFileListener.
     */
    private static final int PICK_SOURCE_FILE_REQUEST = 1;
    /**
     * Rate-app dialog every this many launches.
     */
    private static final int RATE_DIALOG_INTERVAL = 7;
    /**
     * The id of the app's download notifications (see LineageUtils.cancelDownloadNotification).
     */
    private static final int DOWNLOAD_NOTIFICATION_ID = 129;
    /**
     * Request code of the result notification's intent. The flash notifications use 0 for an intent
     * of the same shape, so another code keeps their extras from being replaced.
     */
    private static final int RESULT_REQUEST_CODE = 129;
    private static final String RESULT_CHANNEL_ID = "delta_result";

    private static CurrentFragment currentFragment;

    private SharedPreferences preferences;
    private ProgressDialog progressDialog;
    private MainBroadcastReceiver broadcastReceiver;
    private boolean inFront;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        LineageUtils.notificationActivity = MainActivity.class;
        LineageUtils.alarmReceiver = CheckBuildReceiver.class;
        LineageUtils.flashReceiver = FlashReceiver.class;
        LineageUtils.deviceName = LineageUtils.getDeviceCodename();
        applyPreferences();
        AppRater.appName = getString(R.string.app_name);
        AppRater.packageId = getPackageName();

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.app_name));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // After a re-creation the fragment manager already holds the pages; the adapter finds them
        // by tag, so the same instances must be used here.
        OldBuildsFragment oldBuildsFragment = (OldBuildsFragment) restoredFragment(OldBuildsFragment.class);
        if (oldBuildsFragment == null) oldBuildsFragment = new OldBuildsFragment();
        currentFragment = (CurrentFragment) restoredFragment(CurrentFragment.class);
        if (currentFragment == null) currentFragment = new CurrentFragment();
        NextNightlyFragment nextNightlyFragment = (NextNightlyFragment) restoredFragment(NextNightlyFragment.class);
        if (nextNightlyFragment == null) nextNightlyFragment = new NextNightlyFragment();
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(oldBuildsFragment);
        fragments.add(currentFragment);
        fragments.add(nextNightlyFragment);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new MainPagerAdapter(this, getSupportFragmentManager(), fragments));
        // Every page builds its own floating button, so all pages are kept alive to keep one button
        // per page.
        pager.setOffscreenPageLimit(fragments.size() - 1);
        MainPageChangeListener pageChangeListener = new MainPageChangeListener(this);
        SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabs.setOnPageChangeListener(pageChangeListener);
        tabs.setViewPager(pager);
        if (savedInstanceState == null) {
            pager.setCurrentItem(CURRENT_BUILD_PAGE);
        }
        // The buttons exist only once the pager has laid out its pages.
        pager.post(new InitialPageRunnable(pager, pageChangeListener));

        broadcastReceiver = new MainBroadcastReceiver(this, this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sampledev.cmromdownloader.delta_service_finished");
        filter.addAction("com.sampledev.cmromdownloader.receiver.downloadreceiver");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);

        if (savedInstanceState == null) {
            countLaunch();
        }
        if (!preferences.contains("recoveryInstalledLabel")) {
            LineageUtils.showRecoveryChooser(this, preferences);
        }
        if (savedInstanceState == null
                && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            handleNotificationIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inFront = true;
        // Settings may have changed while another screen was in front.
        applyPreferences();
    }

    @Override
    protected void onPause() {
        inFront = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (currentFragment != null && currentFragment.getActivity() == this) {
            currentFragment = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The source-file picker is started on the activity, so its result is handed on here.
        if (requestCode == PICK_SOURCE_FILE_REQUEST && currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the settings that the download and check code keeps in LineageUtils.
     */
    private void applyPreferences() {
        String release = preferences.getString("release", "Nightly");
        if (release.equals("Nightly")) {
            LineageUtils.buildType = "nightly";
        } else if (release.equals("Snapshot")) {
            LineageUtils.buildType = "snapshot";
        }
        LineageUtils.autoDeleteEnabled = LineageUtils.isDeltaMode(preferences);
        LineageUtils.downloadOnWifi = preferences.getBoolean("forcingWiFi", true);
    }

    private Fragment restoredFragment(Class<?> type) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * "launch_count" in the "apprater" preferences holds the launches before the current one, so
     * AppRater.getLaunchCount gives the number of the current launch for as long as it lasts.
     * The first launch opens the intro; every seventh launch asks for a rating until the user
     * rated or declined.
     */
    private void countLaunch() {
        SharedPreferences raterPreferences = getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor raterEditor = raterPreferences.edit();
        if (raterPreferences.getBoolean("launched", false)) {
            raterEditor.putLong("launch_count", raterPreferences.getLong("launch_count", 0) + 1);
        } else {
            raterEditor.putBoolean("launched", true);
        }
        raterEditor.commit();

        long launchCount = AppRater.getLaunchCount(this);
        if (launchCount == 1) {
            startActivity(new Intent(this, IntroTutorialActivity.class));
        } else if (launchCount % RATE_DIALOG_INTERVAL == 0 && !raterPreferences.getBoolean("dontshowagain", false)) {
            showRateAppDialog();
        }
    }

    private void showRateAppDialog() {
        SharedPreferences.Editor editor = getSharedPreferences("apprater", Context.MODE_PRIVATE).edit();
        Dialog dialog = new AppCompatDialog(this, R.style.Theme_AppCompat_Light_Dialog);
        dialog.setTitle(getString(R.string.rate_app_title));
        dialog.setContentView(R.layout.app_rater_dialog);
        dialog.findViewById(R.id.rateAppButton).setOnClickListener(new RateAppClickListener(this, editor, dialog));
        dialog.findViewById(R.id.remindLaterButton).setOnClickListener(new DismissClickListener(dialog));
        dialog.findViewById(R.id.dontShowAgainButton).setOnClickListener(new DontShowAgainClickListener(editor, dialog));
        dialog.show();
    }

    /**
     * Answers the two flash notifications: "autoFlashROM" (the flash action of
     * LineageUtils.showFlashNotification) and "cancelAutoFlashROM" (the cancel action of
     * FlashReceiver's automatic-flash notice).
     */
    private void handleNotificationIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getBooleanExtra("autoFlashROM", false)) {
            // The action does not close its notification; the dialog takes over the choice.
            LineageUtils.cancelDownloadNotification(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.apply_update_dialog_title));
            builder.setMessage(getString(R.string.reallyApplyUpdate));
            builder.setPositiveButton(getString(R.string.update), new ApplyFileFromIntentListener(this, intent, this));
            builder.setNegativeButton(getString(R.string.cancel), new DismissDialogListener(this));
            builder.show();
        } else if (intent.getBooleanExtra("cancelAutoFlashROM", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.warning));
            builder.setMessage(getString(R.string.automaticFlashIn2Minutes) + ". " + getString(R.string.clickToCancelFlash));
            builder.setPositiveButton(getString(R.string.cancel), new ResetTimestampListener(this, this));
            builder.setNegativeButton(getString(R.string.ok), new DismissPromptListener(this));
            builder.show();
        }
    }

    public static SharedPreferences getAppPreferences(MainActivity activity) {
        return activity.preferences;
    }

    /**
     * Starts the reboot to recovery for fileName on a new thread.
     */
    public static void startUpdateThread(MainActivity activity, Context context, String fileName) {
        new Thread(new RebootRunnable(activity, context, fileName)).start();
    }

    public static ProgressDialog getProgressDialog(MainActivity activity) {
        return activity.progressDialog;
    }

    /**
     * The current-build page of the running MainActivity, or null when none is running.
     */
    public static CurrentFragment getBuildFragment() {
        return currentFragment;
    }

    /**
     * The page that shows the progress of a delta update: the current-build page.
     */
    public static Fragment getDeltaFragment() {
        return currentFragment;
    }

    /**
     * Offers to flash the update whose file name is stored in "nameFile".
     */
    public static void showApplyUpdateDialog(MainActivity activity, Context context) {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.apply_update_dialog_title));
        builder.setMessage(activity.getString(R.string.reallyApplyUpdate));
        builder.setPositiveButton(activity.getString(R.string.update), new ApplyNamedFileListener(activity, context));
        builder.setNegativeButton(activity.getString(R.string.cancel), new DismissAlertListener(activity));
        builder.show();
    }

    /**
     * Reports a delta service result in a notification when the activity is not in front (in front,
     * the dialogs and toasts already show it). Results without text are not reported.
     */
    public static void showDeltaNotification(MainActivity activity, Context context, int result, String text) {
        if (activity.inFront || text == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(RESULT_CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(RESULT_CHANNEL_ID,
                    context.getString(R.string.delta_notification_title), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, RESULT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, RESULT_CHANNEL_ID)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
        manager.notify(DOWNLOAD_NOTIFICATION_ID, builder.build());
    }

    /**
     * Shows only the selected page's floating button once the pages have been laid out.
     */
    private static final class InitialPageRunnable implements Runnable {
        private final ViewPager pager;
        private final ViewPager.OnPageChangeListener listener;

        InitialPageRunnable(ViewPager pager, ViewPager.OnPageChangeListener listener) {
            this.pager = pager;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (MainActivity.getBuildFragment() != null) {
                listener.onPageSelected(pager.getCurrentItem());
            }
        }
    }
}
