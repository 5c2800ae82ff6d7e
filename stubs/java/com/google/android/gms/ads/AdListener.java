// Stand-in for play-services-ads' AdListener (host runs only): banner load callbacks.
package com.google.android.gms.ads;

/**
 * Told by an {@link AdView} how its load went. Both callbacks do nothing unless overridden.
 */
public abstract class AdListener {

    /** The ad was loaded. */
    public void onAdLoaded() {
    }

    /** The load failed with {@code errorCode}. */
    public void onAdFailedToLoad(int errorCode) {
    }
}
