/*
 * Pager listener that keeps the tab strip in step with the ViewPager. Scroll progress moves the
 * indicator and scrolls the tab row, settled selections update each tab's selected state, and each
 * event is forwarded to the layout's own page-change listener when one is set.
 */
package unnamed;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.garvanix.cmromdownloader.slidingTabs.SlidingTabLayout;

public final class TabPageChangeListener implements ViewPager.OnPageChangeListener {
    private int scrollState;
    final SlidingTabLayout layout;

    private TabPageChangeListener(SlidingTabLayout layout) {
	this.layout = layout;
    }

    public TabPageChangeListener(SlidingTabLayout layout, byte b) {
	this(layout);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	int tabCount = SlidingTabLayout.getTabStrip(layout).getChildCount();
	// An empty strip or an out-of-range position is ignored, forwarding included.
	if (tabCount != 0 && position >= 0 && position < tabCount) {
	    SlidingTabLayout.getTabStrip(layout).onViewPagerPageChanged(position, positionOffset);
	    View selectedTitle = SlidingTabLayout.getTabStrip(layout).getChildAt(position);
	    // The extra scroll grows with the swipe; e.g. offset 0.5 on a 200 px tab scrolls 100 px
	    // further.
	    int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
	    SlidingTabLayout.scrollToTab(layout, position, extraOffset);
	    if (SlidingTabLayout.getPageChangeListener(layout) != null) {
		SlidingTabLayout.getPageChangeListener(layout).onPageScrolled(position, positionOffset, positionOffsetPixels);
	    }
	}
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
	// Remembered so onPageSelected can tell a settled selection from one reported mid-swipe.
	scrollState = state;
	if (SlidingTabLayout.getPageChangeListener(layout) != null) {
	    SlidingTabLayout.getPageChangeListener(layout).onPageScrollStateChanged(state);
	}
    }

    @Override
    public final void onPageSelected(int position) {
	// The indicator is snapped here only when idle; during a swipe onPageScrolled already moves
	// it.
	if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
	    SlidingTabLayout.getTabStrip(layout).onViewPagerPageChanged(position, 0.0f);
	    SlidingTabLayout.scrollToTab(layout, position, 0);
	}
	// Only the tab at position ends up selected.
	for (int i = 0; i < SlidingTabLayout.getTabStrip(layout).getChildCount(); i++) {
	    SlidingTabLayout.getTabStrip(layout).getChildAt(i).setSelected(position == i);
	}
	if (SlidingTabLayout.getPageChangeListener(layout) != null) {
	    SlidingTabLayout.getPageChangeListener(layout).onPageSelected(position);
	}
    }
}
