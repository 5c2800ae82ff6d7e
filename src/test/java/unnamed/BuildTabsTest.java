/*
 * Opens MainActivity on the old-builds page or the next-build page, presses that tab's fab and
 * waits with TestSupport.idleUntil for the lists that the test server's answers fill. The tests
 * check row texts, ratings and the URLs of the activities that row clicks, long presses and menu
 * items start, along with the server failures the server object can switch on: a captive portal,
 * being offline, an unknown device and a device with no older build. open() builds a fresh
 * activity, swipes to the page and clears earlier started activities, so that nextUrl() only sees
 * intents from the test's own clicks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.models.BuildInfo;
import com.garvanix.cmromdownloader.models.Change;
import com.garvanix.cmromdownloaderadfree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.host.StubServer;

/** The buttons of the next-build tab and of the old-builds tab. */
@RunWith(AppTestRunner.class)
public class BuildTabsTest {
    /**
     * The server returned by TestSupport.begin(); its portal and offline switches are turned on
     * and off inside the tests.
     */
    private StubServer server;
    private MainActivity activity;

    /**
     * The cached updates, changelog support flag and latest build date are static, so they are
     * reset here and each test starts without values left from another test.
     */
    @Before
    public void setUp() throws Exception {
        server = TestSupport.begin();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("recoveryInstalledLabel", "TWRP").commit();
        LineageUtils.cachedUpdates = null;
        LineageUtils.isChangelogSupported = null;
        LineageUtils.latestBuildDate = -1;
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetDevice();
    }

