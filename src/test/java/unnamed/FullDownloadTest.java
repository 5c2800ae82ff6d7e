/*
 * Tests downloading the found build as a full zip, and provides helpers that DeltaUpdateTest
 * reuses. start resets state and seeds settings. foundBuild launches MainActivity and taps the fab
 * until the check shows LATEST; a second tap enqueues a DownloadManager request whose id the app
 * stores in idDownloadLabel. HostDownloads.completeAll then finishes the download, after which the
 * app verifies it, prunes older zips or refuses the file, and posts a notification. The tests read
 * the outcome from the saved id, preferences, the notification with id 129 and the latest dialog.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloaderadfree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import stubs.host.HostDownloads;
import stubs.host.StubServer;

/**
 * Downloading the found build as a full zip: the fab's check and download, the host's download
 * service, the app's verification, pruning and flash offer; a corrupt or failed download and a stop.
 */
@RunWith(AppTestRunner.class)
public class FullDownloadTest {
    private static final String INSTALLED = "lineage-15.1-20240601-nightly-bacon-signed.zip";
    /**
     * Visible within the package so the delta tests target the same newest build.
     */
    static final String LATEST = "lineage-15.1-20240622-nightly-bacon-signed.zip";

    private Application app;
    private SharedPreferences prefs;
    private StubServer server;
    private File folder;

    @Before
    public void setUp() throws Exception {
        server = start("Full");
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The prune step reads this setting; with it, the older zip seeded below is deleted once
        // the new zip verifies.
        prefs.edit().putString("old_builds", "1").commit();
        folder = new File(System.getenv("EXTERNAL_STORAGE"), "Lineage_Downloader");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetDevice();
    }

