package com.garvanix.cmromdownloader.slidingTabs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.SlidingTabStrip;
import unnamed.TabClickListener;
import unnamed.TabPageChangeListener;

/**
 * Row of page titles above a ViewPager. It holds one title per page in a SlidingTabStrip, which
 * draws the indicator, and scrolls so that the selected title stays in view. Taps on a title move
 * the pager; pager events move the strip and are forwarded to the listener set with
 * setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

    private final int titleOffset;
    private final SlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private TabPageChangeListener pagerListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // The strip is stretched to the full width when its titles are narrower than the view.
        setFillViewport(true);
        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Sets the listener that receives the pager's events after the strip has been updated.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Fills the strip with the titles of the pager's adapter and follows the pager from now on.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null && pagerListener != null) {
            viewPager.removeOnPageChangeListener(pagerListener);
        }
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager != null) {
            pagerListener = new TabPageChangeListener(this, (byte) 0);
            pager.addOnPageChangeListener(pagerListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        TabClickListener clickListener = new TabClickListener(this, (byte) 0);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabTitle = createTabView(getContext());
            tabTitle.setText(adapter.getPageTitle(i));
            tabTitle.setOnClickListener(clickListener);
            tabTitle.setSelected(i == viewPager.getCurrentItem());
            // Equal weights share the width evenly between the titles.
            tabStrip.addView(tabTitle, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        }
    }

    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        TypedValue background = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)
                && background.resourceId != 0) {
            textView.setBackgroundResource(background.resourceId);
        }
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(this, viewPager.getCurrentItem(), 0);
        }
    }

    public static SlidingTabStrip getTabStrip(SlidingTabLayout layout) {
        return layout.tabStrip;
    }

    public static ViewPager getViewPager(SlidingTabLayout layout) {
        return layout.viewPager;
    }

    public static ViewPager.OnPageChangeListener getPageChangeListener(SlidingTabLayout layout) {
        return layout.pageChangeListener;
    }

    /**
     * Scrolls so that the title at position, moved on by offset pixels, sits titleOffset from the
     * left edge (the first title stays flush left). Positions outside the strip are ignored.
     */
    public static void scrollToTab(SlidingTabLayout layout, int position, int offset) {
        int tabCount = layout.tabStrip.getChildCount();
        if (tabCount == 0 || position < 0 || position >= tabCount) {
            return;
        }
        View selectedTitle = layout.tabStrip.getChildAt(position);
        if (selectedTitle != null) {
            int targetScrollX = selectedTitle.getLeft() + offset;
            if (position > 0 || offset > 0) {
                targetScrollX -= layout.titleOffset;
            }
            layout.scrollTo(targetScrollX, 0);
        }
    }
}
