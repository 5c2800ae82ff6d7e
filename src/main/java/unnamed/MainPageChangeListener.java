/*
 * Keeps one action button visible for each tab of the main ViewPager. Page 0 shows the old-builds
 * button, page 1 the build fragment's floating button and page 2 the next-nightly button, and the
 * other two are hidden each time. Scroll callbacks are ignored.
 */
package unnamed;

import android.support.v4.view.ViewPager;

import com.garvanix.cmromdownloader.activities.MainActivity;

public final class MainPageChangeListener implements ViewPager.OnPageChangeListener {
    final MainActivity activity;

    public MainPageChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Only the selected page shows its button
        if (position == 0) {
            OldBuildsFragment.setButtonVisible(true);
            MainActivity.getBuildFragment().setFabVisible(false);
            NextNightlyFragment.setButtonVisible(false);
        } else if (position == 1) {
            OldBuildsFragment.setButtonVisible(false);
            MainActivity.getBuildFragment().setFabVisible(true);
            NextNightlyFragment.setButtonVisible(false);
        } else if (position == 2) {
            OldBuildsFragment.setButtonVisible(false);
            MainActivity.getBuildFragment().setFabVisible(false);
            NextNightlyFragment.setButtonVisible(true);
        }
    }
}
