package unnamed;

import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * Banner ad events of the current tab. The banner changes the height of the ads container, so
 * the fab is placed again on the next layout pass.
 */
final class AdViewListener extends AdListener {

    final CurrentFragment fragment;

    AdViewListener(CurrentFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onAdLoaded() {
        if (fragment.isAdded() && fragment.adsContainer != null) {
            fragment.registerLayoutListener();
        }
    }

    /**
     * A banner that failed to load takes no space, and the fab goes back down.
     */
    @Override
    public void onAdFailedToLoad(int errorCode) {
        if (fragment.isAdded() && fragment.adsContainer != null) {
            if (fragment.adView != null) {
                fragment.adView.setVisibility(View.GONE);
            }
            fragment.registerLayoutListener();
        }
    }
}
