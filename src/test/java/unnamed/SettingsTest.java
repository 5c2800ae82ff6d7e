/*
 * Robolectric tests that drive the settings screen the way a user would. Taps go through the
 * preference list's adapter, and dialogs are answered through ShadowDialog's latest dialog. The
 * main looper is idled after each step so that posted work runs. Each test starts from a reset
 * device, default shared preferences with a recovery already recorded, and premium off, and
 * tearDown turns premium off again. Results are checked in shared preferences, preference
 * summaries, AlarmManager's scheduled alarms, started intents and files on external storage. For
 * the SD card case, a context shadow reports a second files folder, and a local document provider
 * serves a temp directory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garvanix.cmromdownloader.Preferences;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The settings screen: its preferences, the two schedules, the zip slots, the storage move, back.
 */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    /**
     * Keys the first test expects findPreference to resolve on a plain device; it leaves out
     * storageLocationLabel and additionalZipFlash2, which that test asserts are absent.
     */
    private static final String[] KEYS = {"release", "update_size", "forcingWiFi", "old_builds", "gapps_download",
            "scheduling", "updateFreq", "comportamento", "checkNewBuildOnAppBootLabel", "choiceRecovery",
            "schedulingAutomaticFlash", "flashIfVoteHigherThan", "safeBattery", "wipeCache", "additionalZipFlash",
            "doBackupBeforeFlash", "compressedBackupLabel", "frequencyBackupLabel", "backupsToKeep",
            "inAppBrowserLabel", "changelog_site", "getCM_site", "faq", "googleplus_page", "twitter", "facebook",
            "adfree_version"};
    /**
     * The application's default shared preferences; the tests write to this store to set the
     * screen's starting state and read from it to check what the screen saved.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.requireStandIns();
        TestSupport.resetDevice();
        // Premium is a static flag, so it is reset here and in tearDown to keep one test's setting
        // from reaching the next.
        LineageUtils.isPremium = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // With a recovery already recorded, leaving the screen is not held up by the recovery
        // chooser; the back test removes this key to get that chooser.
        prefs.edit().putString("recoveryInstalledLabel", "TWRP").commit();
    }

    @After
    public void tearDown() throws Exception {
        LineageUtils.isPremium = false;
        TestSupport.resetDevice();
    }

    @Test
    public void settingsFromMenuShowEveryPreferenceAndSchedulesSetTheirAlarms() throws Exception {
        // setup() takes the activity through create, start and resume; the idle that follows lets
        // posted work finish before the menu is used.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The main activity may start other activities first, so started intents are taken in
        // order until one targets Preferences; that intent is reused later to rebuild the screen.
        while (!Preferences.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        Preferences screen = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        for (String key : KEYS) {
            assertNotNull(key, screen.findPreference(key));
        }
        // No SD card: no storage choice; slot 2 only once slot 1 holds a zip.
        assertNull(screen.findPreference("storageLocationLabel"));
        assertNull(screen.findPreference("additionalZipFlash2"));

        // Daily check at a picked time: an exact alarm to CheckBuildReceiver within the next day.
        click(screen, "scheduling");
        Calendar now = Calendar.getInstance();
        // Two hours before the current hour, wrapped into 0..23. At 14:xx this gives 12, already
        // past, so the alarm goes to tomorrow; at 01:xx it gives (1 + 22) % 24 = 23, later today.
        // Either way, assertAlarm accepts only a trigger within the next day.
        int hour = (now.get(Calendar.HOUR_OF_DAY) + 22) % 24;
        // The picker is kept so that a later step can check no new dialog replaced it.
        TimePickerDialog picker = pickTime(hour, 5);
        assertTrue(((CheckBoxPreference) screen.findPreference("scheduling")).isChecked());
        // The summary shows the picked time zero-padded, so hour 7 shows as 07:05.
        assertEquals(String.format("%02d:05", hour), screen.findPreference("scheduling").getSummary());
        assertAlarm(CheckBuildReceiver.class, hour, now.getTimeInMillis());

        // The automatic flash is for premium only; with it: warning, picker, FlashReceiver alarm.
        // A time already past today is set for tomorrow, also with weekly checks.
        prefs.edit().putString("updateFreq", "6").commit();
        // Without premium this tap opens nothing: the latest dialog is still the time picker from
        // the daily check.
        click(screen, "schedulingAutomaticFlash");
        assertSame(picker, ShadowDialog.getLatestDialog());
        LineageUtils.isPremium = true;
        // A fresh screen is built from the same intent once premium is on.
        screen = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        click(screen, "schedulingAutomaticFlash");
        // Confirms the warning dialog that comes before the time picker.
        positive();
        // The current hour and minute are not later than now, so the flash alarm must fall a day
        // ahead.
        pickTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // The chosen flash time is stored as zero-padded HH:mm text under its own key.
        assertEquals(String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)), prefs.getString("orarioSchedulingFlashLabel", null));
        // TestSupport.alarm also asserts there is exactly one FlashReceiver alarm. Its trigger
        // must be within a minute of now plus 86,400,000 ms; the slack covers the seconds dropped
        // by picking whole minutes.
        assertTrue(Math.abs(TestSupport.alarm(FlashReceiver.class).getTriggerAtMs() - (now.getTimeInMillis() + 24 * 3600000L)) < 60000);
    }

    @Test
    @Config(shadows = ShadowSdCard.class)
    public void zipSlotsCopyPickedZipsAndStorageMoveCopiesTheFolder() throws Exception {
        // Each run gets a new temp folder as the card's root; the provider and the context shadow
        // both read this static field, so it is set before either is used.
        SdCard.root = Files.createTempDirectory("sd").toFile();
        // The folder the user will grant; document ids are paths below root, so this one's id is
        // tree.
        new File(SdCard.root, "tree").mkdir();
        // Registers the provider under the sd.documents authority, the same one the granted tree
        // URI uses later.
        Robolectric.buildContentProvider(SdCard.class).create("sd.documents");
        // A zip already in slot 1 makes slot 2 appear, but slot 3 stays hidden until slot 2 is
        // filled.
        prefs.edit().putString("additionalZipLabel", "first.zip").commit();
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        assertNull(screen.findPreference("additionalZipFlash3"));

        // Slot 2: the picked zip is copied into the app folder and named in the slot.
        click(screen, "additionalZipFlash2");
        // Tapping the slot starts a document pick for a result; its request code is checked as
        // given.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(192838, pick.requestCode);
        Uri zip = Uri.parse("content://com.android.providers.downloads.documents/document/extra-gapps.zip");
        // Opening this URI through the content resolver yields these bytes.
        shadowOf(screen.getContentResolver()).registerInputStream(zip, new ByteArrayInputStream("PK gapps".getBytes(StandardCharsets.UTF_8)));
        // Returns the pick as if the user chose that zip.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(zip));
        // The copy finishes off the main thread; idleUntil pumps the looper until the slot's label
        // is saved, and fails after 30 seconds.
        TestSupport.idleUntil(() -> prefs.contains("additionalZip2Label"));
        // The app folder on external storage; the move to the card must delete it.
        File app = new File(Environment.getExternalStorageDirectory(), "Lineage_Downloader");
        assertEquals("PK gapps", read(new File(app, "extra-gapps.zip")));
        assertEquals("extra-gapps.zip", prefs.getString("additionalZip2Label", null));
        assertEquals("extra-gapps.zip", screen.findPreference("additionalZipFlash2").getSummary());
        // Filling slot 2 adds slot 3.
        assertNotNull(screen.findPreference("additionalZipFlash3"));

        // A cancelled pick offers to clear the slot.
        click(screen, "additionalZipFlash2");
        // A cancelled pick returns no data, and the screen answers with a dialog offering to clear
        // the slot.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        positive();
        // Clearing removes the key rather than blanking it, and the summary returns to the default
        // text.
        assertFalse(prefs.contains("additionalZip2Label"));
        assertEquals(screen.getString(R.string.summary_additionalZip), screen.findPreference("additionalZipFlash2").getSummary());

        // SD card: its tree is asked for (113), then the app folder moves there.
        choose(screen, "storageLocationLabel", 1);
        positive();
        ShadowActivity.IntentForResult tree = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(113, tree.requestCode);
        // Grants the tree, so the folders and files created on the card go through SdCard.call and
        // openFile.
        shadowOf(screen).receiveResult(tree.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("sd.documents", "tree")));
        // The move runs in the background; the test waits for any toast, then checks that it is
        // the success text.
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.operationSuccess), ShadowToast.getTextOfLatestToast());
        // The folder and its contents now sit under the granted tree, and the old folder is gone.
        assertEquals("PK gapps", read(new File(SdCard.root, "tree/Lineage_Downloader/extra-gapps.zip")));
        assertFalse(app.exists());
        assertEquals("1", prefs.getString("storageLocationLabel", null));
    }

    @Test
    public void backWaitsForRecoveryChoiceAndGappsChoiceOpensItsPage() throws Exception {
        prefs.edit().remove("recoveryInstalledLabel").commit();
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();

        // Entry 0 of the gapps list opens a web page, matched here by its full URL.
        choose(screen, "gapps_download", 0);
        assertEquals("http://opengapps.org/?api=8.0&variant=nano", shadowOf(screen).getNextStartedActivity().getDataString());

        // The toolbar's up arrow is back: it stays until a recovery is chosen.
        Toolbar bar = (Toolbar) ((ViewGroup) screen.getListView().getParent().getParent().getParent()).getChildAt(0);
        ArrayList<View> up = new ArrayList<View>();
        bar.findViewsWithText(up, screen.getString(R.string.navigate_up), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        // Still open, because the click showed a recovery chooser instead.
        assertFalse(screen.isFinishing());
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser's list is the first child of the appcompat dialog's custom panel.
        ListView recoveries = (ListView) ((ViewGroup) chooser.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        // The first entry stores TWRP as the installed recovery.
        recoveries.performItemClick(null, 0, 0);
        assertEquals("TWRP", prefs.getString("recoveryInstalledLabel", null));
        // With a recovery stored, back now finishes the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs the tasks due on the paused main looper; it does not wait for other threads, which is
     * what idleUntil is for.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets hour:minute in the time picker shown and confirms it. */
    private static TimePickerDialog pickTime(int hour, int minute) {
        // The cast assumes the time picker is the latest dialog shown.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return picker;
    }

    /** OK in the latest dialog. */
    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's follow-up work, such as the next dialog, show up before the
        // caller looks.
        idle();
    }

    /** Clicks a preference in the screen's list, as a tap does. */
    private static void click(Preferences screen, String key) {
        // Idling first lets the adapter reflect the previous step, such as a slot that has just
        // appeared.
        idle();
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compared by identity: the adapter's item must be the same Preference object the
            // screen holds.
            if (adapter.getItem(i) == screen.findPreference(key)) {
                // The tap goes through the list's item-click path with no view, and the item's id
                // is passed along.
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // A key that is missing or not listed fails the test instead of doing nothing.
        fail(key + " not in the list");
    }

    /** Picks the entry at index in a list preference's dialog. */
    private static void choose(Preferences screen, String key, int index) {
        // The list preference opens a framework android.app.AlertDialog, unlike the support
        // dialogs that positive() handles; the index is used as both position and id.
        click(screen, key);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        idle();
    }

    /** An exact alarm to the receiver at hour:05 within a day from now. */
    private static void assertAlarm(Class<?> receiver, int hour, long now) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms are matched by the component of the intent saved in their PendingIntent; only
            // the first match is checked.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(alarm.triggerAtTime);
                // Hour and minute are compared as unpadded text, so hour 9 expects 9:5.
                assertEquals(hour + ":5", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
                // The lower bound allows one minute before now, because the picked time drops
                // seconds; the upper bound is one day ahead.
                assertTrue(alarm.triggerAtTime > now - 60000 && alarm.triggerAtTime <= now + 24 * 3600000L);
                return;
            }
        }
        fail("no alarm to " + receiver.getSimpleName());
    }

    /** A phone with an SD card: a second external files folder. */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowSdCard extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The second folder lies inside the granted tree under root; the first is the usual
            // external files folder.
            return new File[]{getExternalFilesDir(type), new File(SdCard.root, "tree/Android/data/files")};
        }
    }

    /** The SD card's document tree: document ids are paths below root, the tree is "tree". */
    public static class SdCard extends ContentProvider {
        /**
         * Shared by the provider and the context shadow, and set by the test before either is
         * used.
         */
        static File root;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns follow the requested projection; adding by name drops any column the caller
            // did not ask for.
            MatrixCursor cursor = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            // A children query returns one row for each entry in the id's folder; any other query
            // returns the single row for the id itself.
            boolean children = uri.getPath().endsWith("/children");
            for (String name : children ? new File(root, id).list() : new String[]{""}) {
                File file = new File(root, children ? id + "/" + name : id);
                if (!file.exists()) continue;
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, children ? id + "/" + name : id)
                        .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                        .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/zip");
            }
            return cursor;
        }

        /** DocumentsContract.createDocument. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The parent's URI arrives in the extras under uri; the new child's id is the parent
            // id, a slash and the display name.
            Uri uri = extras.getParcelable("uri");
            String child = DocumentsContract.getDocumentId(uri) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
            File file = new File(root, child);
            try {
                boolean dir = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE));
                // Only createDocument is served; any other method, or a name already taken (mkdir
                // or createNewFile returning false), returns null.
                if (!method.equals("android:createDocument") || !(dir ? file.mkdir() : file.createNewFile())) return null;
            } catch (IOException e) {
                return null;
            }
            Bundle out = new Bundle();
            // The returned URI keeps the tree, so later calls with it resolve under the same root.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, child));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file at the id's path below root, with a mode string such as r or w mapped
            // by parseMode.
            return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Only query, call and openFile serve real data; these others return empty results.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
