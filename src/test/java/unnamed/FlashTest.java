/*
 * Tests the flash step of MainActivity. setUp stores the recovery label and nameFile and copies
 * the build into the app folder. Each test then opens the apply-update dialog a different way: a
 * download-finished local broadcast, an activity intent with autoFlashROM, or a direct
 * showApplyUpdateDialog call. It presses the positive button and compares the script the app sent
 * to su with the expected text; lastScript takes only the latest script, so earlier su calls do
 * not affect the comparison.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloaderadfree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.host.StubServer;

/**
 * Flashing a downloaded build: the apply-update dialog, the root check and the recovery script
 * written to su.
 */
@RunWith(AppTestRunner.class)
public class FlashTest {
    /**
     * nameFile and the copied zip both use this name, and the expected scripts install it from
     * FOLDER.
     */
    private static final String BUILD = "lineage-15.1-20240608-nightly-bacon-signed.zip";
    /** The app folder as the recovery sees it. */
    private static final String FOLDER = "/sdcard/Lineage_Downloader/";

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.begin();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the activity built later reads these values.
        prefs.edit().putString("recoveryInstalledLabel", "TWRP").putString("nameFile", BUILD).commit();
        // The build the download left in the app folder.
        File folder = new File(Environment.getExternalStorageDirectory(), LineageUtils.appFolderName);
        folder.mkdirs();
        // REPLACE_EXISTING keeps the copy from failing when the zip is already there.
        Files.copy(StubServer.start().getFile("bacon", BUILD).toPath(), new File(folder, BUILD).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetDevice();
    }

    @Test
    public void downloadFinishedDialogFlashesBuildAndZipsThroughTwrpScript() throws Exception {
        // These settings produce the backup line, the two extra installs and the two wipe lines in
        // the expected script; backupsToKeep "1" is why only one old backup survives.
        prefs.edit().putString("additionalZipLabel", "open_gapps.zip").putString("additionalZip2Label", "magisk.zip")
                .putBoolean("doBackupBeforeFlash", true).putBoolean("wipeCache", true)
                .putString("backupsToKeep", "1").putInt("whenExecuteAutoDeleteLabel", 1).commit();
        // The assertions at the end treat the last entry as the newest backup.
        File[] backups = TestSupport.twrpBackups();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The download receiver reports a finished download: the apply dialog comes up.
        Intent done = new Intent("com.sampledev.cmromdownloader.receiver.downloadreceiver");
        done.putExtra("download_receiver_result", 0);
        // The broadcast is local, so only receivers registered with LocalBroadcastManager in this
        // process get it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(done);
        // A condition that is already true makes idleUntil return after idling, which lets the
        // dialog come up before clickPositive looks for it.
        TestSupport.idleUntil(() -> true);
        clickPositive();

        TestSupport.idleUntil(() -> TestSupport.suLog().contains("reboot recovery"));
        // The progress dialog is still showing after the reboot command has been sent.
        assertTrue(MainActivity.getProgressDialog(activity).isShowing());
        String osr = " >> /cache/recovery/openrecoveryscript";
        // In order, the script removes the old openrecoveryscript, writes boot-recovery to the
        // command file, and appends a backup line, a switch that turns off signature checks, three
        // installs and two wipes; the expected text ends with reboot recovery twice.
        assertEquals("sh\n"
                + "rm -f /cache/recovery/openrecoveryscript\n"
                + "mkdir -p /cache/recovery/\n"
                + "echo 'boot-recovery' >/cache/recovery/command\n"
                + "echo 'backup SDBMO' " + osr + "\n"
                + "echo 'set tw_signed_zip_verify 0'" + osr + "\n"
                + "echo 'install " + FOLDER + BUILD + "'" + osr + "\n"
                + "echo 'install " + FOLDER + "open_gapps.zip'" + osr + "\n"
                + "echo 'install " + FOLDER + "magisk.zip'" + osr + "\n"
                + "echo 'wipe dalvik'" + osr + "\n"
                + "echo 'wipe cache'" + osr + "\n"
                + "reboot recovery\n"
                + "reboot recovery\n", lastScript());
        // Before the installation, only the newest old backup is kept.
        assertFalse(backups[0].exists() || backups[1].exists());
        assertTrue(backups[2].exists());
    }

    @Test
    public void cwmGetsItsCommandFileAndWithoutRootOnlyToastShows() throws Exception {
        // CWM, from the flash action of the update notification, with a cache wipe.
        prefs.edit().putString("recoveryInstalledLabel", "CWM").putBoolean("wipeCache", true).putString("nameFile", "").commit();
        // nameFile was set to empty above, so the build name has to come from this extra.
        Intent flash = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        flash.putExtra("autoFlashROM", true);
        flash.putExtra("nameFile", BUILD);
        // autoFlashROM makes the activity show the apply dialog as it starts, so clickPositive can
        // press it without any broadcast.
        Robolectric.buildActivity(MainActivity.class, flash).setup();
        clickPositive();
        TestSupport.idleUntil(() -> TestSupport.suLog().contains("reboot recovery"));
        // With this recovery label, the script writes update_package and wipe_cache lines into
        // /cache/recovery/command instead of openrecoveryscript lines.
        assertEquals("sh\n"
                + "rm -f /cache/recovery/extendedcommand\n"
                + "mkdir -p /cache/recovery/\n"
                + "echo 'boot-recovery' >/cache/recovery/command\n"
                + "echo '--update_package=" + FOLDER + BUILD + "' >> /cache/recovery/command\n"
                + "echo '--wipe_cache' >> /cache/recovery/command\n"
                + "reboot recovery\n"
                + "reboot recovery\n", lastScript());

        // No root: the toast, and su gets nothing.
        TestSupport.resetDevice();
        // The su log is asserted empty below, which relies on resetDevice having cleared the
        // script logged above.
        TestSupport.denyRoot();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the dialog directly, passing the activity as both arguments.
        MainActivity.showApplyUpdateDialog(activity, activity);
        clickPositive();
        TestSupport.idleUntil(() -> true);
        assertEquals(activity.getString(R.string.FeatureRequiresRoot), ShadowToast.getTextOfLatestToast());
        assertEquals("", TestSupport.suLog());
        // Without root, the progress dialog is not left showing.
        assertFalse(MainActivity.getProgressDialog(activity).isShowing());
    }

    private static void clickPositive() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is checked; it must be an AlertDialog and it must be
        // showing.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The last script su received. */
    private static String lastScript() throws Exception {
        String log = TestSupport.suLog();
        // Each su call is logged under a header line starting with "### su ", and the script
        // begins after the newline that ends the last such header.
        return log.substring(log.indexOf('\n', log.lastIndexOf("### su ")) + 1);
    }
}
