/*
 * Drives the boot path under Robolectric: boot() sends BOOT_COMPLETED, lets the receiver start its
 * service and then runs that service by hand, after which each test reads back preferences,
 * scheduled alarms, notifications, analytics events recorded in Tracker.sent and started
 * activities. The first test boots onto the newer build and follows the rate notification to the
 * ratings screen. The second postpones that notification on the charger, then boots back onto the
 * older build. The third checks that the scheduled check and flash alarms are set again after a
 * restart and that the check alarm really checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.garvanix.cmromdownloader.activities.RatingsActivity;
import com.garvanix.cmromdownloader.receiver.ActivityBootReceiver;
import com.garvanix.cmromdownloader.receiver.CheckBuildReceiver;
import com.garvanix.cmromdownloader.receiver.FlashReceiver;
import com.garvanix.cmromdownloader.receiver.RateNotifierReceiver;
import com.garvanix.cmromdownloader.services.Boot_IntentService;
import com.garvanix.cmromdownloaderadfree.R;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Map;


/**
 * After a reboot: the rate-the-new-build notification, the return to an older build, and the
 * scheduled check and flash set again.
 */
@RunWith(AppTestRunner.class)
public class BootTest {
    /**
     * The zip name that rateAlarm() expects in the alarm's "filename" extra and that the older
     * build's boot screen passes on to the ratings screen.
     */
    private static final String NEWER = "lineage-15.1-20240608-nightly-bacon-signed.zip";
    /** The stand-in phone with 20240608 installed. */
    private static final String[] ON_NEWER = {"ro.build.date.utc=1717812000", "ro.lineage.version=15.1-20240608-NIGHTLY-bacon"};
    /**
     * One hour in milliseconds (60 * 60 * 1000), the unit for every expected alarm time below.
     */
    private static final long HOUR = 3600000L;

    private Application app;
    private SharedPreferences prefs;
    private AlarmManager alarms;

