// Stand-in for play-services-ads' AdView (host runs only): a banner view that shows no ad and fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * A banner. It keeps the last request and listener so a test can see them. A load completes on the
 * main looper, as the real banner answers later, so a listener set right after {@link #loadAd(AdRequest)}
 * (as CurrentFragment does) still hears {@link AdListener#onAdLoaded()}. A destroyed banner reports
 * nothing.
 */
public class AdView extends View {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public volatile AdRequest request;
    public volatile AdListener listener;
    public volatile boolean paused;
    public volatile boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads {@code adRequest}; the listener hears {@code onAdLoaded()} from the main looper.
     */
    public void loadAd(final AdRequest adRequest) {
        if (destroyed) return;
        request = adRequest;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener current = listener;
                if (!destroyed && request == adRequest && current != null) current.onAdLoaded();
            }
        });
    }

    /** Sets the listener told about loads. */
    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /** Resumes after {@link #pause()}. */
    public void resume() {
        paused = false;
    }

    /** Pauses the banner (a stand-in has no refresh to stop; the state is kept). */
    public void pause() {
        paused = true;
    }

    /** Destroys the banner: it drops its listener and reports nothing more. */
    public void destroy() {
        destroyed = true;
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // No ad is ever drawn, so the stand-in takes no height.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(0, heightMeasureSpec));
    }
}
