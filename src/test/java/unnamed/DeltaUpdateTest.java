/*
 * Tests the delta-update path: with update_size set to "Delta", the fab downloads a patch from the
 * installed build, and DeltaService rebuilds the newest build from the installed zip plus the
 * patch. sourceZip seeds the installed zip before the tap, and freeSpaceMiB fakes the free space,
 * because the service checks both. HostDownloads.completeAll finishes the enqueued download, and
 * runDeltaService then starts the DeltaService the app asked for. Each test reads results only
 * from what the app leaves behind: the rebuilt zip compared byte for byte with the server's copy,
 * preferences, toasts, dialogs and the su log, polled with TestSupport.idleUntil.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.FullDownloadTest.LATEST;
import static unnamed.FullDownloadTest.enqueued;
import static unnamed.FullDownloadTest.foundBuild;
import static unnamed.FullDownloadTest.messageOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.garvanix.cmromdownloader.delta.DeltaInfo;
import com.garvanix.cmromdownloader.delta.Native;
import com.garvanix.cmromdownloader.services.DeltaService;
import com.garvanix.cmromdownloaderadfree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;

import stubs.host.HostDownloads;
import stubs.host.StubServer;

/**
 * Delta update: the fab downloads the patch from the installed build, DeltaService rebuilds the newest
 * build from the installed zip, and each failure code gets its own answer.
 */
@RunWith(AppTestRunner.class)
public class DeltaUpdateTest {
    /**
     * Name of the build the phone runs. The seeded source zip in the app folder has this name, and
     * it is also the server file that sourceZip copies in after the padding.
     */
    private static final String INSTALLED = "lineage-15.1-20240601-nightly-bacon-signed.zip";
    /** The phone is three builds behind; the server's patch goes straight to the newest. */
    private static final String PATCH = "lineage-15.1-20240601-20240622-update.delta";
    /** The size DeltaUpdateTask requires of the installed zip (LineageUtils.getRequiredSpace). */
    private static final long REQUIRED = 200L * 1024 * 1024;

    private Application app;
    private SharedPreferences prefs;
    private StubServer server;
    /**
     * The app folder on the emulated external storage. Patches land in its temp subfolder, and the
     * rebuilt build is written directly into it.
     */
    private File folder;

    @Before
    public void setUp() throws Exception {
        // start("Delta") resets state and sets update_size, so the found build is fetched as a
        // patch rather than a full zip.
        server = FullDownloadTest.start("Delta");
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Built from the EXTERNAL_STORAGE variable, which is the same root tearDown deletes, so
        // each test starts with no zips from earlier tests.
        folder = new File(System.getenv("EXTERNAL_STORAGE"), "Lineage_Downloader");
        // Plenty of room by default; the failure test lowers it to 500 MiB and later raises it
        // back.
        freeSpaceMiB(4096);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetDevice();
        // The 200 MiB zips do not stay behind.
        TestSupport.deleteTree(new File(System.getenv("EXTERNAL_STORAGE")));
    }