    @Test
    public void nextTabListsChangesSinceNewestBuildAndRowsOpenReviewAndShare() throws Exception {
        // Page 2 of the pager is the next-build tab and page 0 is the old-builds tab.
        NextNightlyFragment tab = open(NextNightlyFragment.class, 2);
        NextNightlyFragment.fab.performClick();
        assertTrue(isSpinning(NextNightlyFragment.fab));
        // An adapter on the list marks the end of the fetch; the spin check that follows shows the
        // fab's animation has been removed by then.
        TestSupport.idleUntil(() -> tab.changelogList.getAdapter() != null);
        assertFalse(isSpinning(NextNightlyFragment.fab));

        ListView list = tab.changelogList;
        // Each row is the change subject, then "--", then the project it belongs to.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Eleven: Fix playback resuming after a call--LineageOS/android_packages_apps_Eleven", list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.message_next_build), tab.statusText.getText().toString());

        // A click on row 0 opens the review page of that row's change.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("http://review.lineageos.org/212043", nextUrl());

        // Long press, "Share on Twitter": the tweet of that row's change (not of the current tab's list).
        list.showContextMenuForChild(list.getChildAt(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("https://twitter.com/intent/tweet?text=%23LineageOS Automatic translation import (Trebuchet) %23android"
                + "&url=http://link.example/app", nextUrl());

        // A page that is not the changes list (a captive portal's) ends the refresh and drops the
        // cached changes site.
        server.setPortal(true);
        NextNightlyFragment.fab.performClick();
        TestSupport.idleUntil(() -> !isSpinning(NextNightlyFragment.fab));
        server.setPortal(false);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("isSupportedByChangelogSite_label"));
    }

    @Test
    public void oldTabGroupsChangesUnderTheirBuildsWithRatingsAndOffersDownloadAndComments() throws Exception {
        // External storage is reported as mounted for the download that this test ends with.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        OldBuildsFragment tab = open(OldBuildsFragment.class, 0);
        OldBuildsFragment.fab.performClick();
        ExpandableListView list = tab.buildsList;
        // Waits until the three group rows exist and row 2's rating count is filled, since the
        // ratings arrive after the list does.
        TestSupport.idleUntil(() -> list.getChildCount() == 3 && header(list, 2).getText().length() > 0);

        assertEquals(activity.getString(R.string.message_lastBuilds), tab.statusText.getText().toString());
        // The three builds before the newest, each with the changes merged before it and its rating.
        ExpandableListAdapter builds = list.getExpandableListAdapter();
        // Arrays are indexed by group, newest build first; an empty vote text means no ratings,
        // and "(n)" gives the number of ratings.
        String[] dates = {"20240615", "20240608", "20240601"};
        String[] newestChange = {"212023", "212014", "212004"};
        int[] changes = {4, 5, 4};
        String[] votes = {"", "(1)", "(3)"};
        assertEquals(3, builds.getGroupCount());
        for (int g = 0; g < 3; g++) {
            assertEquals("lineage-15.1-" + dates[g] + "-nightly-bacon-signed.zip", ((BuildInfo) builds.getGroup(g)).getName());
            assertEquals(changes[g], builds.getChildrenCount(g));
            assertEquals(newestChange[g], ((Change) builds.getChild(g, 0)).getShort_id());
            assertEquals(votes[g], header(list, g).getText().toString());
        }
        assertEquals(4f, ((RatingBar) list.getChildAt(2).findViewById(R.id.list_header_ratingBar)).getRating(), 0f);

        // A change opens its review page.
        list.expandGroup(1);
        // A child only has a flat position while its group is expanded; the group is collapsed
        // again so the rows used by index below are the three groups.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        assertEquals("http://review.lineageos.org/212014", nextUrl());
        list.collapseGroup(1);

        // Long press on a build: its comments page, or its full zip after a confirmation.
        longPressAndChoose(list, 0, 1);
        assertEquals("https://logs.romhub.example/15.1/bacon/lineage-15.1-20240615-nightly-bacon-signed.zip#comments", nextUrl());
        longPressAndChoose(list, 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Called with a condition that is always true, as in swipe(), so the confirmation's queued
        // work can run before the download is checked.
        TestSupport.idleUntil(() -> true);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The stored idDownloadLabel is the DownloadManager id used to look up the queued request.
        long id = PreferenceManager.getDefaultSharedPreferences(activity).getLong("idDownloadLabel", -1);
        assertEquals("https://romhub.example/files/bacon/lineage-15.1-20240615-nightly-bacon-signed.zip",
                shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
    }

    /**
     * The screen is 290dp tall, so only two of the three group rows get views.
     */
    @Test
    @Config(qualifiers = "w320dp-h290dp")
    public void ratingsOnAShortScreenGoToTheRowsInView() throws Exception {
        // Two of the three builds fit; the third's rating arrives while its row is out of view.
        OldBuildsFragment tab = open(OldBuildsFragment.class, 0);
        OldBuildsFragment.fab.performClick();
        ExpandableListView list = tab.buildsList;
        TestSupport.idleUntil(() -> list.getExpandableListAdapter() != null);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the latch counts down only after
        // the rating tasks queued before it have run, or the test fails after 30 s.
        CountDownLatch ratingsFetched = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ratingsFetched::countDown);
        assertTrue(ratingsFetched.await(30, TimeUnit.SECONDS));
        TestSupport.idleUntil(() -> true);
        // The list holds views only for the rows in sight, so the third build's rating has no row
        // to go to, while the two rows shown still carry their own counts.
        assertEquals(2, list.getChildCount());
        assertEquals("", header(list, 0).getText().toString());
        assertEquals("(1)", header(list, 1).getText().toString());
    }

    @Test
    public void unsupportedDeviceUnreachableServerAndNoOlderBuild() throws Exception {
        // A device the changes server does not know: both tabs say so.
        TestSupport.setDeviceProperties("ro.lineage.device=foo");
        NextNightlyFragment next = open(NextNightlyFragment.class, 2);
        NextNightlyFragment.fab.performClick();
        TestSupport.idleUntil(() -> next.statusText.length() > 0);
        assertEquals(activity.getString(R.string.deviceNotSupported), next.statusText.getText().toString());
        // The old-builds fragment is looked up before the swipe back to page 0.
        OldBuildsFragment old = fragment(OldBuildsFragment.class);
        swipe(0);
        OldBuildsFragment.fab.performClick();
        TestSupport.idleUntil(() -> old.statusText.length() > 0);
        assertEquals(activity.getString(R.string.deviceNotSupported), old.statusText.getText().toString());

        // The server does not answer: both tabs ask to retry.
        TestSupport.resetDevice();
        // The support flag is reset after the earlier failed lookup, so support is asked for
        // again.
        LineageUtils.isChangelogSupported = null;
        server.setOffline(true);
        ShadowToast.reset();
        NextNightlyFragment next2 = open(NextNightlyFragment.class, 2);
        NextNightlyFragment.fab.performClick();
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_retry), ShadowToast.getTextOfLatestToast());
        // On a server error the status stays empty and only the retry toast reports it.
        assertEquals("", next2.statusText.getText().toString());
        ShadowToast.reset();
        swipe(0);
        OldBuildsFragment.fab.performClick();
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_retry), ShadowToast.getTextOfLatestToast());
        server.setOffline(false);

        // A device with a single build has no older one: the list stays empty, and no error shows.
        TestSupport.setDeviceProperties("ro.lineage.device=hammerhead", "ro.lineage.build.version=14.1",
                "ro.lineage.version=14.1-20240605-NIGHTLY-hammerhead", "ro.build.date.utc=1717560000");
        LineageUtils.isChangelogSupported = null;
        ShadowToast.reset();
        OldBuildsFragment old3 = open(OldBuildsFragment.class, 0);
        OldBuildsFragment.fab.performClick();
        TestSupport.idleUntil(() -> !isSpinning(OldBuildsFragment.fab));
        assertNull(old3.buildsList.getExpandableListAdapter());
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Builds a new MainActivity on each call and clears its started activities, so nextUrl() reads
     * only intents from the test's own clicks.
     */
    private <T extends Fragment> T open(Class<T> type, int page) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        swipe(page);
        shadowOf(activity).clearNextStartedActivities();
        return fragment(type);
    }

    private void swipe(int page) throws Exception {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
        TestSupport.idleUntil(() -> true);
    }

    /**
     * Returns the first fragment of the given type held by the activity's fragment manager, and
     * fails the test if there is none.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getName());
    }

    /**
     * A fab counts as spinning while an animation is set on it.
     */
    private static boolean isSpinning(View fab) {
        return fab.getAnimation() != null;
    }

    /**
     * row indexes the list's child views, which match group numbers only while every group is
     * collapsed and the list sits at the top.
     */
    private static TextView header(ExpandableListView list, int row) {
        return (TextView) list.getChildAt(row).findViewById(R.id.list_header_numberRatings);
    }

    /** A long press on a build row (the list hands it to its long-click listener), then a choice in its menu. */
    private void longPressAndChoose(ExpandableListView list, int row, int choice) {
        // The listener is called directly with the row's view, its position and its id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getItemIdAtPosition(row));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(menu.getListView().getChildAt(choice), choice, choice);
    }

    private String nextUrl() {
        // Takes the next started activity and returns its data URI; it throws when no activity was
        // started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getData().toString();
    }
}