    /**
     * Tracker.sent is cleared so that lastEvent() only ever sees events sent by the current test.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.begin();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        alarms = app.getSystemService(AlarmManager.class);
        Tracker.sent.clear();
        TestSupport.hostDevice();
    }

    /**
     * resetDevice() puts back the default device, which the second test treats as the older build
     * it returns to.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.resetDevice();
    }

    @Test
    public void bootOnNewerBuildLeadsFromRateNotificationToItsRatingsScreen() throws Exception {
        // Records the default device's build as the installed one before the properties change, so
        // the boot below sees a move to a newer build.
        LineageUtils.saveInstalledBuild(prefs);
        // Keeps one backup and runs auto-delete at once, so of the three backups only backups[2]
        // is expected to survive the boot.
        prefs.edit().putString("backupsToKeep", "1").putInt("whenExecuteAutoDeleteLabel", 0).commit();
        File[] backups = TestSupport.twrpBackups();
        TestSupport.setDeviceProperties(ON_NEWER);
        // Taken just before boot() so that the rate alarm can be compared with boot time plus six
        // hours (21,600,000 ms) within a 5 second tolerance.
        long bootTime = System.currentTimeMillis();
        boot();
        // After the successful installation, only the newest old backup is kept.
        assertFalse(backups[0].exists() || backups[1].exists());
        assertTrue(backups[2].exists());

        assertTrue(prefs.getString("lastBuildInstalledLabel", "").contains(NEWER));
        assertEquals(80, prefs.getInt("percentualeBatteriaBootCurrentBuild", -1));
        assertFalse(prefs.getBoolean("camePreviousBuild", true));
        ShadowAlarmManager.ScheduledAlarm rate = rateAlarm();
        assertTrue(Math.abs(rate.getTriggerAtMs() - (bootTime + 6 * HOUR)) < 5000);

        // Six hours on, unplugged: the notification shows at once.
        shadowOf(alarms).fireAlarm(rate);
        // Lets the alarm's broadcast reach RateNotifierReceiver before the notification is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notice = rateNotification();
        assertEquals(app.getString(R.string.rateUpdateNotifyTitle), notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // "&ea" is the event action of the last analytics hit, and "&el" below is its label.
        assertEquals("notificaLanciata", lastEvent().get("&ea"));

        // Its tap opens the boot screen, which opens the ratings of the new build.
        notice.contentIntent.send();
        // The boot screen is built from the intent that the notification tap started; it starts
        // the ratings screen and finishes itself.
        Activity boot = Robolectric.buildActivity(ActivityBootReceiver.class, nextStarted(ActivityBootReceiver.class)).setup().get();
        assertTrue(boot.isFinishing());
        assertEquals("datiRitardi_24h", lastEvent().get("&el"));
        RatingsActivity ratings = Robolectric.buildActivity(RatingsActivity.class, nextStarted(RatingsActivity.class)).setup().get();
        assertEquals("LineageOS 15.1 20240608 NIGHTLY bacon", ((TextView) ratings.findViewById(R.id.nameBuild_ratingsactivity)).getText().toString());
        assertTrue(ratings.findViewById(R.id.generalRatingBar).isEnabled());

        // Dismissing the notification is reported too.
        notice.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("notificaCancellata", lastEvent().get("&ea"));
    }

    @Test
    public void pluggedInPostponesAndOlderBuildOffersToRateTheOneLeft() throws Exception {
        TestSupport.setDeviceProperties(ON_NEWER);
        boot();
        // The alarm's intent is kept so the receiver can be called directly and repeatedly below,
        // without waiting for alarms.
        Intent rateIntent = shadowOf(rateAlarm().operation).getSavedIntent();

        // On the charger, cool, battery not drained since boot: one hour later, no retry counted.
        TestSupport.setDeviceProperties(ON_NEWER[0], ON_NEWER[1], "battery.ac=true", "battery.status=2");
        new RateNotifierReceiver().onReceive(app, rateIntent);
        assertNull(rateNotification());
        assertEquals(0, prefs.getInt("numeroRinviiRichiestaVoto", 0));
        // The postponed alarm lands one hour after now, and the retry counter stays at 0 because
        // this case does not count as a retry.
        assertTrue(Math.abs(rateAlarm().getTriggerAtMs() - (System.currentTimeMillis() + HOUR)) < 5000);

        // Full and hot on the charger: put off three times, then shown.
        TestSupport.setDeviceProperties(ON_NEWER[0], ON_NEWER[1], "battery.ac=true", "battery.status=5", "battery.temperature=650");
        // Each of the first three calls stores counts 1, 2 and 3 and posts nothing; the fourth
        // call shows the notification.
        for (int retry = 1; retry <= 3; retry++) {
            new RateNotifierReceiver().onReceive(app, rateIntent);
            assertNull(rateNotification());
            assertEquals(retry, prefs.getInt("numeroRinviiRichiestaVoto", 0));
        }
        new RateNotifierReceiver().onReceive(app, rateIntent);
        assertNotNull(rateNotification());
        // The default of -1 makes the check fail if the key were removed, so the counter must have
        // been written back as 0.
        assertEquals(0, prefs.getInt("numeroRinviiRichiestaVoto", -1));

        // Back on 20240601: the boot screen offers to rate 20240608.
        TestSupport.resetDevice();
        // A second boot on the older build, after the newer one had been recorded, sets
        // camePreviousBuild.
        boot();
        assertTrue(prefs.getBoolean("camePreviousBuild", false));
        assertTrue(prefs.getString("lastBuildInstalledLabel", "").contains("20240601"));
        Robolectric.buildActivity(ActivityBootReceiver.class, nextStarted(ActivityBootReceiver.class)).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NEWER, nextStarted(RatingsActivity.class).getStringExtra("name_buildIntentExtra"));
    }

    @Test
    public void bootSetsScheduledCheckAndFlashAgainAndTheCheckAlarmChecks() throws Exception {
        // Expected alarms: check at lastCheck + 24 h, flash at (lastCheck - 1 h) + 24 h =
        // lastCheck + 23 h.
        long lastCheck = System.currentTimeMillis() - HOUR;
        prefs.edit().putBoolean("scheduling", true).putBoolean("schedulingAutomaticFlash", true)
                .putLong("lastCheck", lastCheck).putLong("lastCheckFlash", lastCheck - HOUR).commit();
        // A new process after the restart: no receiver has run yet.
        LineageUtils.alarmReceiver = null;
        LineageUtils.flashReceiver = null;
        boot();

        // Daily (the default): each alarm one day after its last slot.
        assertEquals(lastCheck + 24 * HOUR, TestSupport.alarm(CheckBuildReceiver.class).getTriggerAtMs());
        assertEquals(lastCheck + 23 * HOUR, TestSupport.alarm(FlashReceiver.class).getTriggerAtMs());
        shadowOf(alarms).fireAlarm(TestSupport.alarm(CheckBuildReceiver.class));
        // The stored lastCheck changing shows that the alarm's check has run and finished.
        TestSupport.idleUntil(() -> prefs.getLong("lastCheck", 0) != lastCheck);
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(129));
        // After running, the check reschedules itself one day after the lastCheck it just stored.
        assertEquals(prefs.getLong("lastCheck", 0) + 24 * HOUR, TestSupport.alarm(CheckBuildReceiver.class).getTriggerAtMs());
    }

    /** BOOT_COMPLETED as the system sends it; the service BootReceiver starts is then run. */
    private void boot() {
        // Robolectric records started services without running them, so the service that the
        // receiver started is taken from the queue and its intent is handled on this thread.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Boot_IntentService.class, service).create().handleIntent();
    }

    /** The one rate notification alarm, for the newer build. */
    private ShadowAlarmManager.ScheduledAlarm rateAlarm() {
        // Asserts that exactly one alarm is scheduled, that it targets RateNotifierReceiver and
        // that it carries NEWER, and then returns it.
        List<ShadowAlarmManager.ScheduledAlarm> all = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, all.size());
        Intent intent = shadowOf(all.get(0).operation).getSavedIntent();
        assertEquals(RateNotifierReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(NEWER, intent.getStringExtra("filename"));
        return all.get(0);
    }

    private Notification rateNotification() {
        // Null until the rate notification has been posted under this id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1987316);
    }

    /**
     * Drains the started-activity queue until it finds an intent for the given type; any intents
     * skipped on the way are lost, and an empty queue fails the test.
     */
    private Intent nextStarted(Class<? extends Activity> type) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (type.getName().equals(started.getComponent().getClassName())) return started;
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    private static Map<String, String> lastEvent() {
        // Throws when no event was sent, since size() - 1 is then -1.
        return Tracker.sent.get(Tracker.sent.size() - 1);
    }
}
