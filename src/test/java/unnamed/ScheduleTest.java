/*
 * Fires the update-check and flash alarms by broadcasting to CheckBuildReceiver and FlashReceiver.
 * After each run it checks the notifications, download requests, wake locks, preferences and next
 * alarm that the run left. The check tests cover a newer build being downloaded, the cases where
 * nothing is downloaded, and retries while the server is offline. The flash tests seed a
 * downloaded build and server votes, and run the vote screen the flash opens. They then advance
 * the main looper clock to see whether the su log records an install and a reboot. A helper waits
 * on a preference key for each fire, since the receivers finish asynchronously.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.garvanix.cmromdownloader.activities.ActivityUpdateVotoDownloadedBuild;
import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.receiver.CheckBuildReceiver;
import com.garvanix.cmromdownloader.receiver.FlashReceiver;
import com.garvanix.cmromdownloaderadfree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import stubs.host.HostDownloads;
import stubs.host.StubServer;

/**
 * The alarms the settings set: the scheduled update check and the scheduled automatic flash.
 */
@RunWith(AppTestRunner.class)
public class ScheduleTest {
    /**
     * File name of the newest build in the stub server's list.
     */
    private static final String NEWEST = "lineage-15.1-20240622-nightly-bacon-signed.zip";
    /** 2024-06-22 02:00 UTC, NEWEST's date in the build list. */
    private static final long NEWEST_DATE = 1719021600L;
    /**
     * Milliseconds, the unit of alarm trigger times; NEWEST_DATE is in seconds, so day offsets on
     * it use 86400.
     */
    private static final long DAY = 86400000L;
    private static final long MINUTE = 60000L;

    private Application app;
    private SharedPreferences prefs;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.begin();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("recoveryInstalledLabel", "TWRP").commit();
        // The lock holders are static, so they are cleared here; the null checks in the tests then
        // refer to locks taken and released in the current test.
        WakeLockManager.releaseLocks();
        WakeLockHolder.wakeLock = null;
        // Storage mounted, battery at 80 %, on Wi-Fi.
        TestSupport.hostDevice();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() throws Exception {
        // Brings the server back online in case a test ended while it was offline.
        server.setOffline(false);
        TestSupport.resetDevice();
    }

