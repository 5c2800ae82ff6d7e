/*
 * Exercises RatingsActivity against a stub ratings server and the local rating_table. The first
 * test opens the screen from the toolbar's rate item and checks the community averages and the
 * vote count. It then sends a vote, checks the posted JSON and the stored row, and reopens the
 * screen to see the vote restored. The second test checks three things: a general score far from
 * the average of the other three scores is refused with nothing sent, a second vote reuses the
 * stored online id, and another build's screen shows its averages with the user's bars disabled.
 * Static LineageUtils fields are cleared first so no earlier check carries over.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.activities.RatingsActivity;
import com.garvanix.cmromdownloaderadfree.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.host.StubServer;

/**
 * Rating a build: the community averages, a vote sent and kept, its update, and the refusals.
 */
@RunWith(AppTestRunner.class)
public class RatingTest {
    /**
     * File name of the installed build; the server counts votes and the local table stores rows
     * under this name.
     */
    private static final String INSTALLED = "lineage-15.1-20240601-nightly-bacon-signed.zip";
    /**
     * The user's bars and the community bars, both in the order general, stability, battery,
     * performance, which vote() and assertBars() index by position.
     */
    private static final int[] MINE = {R.id.generalRatingBar, R.id.stabilityRatingBar, R.id.batteryRatingBar, R.id.performanceRatingBar};
    private static final int[] USERS = {R.id.generalUsersRatingBar, R.id.stabilityUsersRatingBar, R.id.batteryUsersRatingBar,
            R.id.performanceUsersRatingBar};
    /**
     * Server returned by TestSupport.begin(); it keeps the posted vote bodies and a vote count for
     * each build.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.begin();
        LineageUtils.cachedJson = null;
        LineageUtils.updateFound = false;
        LineageUtils.downloadFileName = null;
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetDevice();
    }

    @Test
    public void rateBuildFromMenuShowsAveragesSendsVoteAndKeepsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil(() -> true);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.rateBuild).isVisible());
        shadowOf(main).clearNextStartedActivities();
        // Triggers the menu item as a tap would; the started intent must target RatingsActivity
        // and carry the build's file name.
        toolbar.getMenu().performIdentifierAction(R.id.rateBuild, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RatingsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(INSTALLED, intent.getStringExtra("name_buildIntentExtra"));

        ActivityController<RatingsActivity> controller = open(intent);
        RatingsActivity screen = controller.get();
        // The header is made from the file name's parts: version 15.1, date 20240601, type NIGHTLY
        // and device bacon.
        assertEquals("LineageOS 15.1 20240601 NIGHTLY bacon", text(screen, R.id.nameBuild_ratingsactivity));
        assertEquals("(" + screen.getString(R.string.installed) + ")", text(screen, R.id.installedIndication_txtView));
        // 3 votes on the server: general 4,3,5; stability 4,3,4; battery 3,3,4; performance 4,4,5.
        assertEquals("(3 " + screen.getString(R.string.ratings) + ")", text(screen, R.id.numberRatingsTxtView));
        // The expected bars match the averages rounded to whole stars: 12/3 = 4, 11/3 ≈ 3.67 → 4,
        // 10/3 ≈ 3.33 → 3, 13/3 ≈ 4.33 → 4.
        assertBars(screen, USERS, 4, 4, 3, 4);

        vote(screen, 4, 4, 4, 3);
        // The send runs in the background, so the wait needs both the single post and the result
        // toast.
        TestSupport.idleUntil(() -> server.getVotePosts().size() == 1 && ShadowToast.getTextOfLatestToast() != null);
        JSONObject sent = new JSONObject(server.getVotePosts().get(0));
        assertEquals(INSTALLED, sent.getString("build"));
        // Id -1 marks a vote with no online record yet; the server then counts 4 votes for the
        // build, the 3 seeded ones plus this one.
        assertEquals(-1, sent.getInt("id"));
        assertEquals(4, server.getVoteCount(INSTALLED));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.ratingSentSuccess)));
        // The stored row holds the online id the server gave back (5) followed by the four scores
        // sent.
        assertEquals("5|4|4|4|3", storedRow());
        // Ends the lifecycle so the reopened screen is a new instance that reads the stored vote.
        controller.pause().stop().destroy();

        // Reopened, the screen shows the vote kept.
        RatingsActivity again = open(intent).get();
        assertBars(again, MINE, 4, 4, 4, 3);
    }

    @Test
    public void outlyingGeneralIsRefusedSecondVoteUpdatesAndOtherBuildsStayLocked() throws Exception {
        Intent intent = ratingsIntent(INSTALLED);
        RatingsActivity screen = open(intent).get();

        // General 5 against an average of 2 for the others: refused, nothing sent.
        vote(screen, 5, 2, 2, 2);
        // The other three scores average (2+2+2)/3 = 2.0, and the toast quotes that average when
        // general 5 is refused.
        assertEquals(screen.getString(R.string.generalRatingNotValid) + " (2.0)", ShadowToast.getTextOfLatestToast());
        TestSupport.idleUntil(() -> true);
        assertTrue(server.getVotePosts().isEmpty());
        // A refused vote leaves no local row.
        assertEquals(null, storedRow());

        // A first vote, then a second one on the reopened screen updates the same vote.
        vote(screen, 3, 2, 2, 2);
        TestSupport.idleUntil(() -> storedRow() != null);
        RatingsActivity again = open(intent).get();
        vote(again, 2, 1, 2, 2);
        TestSupport.idleUntil(() -> server.getVotePosts().size() == 2 && "5|2|1|2|2".equals(storedRow()));
        // The second post carries id 5 from the stored row, so the same record is updated: the
        // count stays at 4 and the row becomes 5|2|1|2|2.
        assertEquals(5, new JSONObject(server.getVotePosts().get(1)).getInt("id"));
        assertEquals(4, server.getVoteCount(INSTALLED));

        // Another build: its averages are shown, but its bars stay disabled.
        String other = "lineage-15.1-20240608-nightly-bacon-signed.zip";
        // The other build becomes the found update, while the installed build stays the 20240601
        // one; the server holds a single vote for it.
        LineageUtils.downloadFileName = other; // the found update
        RatingsActivity otherScreen = open(ratingsIntent(other)).get();
        assertEquals("(1 " + otherScreen.getString(R.string.ratings) + ")", text(otherScreen, R.id.numberRatingsTxtView));
        assertEquals("(" + otherScreen.getString(R.string.notInstalled) + ")", text(otherScreen, R.id.installedIndication_txtView));
        for (int id : MINE) {
            assertFalse(otherScreen.findViewById(id).isEnabled());
        }
    }

    private static Intent ratingsIntent(String build) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RatingsActivity.class);
        intent.putExtra("name_buildIntentExtra", build);
        return intent;
    }

    /** Opens the screen and waits until the community ratings are loaded. */
    private static ActivityController<RatingsActivity> open(Intent intent) throws Exception {
        ActivityController<RatingsActivity> controller = Robolectric.buildActivity(RatingsActivity.class, intent).setup();
        View progress = controller.get().findViewById(R.id.progressBarUsersRating);
        // The progress view is looked up once, and the lambda rechecks its visibility on each
        // pass.
        TestSupport.idleUntil(() -> progress.getVisibility() == View.INVISIBLE);
        return controller;
    }

