/*
 * Drives MainActivity under Robolectric to check what a launch shows: the intro on first start, a
 * three-page pager opened on its middle page with the installed build's details, and a floating
 * button that follows the shown page. It also checks the rate prompt, which depends on counters
 * kept in the separate "apprater" preferences. Each test starts from a reset device with a
 * recovery name stored in the default preferences, and the reset runs again afterwards. The rate
 * test builds the activity several times in a row and changes the stored launch count between
 * builds, so each build sees the prompt state the previous one left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.garvanix.cmromdownloader.activities.IntroTutorialActivity;
import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloaderadfree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app starts: main screen with its tabs, first launch, and the rate-app prompt.
 */
@RunWith(AppTestRunner.class)
public class MainActivityTest {
    /**
     * Default preferences of the test application; written before each test and read back to check
     * what the rate button stored.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.requireStandIns();
        TestSupport.resetDevice();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the recovery value is stored before any activity below
        // is built.
        prefs.edit().putString("recoveryInstalledLabel", "TWRP").commit();
    }

    @After
    public void tearDown() throws Exception {
        // Resets again so device state changed by a test does not carry into the next one.
        TestSupport.resetDevice();
    }

    @Test
    public void startShowsTabsWithDeviceAndInstalledBuildAndSwipingSwapsButtons() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the tabs and
        // the first-launch logic have run by the next line.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The condition holds at once, so this call only lets queued work run before the checks.
        TestSupport.idleUntil(() -> true);

        // First launch: the intro comes up.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Skips started intents that name no component and stops at the first explicit one, which
        // must be the intro.
        while (started != null && started.getComponent() == null) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(IntroTutorialActivity.class.getName(), started.getComponent().getClassName());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Three pages, opened on index 1, whose title comes from title_section2.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.title_section2), pager.getAdapter().getPageTitle(1));

        CurrentFragment current = MainActivity.getBuildFragment();
        assertNotNull(current);
        // The installed build's text must carry both its version and its release type, here 15.1
        // and NIGHTLY.
        assertTrue(current.deviceTextView.getText().length() > 0);
        String installed = current.buildTextView.getText().toString();
        // Passing the text as the failure message shows what was actually displayed when the check
        // fails.
        assertTrue(installed, installed.contains("15.1") && installed.contains("NIGHTLY"));

        // Only the shown tab's button is visible, from the first page on and after a swipe.
        assertEquals(View.VISIBLE, current.fab.getVisibility());
        // The other two tabs' buttons are read through static fields, without an instance.
        assertEquals(View.INVISIBLE, OldBuildsFragment.fab.getVisibility());
        assertEquals(View.INVISIBLE, NextNightlyFragment.fab.getVisibility());
        // After moving to page 2 and letting the change settle, the build tab's button must be
        // hidden and the last tab's button shown.
        pager.setCurrentItem(2);
        TestSupport.idleUntil(() -> true);
        assertEquals(View.INVISIBLE, current.fab.getVisibility());
        assertEquals(View.VISIBLE, NextNightlyFragment.fab.getVisibility());
    }

    @Test
    public void laterLaunchShowsRatePromptAndItsButtonsDoWhatTheySay() throws Exception {
        // The rater keeps its own preferences file, opened in mode 0 (private); marking a prior
        // launch with 5 launches makes the next build show the prompt.
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        rater.edit().putBoolean("launched", true).putLong("launch_count", 5).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns the last dialog Robolectric recorded as shown, so this is the prompt raised
        // during setup.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        // "Later" only closes the prompt.
        prompt.findViewById(R.id.remindLaterButton).performClick();
        assertFalse(prompt.isShowing());
        // Later must leave dontshowagain unset, so the prompt can return on a later launch.
        assertFalse(rater.getBoolean("dontshowagain", false));

        // Raising the count to 12 and building a fresh activity brings the prompt back.
        rater.edit().putLong("launch_count", 12).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.rateAppButton).performClick();
        assertTrue(rater.getBoolean("dontshowagain", false));
        assertTrue(prefs.getBoolean("hasRatedApp", false));
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Walks the started intents until one has a market URI, treating an intent without data as
        // a miss.
        while (market != null && !"market".equals(market.getData() == null ? null : market.getData().getScheme())) {
            market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(market);
        assertEquals("details?id=" + activity.getPackageName(), market.getData().getSchemeSpecificPart().substring(2));

        // Once declined, it no longer shows.
        rater.edit().putBoolean("dontshowagain", false).putLong("launch_count", 19).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.dontShowAgainButton).performClick();
        assertTrue(rater.getBoolean("dontshowagain", false));
        assertFalse(prompt.isShowing());
        rater.edit().putLong("launch_count", 26).commit();
        // The dialog seen before the build is kept; getting the same object back afterwards means
        // no new prompt was shown at count 26.
        Dialog before = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(before == ShadowDialog.getLatestDialog());
    }
}