    @Test
    public void tapDownloadsPatchRebuildsNewestBuildByteForByteAndFlashesIt() throws Exception {
        // The installed zip is seeded before foundBuild, so it is already present when the check
        // and the patch download run.
        sourceZip(new File(folder, INSTALLED));
        CurrentFragment fragment = foundBuild();

        fragment.fab.performClick();
        DownloadManager.Request request = enqueued();
        // The patch goes to the temp subfolder, not to the app folder where the rebuilt zip will
        // be written.
        assertEquals("https://romhub.example/files/bacon/" + PATCH, shadowOf(request).getUri().toString());
        assertEquals(new File(folder, "temp/" + PATCH).getPath(), shadowOf(request).getDestination().getPath());
        // Exactly one download, the patch, is completed here; finishing it makes the app request
        // DeltaService, and runDeltaService below runs that request.
        assertEquals(1, HostDownloads.completeAll(app));

        runDeltaService();
        // The flash offer appears only after the rebuild ends, so the byte comparison after it
        // reads a finished file.
        Dialog offer = waitForDialog(app.getString(R.string.reallyApplyUpdate));
        assertArrayEquals(Files.readAllBytes(server.getFile("bacon", LATEST).toPath()), Files.readAllBytes(new File(folder, LATEST).toPath()));
        // nameFile now names the rebuilt build, and that is the file the flash step installs.
        assertEquals(LATEST, prefs.getString("nameFile", null));
        // The two intermediate files in temp are removed once the rebuild completes.
        assertFalse(new File(folder, "temp/tempfile1").exists());
        assertFalse(new File(folder, "temp/tempfile2").exists());

        // The flash offer installs the rebuilt newest build.
        ((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends when the reboot command reaches the su log, so by then the install line
        // has already been logged.
        TestSupport.idleUntil(() -> TestSupport.suLog().contains("reboot recovery"));
        // The closing quote checks that the install path ends exactly at the zip name.
        assertTrue(TestSupport.suLog().contains("/Lineage_Downloader/" + LATEST + "'"));
    }

    @Test
    public void chainOfTwoPatchesAppliesEachInTurn() throws Exception {
        // 06-01 to 06-15, then 06-15 to the newest, each patch in the temp folder as downloaded.
        String middle = "lineage-15.1-20240615-nightly-bacon-signed.zip";
        // The patches are written straight into temp without any download, so the folder has to
        // exist first.
        sourceZip(new File(folder, INSTALLED));
        new File(folder, "temp").mkdirs();
        ArrayList<DeltaInfo> chain = new ArrayList<>();
        String[] builds = {INSTALLED, middle, LATEST};
        for (int i = 0; i < 2; i++) {
            // Each patch is a bsdiff from the cleaned form of the older zip, as
            // Native.writeCleaned writes it, to the next zip's raw bytes.
            ByteArrayOutputStream cleaned = new ByteArrayOutputStream();
            Native.writeCleaned(server.getFile("bacon", builds[i]), cleaned);
            ByteArrayOutputStream patch = new ByteArrayOutputStream();
            Diff.diff(cleaned.toByteArray(), Files.readAllBytes(server.getFile("bacon", builds[i + 1]).toPath()), patch);
            String name = "step" + i + "-update.delta";
            Files.write(new File(folder, "temp/" + name).toPath(), patch.toByteArray());
            // The MD5 is computed over exactly the bytes written to disk, so the checksum test
            // passes for both steps.
            chain.add(new DeltaInfo(builds[i], 0, "", builds[i + 1], server.getFile("bacon", builds[i + 1]).length(), "", name, patch.size(), HashUtils.computeMd5(new ByteArrayInputStream(patch.toByteArray()))));
        }

        // Robolectric only records this start; runDeltaService creates the service and runs it.
        LineageUtils.startDeltaService(app, null, chain);
        runDeltaService();
        waitForDialog(app.getString(R.string.reallyApplyUpdate));
        // Only the second step's output is compared, and it matching the newest build shows both
        // patches were applied in turn.
        assertArrayEquals(Files.readAllBytes(server.getFile("bacon", LATEST).toPath()), Files.readAllBytes(new File(folder, LATEST).toPath()));

        // The descriptors handed to the native step stay open once their handles are gone.
        int fd = new FileHandle(app, LineageUtils.appFolderName, LATEST, true).getFileDescriptor();
        // The FileHandle was never kept, so three collections with short pauses give any finalizer
        // or cleaner a chance to close its descriptor.
        for (int i = 0; i < 3; i++) {
            System.gc();
            Thread.sleep(100);
        }
        // /proc/self/fd lists the process's open descriptors, so an existing entry means the
        // descriptor is still open. NOFOLLOW_LINKS tests the link itself rather than the file it
        // points to.
        assertTrue(Files.exists(Paths.get("/proc/self/fd/" + fd), LinkOption.NOFOLLOW_LINKS));
    }

    @Test
    public void wrongPatchMd5NoSpaceAndMissingSourceEachGetTheirOwnAnswer() throws Exception {
        File source = new File(folder, INSTALLED);
        sourceZip(source);
        CurrentFragment fragment = foundBuild();
        File patch = new File(folder, "temp/" + PATCH);

        // A patch download that fails starts no rebuild.
        server.setOffline(true);
        // With the server offline, the completed download fails, and no service start may be
        // recorded.
        fragment.fab.performClick();
        assertEquals(1, HostDownloads.completeAll(app));
        server.setOffline(false);
        assertNull(shadowOf(app).getNextStartedService());

        // A patch that fails its MD5 is dropped and the server is asked to purge its cache (6).
        server.setPatchCorrupt(true);
        // The stub now serves a patch whose MD5 does not match, so the service rejects it and
        // deletes the file.
        fragment.fab.performClick();
        assertEquals(1, HostDownloads.completeAll(app));
        runDeltaService();
        waitForToast(R.string.checkMD5DeltaFailed);
        assertFalse(patch.exists());
        // One purge request reaches the server, and the server counts it as valid.
        assertEquals(1, server.getPurgeRequests().size());
        assertEquals(1, server.getValidPurgeCount());

        // No room for two build-sized copies, the patches and 200 MiB (2).
        freeSpaceMiB(500);
        // sourceZip makes the source larger than 200 MiB, so two build-sized copies plus 200 MiB
        // already exceed 600 MiB, which is more than the 500 MiB free; the service stops with the
        // space toast and writes no target.
        fragment.fab.performClick();
        assertEquals(1, HostDownloads.completeAll(app));
        runDeltaService();
        waitForToast(R.string.insufficientSpaceOnDevice);
        assertFalse(new File(folder, LATEST).exists());

        // No source zip (0): the patch is already there, so the tap starts the rebuild at once.
        source.delete();
        // The source is gone but the patch from the earlier rounds is still in temp; space is
        // raised again so that only the missing source fails.
        freeSpaceMiB(4096);
        fragment.fab.performClick();
        // No download is enqueued this time, so the next recorded start is DeltaService itself;
        // its intent is kept for a second run below.
        Intent start = runDeltaService();
        Dialog noSource = waitForDialog(app.getString(R.string.noSourceFile_summary, INSTALLED));
        ((AlertDialog) noSource).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> !noSource.isShowing());
        // The positive button falls back to a full download, so the saved download id now points
        // to the newest full zip.
        assertEquals("https://romhub.example/files/bacon/" + LATEST, shadowOf(enqueued()).getUri().toString());

        // Or the user picks the zip (request 1): it is copied in and the rebuild runs again.
        Robolectric.buildService(DeltaService.class, start).create().startCommand(0, 2);
        // Running the same intent again with start id 2 brings the missing-source dialog back up.
        Dialog again = waitForDialog(app.getString(R.string.noSourceFile_summary, INSTALLED));
        ((AlertDialog) again).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Activity activity = fragment.getActivity();
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The app uses request code 1 for picking the source zip.
        assertEquals(1, pick.requestCode);
        // The picked zip sits in Download next to the app folder and is padded the same way as the
        // installed one.
        File picked = new File(folder.getParentFile(), "Download/" + INSTALLED);
        sourceZip(picked);
        // Returning RESULT_OK with the file's Uri lets the app copy the zip in and request
        // DeltaService again.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        // Equal lengths show that the copy kept the padded size.
        assertEquals(picked.length(), source.length());
        // source_file in the new start names the installed build, not the path the user picked.
        assertEquals(INSTALLED, runDeltaService().getStringExtra("source_file"));
        waitForDialog(app.getString(R.string.reallyApplyUpdate));
        assertTrue(new File(folder, LATEST).exists());
    }

    private void waitForToast(int text) throws Exception {
        // Only the latest toast is compared, so an older toast with the same text does not count
        // once a newer toast has shown.
        TestSupport.idleUntil(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private Dialog waitForDialog(String message) throws Exception {
        // All three checks are needed, because the latest dialog may already be dismissed or may
        // be a different dialog.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(messageOf(ShadowDialog.getLatestDialog())));
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the DeltaService start the app asked for, as the system would. */
    private Intent runDeltaService() {
        // getNextStartedService consumes the recorded start, so later calls see only newer starts.
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull("DeltaService not started", start);
        assertEquals(DeltaService.class.getName(), start.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1.
        Robolectric.buildService(DeltaService.class, start).create().startCommand(0, 1);
        return start;
    }

    /**
     * The installed build's zip as the phone keeps it: at least the required size, here through an
     * empty (sparse) region in front of the server's zip.
     */
    private void sourceZip(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Seeking to REQUIRED before writing leaves a hole, so the file is 209715200 bytes
            // plus the server zip's length without writing 200 MiB of data.
            out.seek(REQUIRED);
            out.write(Files.readAllBytes(server.getFile("bacon", INSTALLED).toPath()));
        }
    }

    private static void freeSpaceMiB(int mib) {
        // ShadowStatFs reports 4096-byte blocks, so 256 blocks make one MiB; for example, 4096 MiB
        // gives 1048576 blocks, with the total, free and available counts all set to that value.
        int blocks = mib * 256;
        ShadowStatFs.registerStats(LineageUtils.externalStoragePath, blocks, blocks, blocks);
    }
}