    /** Sets the four bars (general, stability, battery, performance) and sends. */
    private static void vote(RatingsActivity screen, int... stars) {
        // stars is read by index, so callers pass four values in MINE's order.
        for (int i = 0; i < MINE.length; i++) {
            ((RatingBar) screen.findViewById(MINE[i])).setRating(stars[i]);
        }
        View send = screen.findViewById(R.id.sendRatingButton);
        // Asserts the button is enabled before clicking, so a call on a locked screen fails the
        // test.
        assertTrue(send.isEnabled());
        send.performClick();
    }

    private static void assertBars(RatingsActivity screen, int[] ids, int... stars) {
        for (int i = 0; i < ids.length; i++) {
            // The rating is cast to int, so any fraction shown on the bar is dropped before
            // comparing.
            assertEquals(stars[i], (int) ((RatingBar) screen.findViewById(ids[i])).getRating());
        }
    }

    private static String text(RatingsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The installed build's row of rating_table as "id|general|stability|battery|performance", or null. */
    private static String storedRow() {
        // Reads the app's table directly; try-with-resources closes the cursor, and the finally
        // block closes the helper even when the query throws.
        RatingDatabaseHelper helper = new RatingDatabaseHelper(RuntimeEnvironment.getApplication());
        try (Cursor c = helper.database.rawQuery("SELECT idRecordOnline, rateGeneral, rateStability, rateBattery,"
                + " ratePerformance FROM rating_table WHERE build = ?", new String[]{INSTALLED})) {
            // Returns null when the installed build has no row, which tests use to show that
            // nothing was stored.
            if (!c.moveToFirst()) return null;
            return c.getInt(0) + "|" + c.getInt(1) + "|" + c.getInt(2) + "|" + c.getInt(3) + "|" + c.getInt(4);
        } finally {
            helper.close();
        }
    }
}
