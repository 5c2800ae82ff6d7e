package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Round action button floating over a tab: a filled circle with the icon in its centre. It is
 * built by FloatingButtonBuilder, which attaches it to the activity's content frame. While a
 * fetch runs it spins (startAnimation / stopAnimation).
 */
public final class FloatingButton extends ImageView {
    private final float density;
    private int sizePx;
    private int iconSizePx;
    /**
     * True between startAnimation and stopAnimation, so a button hidden while spinning resumes
     * spinning once it is shown again.
     */
    private boolean spinning;

    FloatingButton(Context context, int color, Drawable icon, int sizeDp, int iconSizeDp) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        sizePx = Math.round(sizeDp * density);
        iconSizePx = Math.round(iconSizeDp * density);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        circle.getPaint().setAntiAlias(true);
        setBackgroundDrawable(circle);
        setScaleType(ScaleType.FIT_CENTER);
        setImageDrawable(icon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(6 * density);
        }
        setClickable(true);
        applyIconPadding();
    }

    /**
     * Width and height of the circle in pixels.
     */
    final int getSizePx() {
        return sizePx;
    }

    public final void setIcon(Drawable icon) {
        setImageDrawable(icon);
    }

    /**
     * Sets the gap between the bottom of the content frame and the button, in pixels.
     */
    public final void setBottomOffset(int px) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).bottomMargin = px;
            setLayoutParams(params);
        }
    }

    /**
     * Sets the edge length of the icon inside the circle, in dp.
     */
    public final void setIconSize(int dp) {
        iconSizePx = Math.round(dp * density);
        applyIconPadding();
    }

    /**
     * Starts the endless rotation that marks a running fetch.
     */
    public final void startAnimation() {
        spinning = true;
        if (getVisibility() == View.VISIBLE) {
            startSpin();
        }
    }

    public final void stopAnimation() {
        spinning = false;
        clearAnimation();
    }

    /**
     * A running animation would keep drawing a hidden view, so the spin is paused while the button
     * is not visible.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != View.VISIBLE) {
            clearAnimation();
        } else if (spinning && getAnimation() == null) {
            startSpin();
        }
    }

    private void startSpin() {
        RotateAnimation rotation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000L);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
        startAnimation(rotation);
    }

    private void applyIconPadding() {
        int padding = Math.max(0, (sizePx - iconSizePx) / 2);
        setPadding(padding, padding, padding, padding);
    }
}
