/*
 * Opens MainActivity, takes its current-build tab and presses the fab, then waits until the
 * changelog list is enabled again, since the list is disabled while a check runs. The first test
 * finds a newer build and checks its changes, rating, comment count, delta size, the download
 * button, a review click and the clean-screen reset. The second covers no network, an offline
 * server, a device already on the newest build, and the check that runs by itself at start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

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

import java.time.Duration;

import stubs.host.StubServer;

/** The button of the current-build tab: check the server for a build newer than the installed one. */
@RunWith(AppTestRunner.class)
public class CheckBuildTest {
    /**
     * The build the server reports as newest; a rating is stored for it before the first check.
     */
    private static final String NEWEST = "lineage-15.1-20240622-nightly-bacon-signed.zip";

    private StubServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.begin();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("recoveryInstalledLabel", "TWRP").commit();
        // These statics hold the result of the last check, so they are cleared to keep one test's
        // find out of the next test.
        LineageUtils.updateFound = false;
        LineageUtils.downloadUrl = null;
        LineageUtils.isChangelogSupported = null;
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetDevice();
    }

    @Test
    public void tapShowsNewerBuildWithItsChangesRatingAndCommentsAndOffersDownload() throws Exception {
        // Stored before the check, so the found build shows a rating of 4 with a count of "(1)".
        RatingFetcher.submitRating(RatingFetcher.buildRatingJson(NEWEST, -1, 4, 5, 3, 4), false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CurrentFragment tab = MainActivity.getBuildFragment();

        tab.fab.performClick();
        // The list is disabled while the check runs, and its being enabled again is what the wait
        // below looks for.
        assertFalse(tab.changelogListView.isEnabled());
        TestSupport.idleUntil(() -> tab.changelogListView.isEnabled());

        assertEquals(NEWEST, tab.nameBuildTextView.getText().toString());
        // The changes merged between the previous build (06-15) and the found one, newest first.
        ListAdapter rows = tab.changelogListView.getAdapter();
        assertEquals(5, rows.getCount());
        assertEquals("bacon: Rebuild sepolicy for the new camera HAL--LineageOS/android_device_oneplus_bacon", rows.getItem(0));
        assertEquals("LineageParts: Add per-app network restrictions--LineageOS/android_packages_apps_LineageParts", rows.getItem(4));
        assertEquals(View.VISIBLE, tab.ratingBar.getVisibility());
        assertEquals(4f, tab.ratingBar.getRating(), 0f);
        assertEquals("(1)", tab.ratingCountTextView.getText().toString());
        assertEquals(View.VISIBLE, tab.commentCountTextView.getVisibility());
        assertEquals("7", tab.commentCountTextView.getText().toString());
        // Delta mode (the default): the one patch from the installed build to the newest, its size in the status.
        assertEquals(1, tab.deltas.size());
        assertFalse(tab.fullZipFallback);
        assertTrue(tab.statusTextView.getText().toString().endsWith(" MB"));

        // The button now offers the download, and the clean-screen item is on the menu.
        assertEquals(R.drawable.ic_get_app_white_24dp, shadowOf(tab.fab.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.download), tab.fab.getContentDescription());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.clean_screen_settings).isVisible());

        // A change opens its review page.
        shadowOf(activity).clearNextStartedActivities();
        // Row 1 opens the review page of its change.
        tab.changelogListView.performItemClick(tab.changelogListView.getChildAt(1), 1, 1);
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://review.lineageos.org/212033", review.getData().toString());

        // Clean screen empties the tab; the next tap checks again.
        tab.onOptionsItemSelected(menu.findItem(R.id.clean_screen_settings));
        assertEquals("", tab.nameBuildTextView.getText().toString());
        assertNull(tab.changelogListView.getAdapter());
        assertFalse(menu.findItem(R.id.clean_screen_settings).isVisible());
        assertFalse(LineageUtils.updateFound);
    }

    @Test
    public void noNetworkNoServerAndNoNewerBuild() throws Exception {
        // The real network info is kept so it can be restored after the no-network case.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CurrentFragment tab = MainActivity.getBuildFragment();

        // No network: a dialog says so, and nothing is asked of the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        tab.fab.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_noConnection),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> true);
        assertFalse(dialog.isShowing());
        assertTrue(server.getRequests().isEmpty());
        assertTrue(tab.changelogListView.isEnabled());
        shadowOf(cm).setActiveNetworkInfo(network);

        // The server does not answer: a retry toast.
        server.setOffline(true);
        tab.fab.performClick();
        TestSupport.idleUntil(() -> tab.changelogListView.isEnabled());
        assertEquals(activity.getString(R.string.error_retry), ShadowToast.getTextOfLatestToast());
        assertFalse(LineageUtils.updateFound);
        server.setOffline(false);

        // The phone already runs the newest build: the status says so, and the next tap checks again.
        TestSupport.setDeviceProperties("ro.build.date.utc=1719021600", "ro.lineage.version=15.1-20240622-NIGHTLY-bacon");
        tab.fab.performClick();
        TestSupport.idleUntil(() -> tab.changelogListView.isEnabled());
        assertEquals(activity.getString(R.string.noNewBuildToFlash), tab.statusTextView.getText().toString());
        assertEquals(R.drawable.ic_cached_white_24dp, shadowOf(tab.fab.getDrawable()).getCreatedFromResId());
        assertFalse(LineageUtils.updateFound);

        // With "check on start" on, the same check runs by itself shortly after the tab opens.
        prefs.edit().putBoolean("checkNewBuildOnAppBootLabel", true).commit();
        // Clears the server's request log so that get(0) below is the request made by the start-up
        // check.
        server.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        CurrentFragment started = MainActivity.getBuildFragment();
        // Moves the clock 400 ms so the delayed start-up check gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TestSupport.idleUntil(() -> started.statusTextView.length() > 0);
        assertEquals(activity.getString(R.string.noNewBuildToFlash), started.statusTextView.getText().toString());
        assertTrue(server.getRequests().get(0).startsWith("GET download.lineageos.org/api/v1/bacon/nightly/"));
    }
}
