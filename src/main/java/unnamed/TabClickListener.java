/*
 * Click handler for tab title views: finds the clicked view's index among the strip's children and
 * makes the ViewPager show that page.
 */
package unnamed;

import android.view.View;

import com.garvanix.cmromdownloader.slidingTabs.SlidingTabLayout;

public final class TabClickListener implements View.OnClickListener {
    final SlidingTabLayout layout;

    private TabClickListener(SlidingTabLayout layout) {
	this.layout = layout;
    }

    public TabClickListener(SlidingTabLayout layout, byte b) {
	this(layout);
    }

    @Override
    public final void onClick(View v) {
	// A view that is not a child of the strip matches no index and is ignored.
	for (int i = 0; i < SlidingTabLayout.getTabStrip(layout).getChildCount(); i++) {
	    if (v == SlidingTabLayout.getTabStrip(layout).getChildAt(i)) {
		SlidingTabLayout.getViewPager(layout).setCurrentItem(i);
		return;
	    }
	}
    }
}
