/*
 * Horizontal strip of tab views that paints a colored indicator under the selected tab and a faint
 * bottom border. TabPageChangeListener feeds it the pager position and scroll fraction through
 * onViewPagerPageChanged, which triggers a redraw. onDraw then slides the indicator and blends its
 * color between the current and next tab. Colors come from a TabColorizer, falling back to a
 * one-color DefaultTabColorizer built from the tab_indicator resource.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.garvanix.cmromdownloaderadfree.R;

public final class SlidingTabStrip extends LinearLayout {
    private final Paint selectedIndicatorPaint;
    private final Paint bottomBorderPaint;
    private final int selectedIndicatorThickness;
    private final int bottomBorderThickness;
    private TabColorizer colorizer;
    private final int bottomBorderColor;
    private int selectedPosition;
    private float selectionOffset;
    private final DefaultTabColorizer defaultColorizer;
    private static int indicatorColor;

    public SlidingTabStrip(Context context) {
	this(context, (byte) 0);
    }

    private SlidingTabStrip(Context context, byte b) {
	super(context, null);
	// LinearLayout skips onDraw by default; clearing this flag lets the indicator be painted.
	setWillNotDraw(false);
	// Static, so every strip shares the color set by the most recently constructed one.
	indicatorColor = context.getResources().getColor(R.color.tab_indicator);
	float density = getResources().getDisplayMetrics().density;
	TypedValue themeColor = new TypedValue();
	context.getTheme().resolveAttribute(android.R.attr.colorForeground, themeColor, true);
	int bottomColor = themeColor.data;
	// The border keeps the theme foreground's RGB with alpha 38 of 255, about 15% opacity.
	bottomBorderColor = Color.argb(38, Color.red(bottomColor), Color.green(bottomColor), Color.blue(bottomColor));
	defaultColorizer = new DefaultTabColorizer((byte) 0);
	defaultColorizer.colors = new int[]{indicatorColor};
	bottomBorderThickness = (int) (0.0f * density);
	bottomBorderPaint = new Paint();
	bottomBorderPaint.setColor(bottomBorderColor);
	// 2 dp converted to pixels; at density 3.0 this gives 6 px.
	selectedIndicatorThickness = (int) (2.0f * density);
	selectedIndicatorPaint = new Paint();
    }

    final void onViewPagerPageChanged(int position, float positionOffset) {
	selectedPosition = position;
	selectionOffset = positionOffset;
	invalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
	int height = getHeight();
	int childCount = getChildCount();
	TabColorizer tabColorizer = (colorizer != null) ? colorizer : defaultColorizer;
	if (childCount > 0) {
	    View selectedTitle = getChildAt(selectedPosition);
	    int selectedLeft = selectedTitle.getLeft();
	    int selectedRight = selectedTitle.getRight();
	    int color = tabColorizer.getIndicatorColor(selectedPosition);

	    // Interpolation happens only while a swipe is under way and a next tab exists.
	    if (selectionOffset > 0.0f && selectedPosition < (getChildCount() - 1)) {
		int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
		if (color != nextColor) {
		    // Linear blend per channel; e.g. red 200 moving to 100 at offset 0.25 gives 100*0.25 +
		    // 200*0.75 = 175.
		    color = Color.rgb((int) (Color.red(nextColor) * selectionOffset + Color.red(color) * (1.0f - selectionOffset)),
				      (int) (Color.green(nextColor) * selectionOffset + Color.green(color) * (1.0f - selectionOffset)),
				      (int) (Color.blue(nextColor) * selectionOffset + Color.blue(color) * (1.0f - selectionOffset)));
		}
		View nextTitle = getChildAt(selectedPosition + 1);
		// Edges move the same way: a left edge of 0 and a next left edge of 300 at offset 0.5 give
		// 150.
		selectedLeft = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * selectedLeft);
		selectedRight = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * selectedRight);
	    }
	    selectedIndicatorPaint.setColor(color);
	    // The indicator sits on the bottom edge and is selectedIndicatorThickness tall.
	    canvas.drawRect(selectedLeft, height - selectedIndicatorThickness, selectedRight, height, selectedIndicatorPaint);
	}
	canvas.drawRect(0.0f, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }
}
