/*
 * Checks the installed-build tab of MainActivity: its options menu, the share menu of its
 * changelog, and its image ad. The mail item has to start a chooser around a SENDTO mail that
 * carries the device report, and the comment item has to open the installed build's comments page
 * in a custom tab. Once the tab's button has run an update check, a change can be shared. After
 * that, the comments page points at the newer build and opens in a plain browser when the in-app
 * browser preference is off. The ad test rebuilds the activity until the random ad shows, then
 * checks the button margin and the store page the ad opens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloaderadfree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * The current tab's menu (mail to the developer, comments page), the share menu of its changes, and its image ads.
 */
@RunWith(AppTestRunner.class)
public class MenuAndAdsTest {
    /**
     * Extra that the support custom-tabs library puts on a view intent; whether it is present
     * tells a custom-tab launch from a plain browser launch.
     */
    private static final String SESSION = "android.support.customtabs.extra.SESSION";

    private SharedPreferences prefs;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.begin();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("recoveryInstalledLabel", "TWRP").commit();
        // These LineageUtils fields are static and keep their values between tests, so they are
        // cleared to start as if no check had run.
        LineageUtils.updateFound = false;
        LineageUtils.downloadUrl = null;
        LineageUtils.isChangelogSupported = null;
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetDevice();
    }

    @Test
    public void mailCommentsAndTwitterShare() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CurrentFragment tab = MainActivity.getBuildFragment();
        // Drops intents started during setup, such as the intro, so the next read returns only
        // what the menu started.
        shadowOf(activity).clearNextStartedActivities();

        // Mail: a chooser for a mail to the developer with the phone's report.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.mail_developer_Settings) != null);
        // The item goes straight to the fragment's handler, bypassing the activity.
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.mail_developer_Settings));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("developer@mail.example", mail.getData().getSchemeSpecificPart());
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The report is made of label lines, each ending in a newline; the values are those of the
        // test device.
        assertTrue(report, report.contains("Lineage Name: bacon\nBuild Installed: 15.1-20240601-NIGHTLY-bacon\n"));
        assertTrue(report, report.contains("Has ROOT rights: true\n"));

        // Comment build: the installed build's comments page, in a custom tab.
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.commentBuild));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The address names the installed build's file under its version and device folders, with
        // a comments anchor; the session extra shows that a custom tab was used.
        assertEquals("https://logs.romhub.example/15.1/bacon/lineage-15.1-20240601-nightly-bacon-signed.zip#comments", page.getData().toString());
        assertTrue(page.hasExtra(SESSION));

        // After a check found a newer build: its changes can be shared, and its comments open in the browser
        // when the in-app browser is off.
        tab.fab.performClick();
        TestSupport.idleUntil(() -> tab.changelogListView.isEnabled());
        // Opens the context menu of the first change and picks its first item, which builds a
        // share address from the device name and the change title.
        tab.changelogListView.showContextMenuForChild(tab.changelogListView.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("https://twitter.com/intent/tweet?text=%23LineageOS bacon: Rebuild sepolicy for the new camera HAL (bacon) "
                + "%23android&url=http://link.example/app", shadowOf(activity).getNextStartedActivity().getData().toString());

        // With the in-app browser off, the page opens without a session extra, and because a newer
        // build was found it now names the 20240622 file instead of the installed one.
        prefs.edit().putBoolean("inAppBrowserLabel", false).commit();
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.commentBuild));
        page = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://logs.romhub.example/15.1/bacon/lineage-15.1-20240622-nightly-bacon-signed.zip#comments", page.getData().toString());
        assertFalse(page.hasExtra(SESSION));
    }

    @Test
    public void shownImageAdOpensItsStorePageAndLiftsTheButton() throws Exception {
        // The tab rolls for an image ad each time it is built (about one time in ten).
        CurrentFragment tab = null;
        ImageView ad = null;
        // Each build rolls the ad anew, so up to 100 builds are tried; at one in ten, the chance
        // that all of them miss is 0.9^100, about 0.00003.
        for (int i = 0; i < 100 && (ad == null || ad.getVisibility() != View.VISIBLE); i++) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            tab = MainActivity.getBuildFragment();
            ad = (ImageView) tab.rootView.findViewById(R.id.imgCustomAds);
        }
        assertEquals(View.VISIBLE, ad.getVisibility());
        TestSupport.idleUntil(() -> true);
        // Once laid out, the button sits 18 px above the ad area.
        assertTrue(tab.adsContainer.getHeight() > 0);
        // Example: an ad area 150 px high gives the button a bottom margin of 168 px.
        assertEquals(tab.adsContainer.getHeight() + 18, ((ViewGroup.MarginLayoutParams) tab.fab.getLayoutParams()).bottomMargin);

        shadowOf(activity).clearNextStartedActivities();
        ad.performClick();
        String store = shadowOf(activity).getNextStartedActivity().getData().toString();
        // The ad's image decides the page: the udpads drawable leads to the first store id, and
        // any other image leads to the second.
        int image = shadowOf(ad.getBackground()).getCreatedFromResId();
        assertEquals(image == R.drawable.udpads ? "market://details?id=com.example.userdictionaryplusfree"
                : "market://details?id=it.example.eventsRecorderFree", store);
    }
}
