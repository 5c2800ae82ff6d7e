// Stand-in for play-services-analytics' GoogleAnalytics (host runs only): no Google service, no network.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * The one analytics instance of the process. It hands out trackers.
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /**
     * The same instance for every call in this process; the context is not kept.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * A new tracker sending under {@code trackingId}.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /**
     * Would upload the queued hits to the analytics servers now. There is no such service here, so it
     * uploads nothing; the hits stay in {@link Tracker#sent}.
     */
    public void dispatchLocalHits() {
    }
}
