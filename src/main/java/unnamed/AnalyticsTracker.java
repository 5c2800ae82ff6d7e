/*
 * Sends one Google Analytics event hit built from the given category, action and label.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class AnalyticsTracker {
    public static void sendEvent(Context ctx, String category, String action, String label) {
	// A fresh tracker is obtained on every call, and nothing is cached between events.
	Tracker tracker = GoogleAnalytics.getInstance(ctx).newTracker("UA-XXXXXXXX-X");
	tracker.send(new HitBuilders.EventBuilder()
		  .setCategory(category)
		  .setAction(action)
		  .setLabel(label)
		  .build());
    }
}
