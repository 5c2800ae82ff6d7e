/*
 * Makes the 56 dp round button with a 24 dp icon and pins it to the bottom end corner of the
 * activity's content frame. Set the public color and icon fields before calling build(), which
 * reads them once.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * Builds a FloatingButton with the given color and icon and puts it in the bottom end corner of
 * the activity's content frame, above the activity's own layout.
 */
public final class FloatingButtonBuilder {
    private static final int SIZE_DP = 56;
    private static final int ICON_SIZE_DP = 24;
    private static final int MARGIN_DP = 16;

    private final Activity activity;
    public int color = Color.DKGRAY;
    public Drawable icon;

    public FloatingButtonBuilder(Activity activity) {
        this.activity = activity;
    }

    public FloatingButton build() {
        FloatingButton button = new FloatingButton(activity, color, icon, SIZE_DP, ICON_SIZE_DP);
        // 16 dp turned into pixels, e.g. 32 px at density 2.0.
        int margin = Math.round(MARGIN_DP * activity.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(button.getSizePx(), button.getSizePx(),
                Gravity.BOTTOM | Gravity.END);
        params.rightMargin = margin;
        params.bottomMargin = margin;
        // rightMargin is the only margin below API 17, where setMarginEnd does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.setMarginEnd(margin);
        }
        // Each build() call adds one more button, drawn above the layout added earlier.
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        content.addView(button, params);
        return button;
    }
}
