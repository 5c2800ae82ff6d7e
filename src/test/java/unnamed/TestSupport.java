package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.host.StubServer;

/**
 * Test helpers: the device stand-ins (getprop, su) and waiting for work that runs on other threads
 * while the main looper is paused.
 */
final class TestSupport {
    static final File STUBS = new File(System.getProperty("stubs.dir", "stubs"));

    private TestSupport() {
    }

    /**
     * Refuses to go on unless the stand-ins' folder comes first on PATH, so that the host's own su
     * and getprop can never run.
     */
    static void requireStandIns() {
        String path = System.getenv("PATH");
        assertTrue("PATH must start with the stand-ins' folder, not " + path,
                path != null && path.startsWith(new File(STUBS, "bin").getAbsolutePath() + File.pathSeparator));
    }

    /**
     * The start of a test that uses the phone and the servers: the stand-ins checked, the device
     * at its defaults, the server running with its data as at start.
     */
    static StubServer begin() throws IOException {
        requireStandIns();
        resetDevice();
        StubServer server = StubServer.start();
        server.reset();
        return server;
    }

    /**
     * Runs the main looper until the condition holds, while background threads finish their work.
     */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * The device's properties: the default device with these "key=value" lines on top.
     */
    static void setDeviceProperties(String... lines) throws IOException {
        StringBuilder text = new StringBuilder(new String(Files.readAllBytes(new File(STUBS, "device.prop").toPath()), StandardCharsets.UTF_8));
        for (String line : lines) {
            text.append('\n').append(line);
        }
        Files.write(new File(System.getenv("GETPROP_FILE")).toPath(), text.append('\n').toString().getBytes(StandardCharsets.UTF_8));
    }

    static void resetDevice() throws IOException {
        Files.deleteIfExists(new File(System.getenv("GETPROP_FILE")).toPath());
        Files.deleteIfExists(suLogFile().toPath());
        Files.deleteIfExists(new File(suLogFile().getPath() + ".deny").toPath());
    }

    /**
     * The host's part of the phone: an empty, mounted external storage at $EXTERNAL_STORAGE (where
     * the app's StoragePaths finds it too) and a battery at 80 %.
     */
    static void hostDevice() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File sdcard = new File(System.getenv("EXTERNAL_STORAGE"));
        deleteTree(sdcard);
        sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Three TWRP backups of the phone on the internal storage, oldest first, the only ones there.
     */
    static File[] twrpBackups() throws IOException {
        File serial = new File(System.getenv("EXTERNAL_STORAGE"), "TWRP/BACKUPS/0123456789");
        deleteTree(serial.getParentFile());
        File[] backups = new File[3];
        for (int i = 0; i < backups.length; i++) {
            backups[i] = new File(serial, "2024-06-0" + (i + 1) + "--02-00-00");
            backups[i].mkdirs();
            Files.write(new File(backups[i], "system.ext4.win").toPath(), new byte[] {1});
            backups[i].setLastModified(1717207200000L + i * 86400000L);
        }
        return backups;
    }

    /** The one alarm set for a receiver. */
    static ScheduledAlarm alarm(Class<?> receiver) {
        ScheduledAlarm found = null;
        for (ScheduledAlarm a : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                assertNull("one alarm for " + receiver, found);
                found = a;
            }
        }
        assertTrue("alarm for " + receiver, found != null);
        return found;
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    static File suLogFile() {
        return new File(System.getenv("SU_LOG"));
    }

    static String suLog() throws IOException {
        File log = suLogFile();
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * Makes the su stand-in refuse, as on a phone without root.
     */
    static void denyRoot() throws IOException {
        Files.write(new File(suLogFile().getPath() + ".deny").toPath(), new byte[0]);
    }
}