    @Test
    public void tapDownloadsFoundBuildVerifiesItPrunesOlderZipsAndOffersToFlash() throws Exception {
        folder.mkdirs();
        File older = new File(folder, INSTALLED);
        Files.copy(server.getFile("bacon", INSTALLED).toPath(), older.toPath());
        // Set one day back (86400000 ms) so its modification time is older than the new zip's.
        older.setLastModified(System.currentTimeMillis() - 86400000L);
        CurrentFragment fragment = foundBuild();

        fragment.fab.performClick();
        DownloadManager.Request request = enqueued();
        assertEquals("https://romhub.example/files/bacon/" + LATEST, shadowOf(request).getUri().toString());
        File zip = new File(folder, LATEST);
        assertEquals(zip.getPath(), shadowOf(request).getDestination().getPath());

        // completeAll returns how many downloads it finished. The prune happens afterwards, which
        // is why the test waits for the older zip to disappear.
        assertEquals(1, HostDownloads.completeAll(app));
        assertArrayEquals(Files.readAllBytes(server.getFile("bacon", LATEST).toPath()), Files.readAllBytes(zip.toPath()));
        TestSupport.idleUntil(() -> !older.exists());
        assertTrue(zip.exists());
        // The stored id is reset to -1 once the download has been handled.
        assertEquals(-1L, prefs.getLong("idDownloadLabel", 0));
        assertEquals(app.getString(R.string.checkMD5_ok), lastNotificationText());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(app.getString(R.string.reallyApplyUpdate), messageOf(offer));

        // Another tap finds the zip there; "delete and download again" does so.
        fragment.fab.performClick();
        AlertDialog there = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.delete_redownload), there.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        there.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.idleUntil(() -> !zip.exists());
        // The new request goes to the same path, after the old zip has been deleted.
        assertEquals(zip.getPath(), shadowOf(enqueued()).getDestination().getPath());
    }

    @Test
    public void corruptDownloadIsRefusedFailedOneIsRetriedAndStopRemovesTheDownload() throws Exception {
        CurrentFragment fragment = foundBuild();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

        // Corrupt: the file arrives damaged before the app gets the completion.
        fragment.fab.performClick();
        long id = prefs.getLong("idDownloadLabel", -1);
        // The host runs on its own thread and is joined, so the app's handling of the completion
        // is still waiting on the main looper when the bytes are overwritten below.
        Thread host = new Thread(() -> HostDownloads.completeAll(app));
        host.start();
        host.join();
        try (RandomAccessFile zip = new RandomAccessFile(new File(folder, LATEST), "rw")) {
            zip.seek(zip.length() / 2);
            // 64 zero bytes in the middle of the zip make the MD5 check fail.
            zip.write(new byte[64]);
        }
        // The dialog is captured beforehand to show that no flash offer replaces it.
        Dialog before = ShadowDialog.getLatestDialog();
        TestSupport.idleUntil(() -> prefs.getLong("idDownloadLabel", 0) == -1);
        assertEquals(app.getString(R.string.checkMD5_redownload), lastNotificationText());
        // The corrupt request is removed, nameFile is cleared to empty and timestampLastBuildLabel
        // is reset to -1.
        assertNull(shadowOf(dm).getRequest(id));
        assertEquals("", prefs.getString("nameFile", null));
        assertEquals(-1L, prefs.getLong("timestampLastBuildLabel", 0));
        assertTrue(before == ShadowDialog.getLatestDialog());

        // Failed: the server is down during a download the scheduled check started; a retry is set.
        new File(folder, LATEST).delete(); // as the real service's remove does
        // A recent scheduling time and comportamento "2" make this download count as started by
        // the scheduled check.
        prefs.edit().putLong("orarioSchedulingLabel2", System.currentTimeMillis()).putString("comportamento", "2").commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported while the scheduled download runs.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        fragment.fab.performClick();
        id = prefs.getLong("idDownloadLabel", -1);
        server.setOffline(true);
        assertEquals(1, HostDownloads.completeAll(app));
        server.setOffline(false);
        assertEquals(app.getString(R.string.failedDownload), lastNotificationText());
        assertNull(shadowOf(dm).getRequest(id));
        // One failed download counts as one retry.
        assertEquals(1, prefs.getInt("numberRetryDownloadLabel", 0));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm retry = shadowOf(am).getNextScheduledAlarm();
        assertNotNull(retry);
        // The retry alarm is set more than 20000 ms ahead.
        assertTrue(retry.getTriggerAtMs() > System.currentTimeMillis() + 20000);

        // Stop: a tap during the download asks, and yes removes it.
        fragment.fab.performClick();
        id = prefs.getLong("idDownloadLabel", -1);
        assertNotNull(shadowOf(dm).getRequest(id));
        // The first tap started a new download; this second tap, while it runs, asks whether to
        // stop it.
        fragment.fab.performClick();
        Dialog stop = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.reallyStopDownload), messageOf(stop));
        ((AlertDialog) stop).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // id is reassigned in this method, so a final copy is needed for the lambda.
        long stopped = id;
        TestSupport.idleUntil(() -> shadowOf(dm).getRequest(stopped) == null);
        // Nothing is left to complete, and the partial zip is gone.
        assertEquals(0, HostDownloads.completeAll(app));
        assertFalse(new File(folder, LATEST).exists());
    }

    /**
     * The stand-ins, an empty mounted storage with the phone's battery broadcast, and the settings and
     * static state a check starts from, with update_size set to updateSize.
     */
    static StubServer start(String updateSize) throws Exception {
        // begin supplies the server this method returns.
        StubServer server = TestSupport.begin();
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.hostDevice();
        // Storage permissions are granted up front, so the app writes to external storage without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("recoveryInstalledLabel", "TWRP")
                .putString("update_size", updateSize).putBoolean("forcingWiFi", false).commit();
        // These static fields outlive a single test, so clearing them makes each check start with
        // no build found.
        LineageUtils.updateFound = false;
        LineageUtils.downloadUrl = null;
        LineageUtils.latestBuildDate = -1;
        LineageUtils.cachedUpdates = null;
        return server;
    }

    /** Starts the app and lets the fab's check find the latest build. */
    static CurrentFragment foundBuild() throws Exception {
        // setup takes the activity through create, start and resume; the first fab tap starts the
        // check.
        Robolectric.buildActivity(MainActivity.class).setup();
        CurrentFragment fragment = MainActivity.getBuildFragment();
        fragment.fab.performClick();
        TestSupport.idleUntil(() -> LATEST.equals(fragment.nameBuildTextView.getText().toString()));
        return fragment;
    }

    static String messageOf(Dialog dialog) {
        // android.R.id.message is the TextView that AlertDialog uses for its message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The request whose id the app saved. */
    static DownloadManager.Request enqueued() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id is read with a default of -1, and when no request matches, the assertion below
        // fails.
        DownloadManager.Request request = shadowOf(dm).getRequest(
                PreferenceManager.getDefaultSharedPreferences(app).getLong("idDownloadLabel", -1));
        assertNotNull("nothing enqueued", request);
        return request;
    }

    private String lastNotificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notification with id 129 is read, and the method returns null when none is
        // posted.
        Notification n = shadowOf(nm).getNotification(129);
        // String.valueOf turns missing text into "null" instead of throwing.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