    @Test
    public void checkAlarmWithNewerBuildNotifiesStartsDownloadAndSetsNextAlarm() throws Exception {
        fireCheck();

        // The check posts notification 129 announcing the new build.
        assertEquals(app.getString(R.string.newBuild_notification), text(129));
        // Delta mode (the default): the patch from the installed build to the newest is enqueued.
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The request is looked up by the id saved in idDownloadLabel, and its URI must end with
        // the delta file from 20240601 to 20240622.
        assertTrue(shadowOf(shadowOf(dm).getRequest(prefs.getLong("idDownloadLabel", -1))).getUri().toString()
                .endsWith("/bacon/lineage-15.1-20240601-20240622-update.delta"));
        assertEquals(NEWEST, prefs.getString("nameFile", ""));
        assertEquals(NEWEST_DATE, prefs.getLong("timestampLastBuildLabel", -1));
        // The next check is one day after lastCheck; for example, a lastCheck of 1,000,000 ms puts
        // the alarm at 87,400,000.
        assertEquals(prefs.getLong("lastCheck", 0) + DAY, TestSupport.alarm(CheckBuildReceiver.class).getTriggerAtMs());
        // The locks are held until the download ends.
        assertTrue(WakeLockManager.cpuWakeLock.isHeld() && WakeLockManager.wifiLock.isHeld());
        // Finishes the single pending download; its completion must release the locks and clear
        // the static field.
        assertEquals(1, HostDownloads.completeAll(app));
        assertNull(WakeLockManager.cpuWakeLock);

        // No download starts when the build is already there or the storage is not mounted: the
        // locks go at once.
        downloaded(NEWEST, NEWEST_DATE);
        // With the newest build already on storage, the check posts a warning and takes no lock.
        fireCheck();
        assertEquals(app.getString(R.string.warning_fileStillDownloaded), text(129));
        assertNull(WakeLockManager.cpuWakeLock);
        // Deleting the file leaves unmounted storage as the only reason the next check skips the
        // download.
        new File(Environment.getExternalStorageDirectory(), LineageUtils.appFolderName + "/" + NEWEST).delete();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        fireCheck();
        assertEquals(app.getString(R.string.alert_sdcard), text(129));
        assertNull(WakeLockManager.cpuWakeLock);
        // Still one request: neither of the later checks enqueued anything.
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void failedCheckRetriesTwiceThenWaitsForNextRegularCheck() throws Exception {
        // Already on the newest build: a check finds nothing to do.
        TestSupport.setDeviceProperties("ro.build.date.utc=" + NEWEST_DATE, "ro.lineage.version=15.1-20240622-NIGHTLY-bacon");
        fireCheck();
        assertNull(notification(129));

        server.setOffline(true);
        // Three failed checks move the retry counter 1, 2, 2. The first two set the next check 3
        // minutes from now; the third falls back to a day after lastCheck. The 5 s tolerance
        // covers the time between reading now and the alarm being set.
        for (int retry = 1; retry <= 3; retry++) {
            long now = System.currentTimeMillis();
            fireCheck();
            assertEquals(app.getString(R.string.error_retry), text(129));
            assertEquals(Math.min(retry, 2), prefs.getInt("numberRetryCheckLabel", 0));
            long expected = retry <= 2 ? now + 3 * MINUTE : prefs.getLong("lastCheck", 0) + DAY;
            assertTrue(Math.abs(TestSupport.alarm(CheckBuildReceiver.class).getTriggerAtMs() - expected) < 5000);
        }
        assertNull(WakeLockManager.cpuWakeLock);

        server.setOffline(false);
        fireCheck();
        // A check that reaches the server resets the counter to 0; the default of -1 makes a
        // missing key fail.
        assertEquals(0, prefs.getInt("numberRetryCheckLabel", -1));
    }

    @Test
    public void flashAlarmWithWellRatedDownloadFlashesAfterTwoMinutes() throws Exception {
        // The newest build is on storage, and three other users give it a general score of 4.
        downloaded(NEWEST, NEWEST_DATE);
        vote(NEWEST, 4);

        Intent voteScreen = fireFlash();
        // Notification 172635 announces the flash in two minutes, and the wake lock is taken.
        assertEquals(app.getString(R.string.automaticFlashIn2Minutes), text(172635));
        assertTrue(WakeLockHolder.wakeLock.isHeld());
        // The next flash alarm is one day after lastCheckFlash.
        assertEquals(prefs.getLong("lastCheckFlash", 0) + DAY, TestSupport.alarm(FlashReceiver.class).getTriggerAtMs());
        runVoteScreen(voteScreen);
        // The vote screen stores the community general score of the downloaded build, 4 from the
        // three seeded votes.
        assertEquals(4, prefs.getInt("rateLastBuildDownloadedLabel", -1));

        // At 119 s nothing has run as root; one more second reaches two minutes, and the su
        // commands follow: the install line for the file in the app folder, then reboot recovery.
        idleFor(Duration.ofSeconds(119));
        assertEquals("", TestSupport.suLog());
        idleFor(Duration.ofSeconds(1));
        TestSupport.idleUntil(() -> TestSupport.suLog().contains("reboot recovery"));
        assertTrue(TestSupport.suLog().contains("echo 'install /sdcard/Lineage_Downloader/" + NEWEST + "'"));
        // The wake lock is gone once the flash commands have run.
        assertNull(WakeLockHolder.wakeLock);
    }

    @Test
    public void lowVoteOnlyNotifiesAndCancelActionStopsFlash() throws Exception {
        // A single vote is no community vote: it counts as 0.
        downloaded("lineage-15.1-20240608-nightly-bacon-signed.zip", NEWEST_DATE - 14 * 86400);
        runVoteScreen(fireFlash());
        assertEquals(0, prefs.getInt("rateLastBuildDownloadedLabel", -1));
        idleFor(Duration.ofMinutes(2));
        assertEquals(app.getString(R.string.voteBuildTooLow), text(129));
        assertNull(WakeLockHolder.wakeLock);

        // Well rated, but the user taps Cancel on the notice and confirms.
        TestSupport.resetDevice();
        downloaded(NEWEST, NEWEST_DATE);
        vote(NEWEST, 5);
        fireFlash();
        // The notice's first action holds the cancel intent, which opens MainActivity; the dialog
        // it shows is confirmed with the positive button.
        Intent cancel = shadowOf(notification(172635).actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, cancel).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A zero idle runs the tasks due now, so the cancel takes effect before the notice is
        // checked.
        idleFor(Duration.ZERO);
        assertNull(notification(172635));
        idleFor(Duration.ofMinutes(2));
        // Gives work outside the main looper half a second before the su log is read.
        Thread.sleep(500);
        assertFalse(TestSupport.suLog().contains("reboot recovery"));
        assertNull(WakeLockHolder.wakeLock);
    }

    @Test
    public void flashPutOffDuringCallRunsTenMinutesLaterAndKeepsDailySlot() throws Exception {
        downloaded(NEWEST, NEWEST_DATE);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // An off-hook call state makes the flash wait.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        long slot = System.currentTimeMillis();
        // The scheduler targets this receiver class; the alarm is set for the current time, so it
        // can be found and fired by class.
        LineageUtils.flashReceiver = FlashReceiver.class;
        LineageUtils.scheduleFlashAlarm(app, slot, false);
        // Runs the found alarm's pending intent, as the alarm manager would.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(TestSupport.alarm(FlashReceiver.class));
        idleFor(Duration.ZERO);
        assertNull(notification(172635));
        ScheduledAlarm retry = TestSupport.alarm(FlashReceiver.class);
        // During the call no notice is posted, and the next alarm moves 10 minutes on: slot +
        // 600,000 ms, within 5 s.
        assertTrue(Math.abs(retry.getTriggerAtMs() - (slot + 10 * MINUTE)) < 5000);

        // The retry, once the call is over: the flash goes ahead, and the next one comes a day
        // after the slot that was put off (the retry runs 10 minutes after it).
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(retry);
        idleFor(Duration.ZERO);
        assertEquals(app.getString(R.string.automaticFlashIn2Minutes), text(172635));
        // lastCheckFlash now holds the retry time, slot + 10 minutes; subtracting the 10 minutes
        // and adding a day gives slot + 1 day, e.g. a slot at 0 gives 86,400,000.
        assertEquals(prefs.getLong("lastCheckFlash", 0) - 10 * MINUTE + DAY, TestSupport.alarm(FlashReceiver.class).getTriggerAtMs());
    }

    /** Fires the update check alarm as the system does, and waits for the check to end. */
    private void fireCheck() throws Exception {
        long previous = prefs.getLong("lastCheck", 0);
        app.sendBroadcast(new Intent(app, CheckBuildReceiver.class));
        // The receiver's run counts as ended once lastCheck differs from the value read before the
        // broadcast.
        TestSupport.idleUntil(() -> prefs.getLong("lastCheck", 0) != previous);
    }

    /** Fires the flash alarm; returns the vote screen it opened. */
    private Intent fireFlash() throws Exception {
        // Removes the key first, so its return marks the end of the flash run.
        prefs.edit().remove("lastCheckFlash").commit();
        app.sendBroadcast(new Intent(app, FlashReceiver.class));
        TestSupport.idleUntil(() -> prefs.contains("lastCheckFlash"));
        Intent started;
        // Scans every started activity and returns the first vote screen, skipping any others.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent().getClassName().equals(ActivityUpdateVotoDownloadedBuild.class.getName())) return started;
        }
        throw new AssertionError("no vote screen opened");
    }

