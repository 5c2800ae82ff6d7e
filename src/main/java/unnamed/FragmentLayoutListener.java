/*
 * Global layout callback that moves the fragment's floating button above the ad container once its
 * height is known, then unregisters itself so it runs once per registration.
 */
package unnamed;

import android.view.ViewTreeObserver;

final class FragmentLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final CurrentFragment fragment;

    FragmentLayoutListener(CurrentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onGlobalLayout() {
        fragment.adjustFabPosition(fragment.adsContainer);
        if (fragment.adsContainer != null) {
            fragment.adsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(fragment.layoutListener);
        }
    }
}