    private static void runVoteScreen(Intent intent) throws Exception {
        ActivityUpdateVotoDownloadedBuild screen = Robolectric.buildActivity(ActivityUpdateVotoDownloadedBuild.class, intent).setup().get();
        // The vote screen finishes itself once its work is done, and the wait ends there.
        TestSupport.idleUntil(screen::isFinishing);
    }

    /** A build in the app folder, with the settings its download left. */
    private void downloaded(String build, long dateSeconds) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), LineageUtils.appFolderName);
        folder.mkdirs();
        // Copies the server's file so the app folder holds a real build of that name;
        // REPLACE_EXISTING allows a second copy in the same test.
        Files.copy(server.getFile("bacon", build).toPath(), new File(folder, build).toPath(), StandardCopyOption.REPLACE_EXISTING);
        prefs.edit().putString("nameFile", build).putLong("timestampLastBuildLabel", dateSeconds).commit();
    }

    /** Three other users' votes on the ratings server. */
    private static void vote(String build, int general) {
        for (int i = 0; i < 3; i++) {
            // Each vote is sent as a new record (id -1) with the given general score and 4 for the
            // other three; a reply starting with OK- means it was accepted.
            assertTrue(RatingFetcher.submitRating(RatingFetcher.buildRatingJson(build, -1, general, 4, 4, 4), false).startsWith("OK-"));
        }
    }

    private static void idleFor(Duration time) {
        // Advances the main looper's clock by the given time and runs every task due within it;
        // Duration.ZERO runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String text(int id) {
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(notification(id).extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
