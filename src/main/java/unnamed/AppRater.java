/*
 * Holds app identity fields used by the rating dialog and reports a one-based launch count.
 */
package unnamed;

import android.content.Context;

public final class AppRater {
    public static String appName;
    public static String packageId;
    public static long getLaunchCount(Context ctx) {
        // Stored count plus one, so a missing "launch_count" key gives 1.
        return 1 + ctx.getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("launch_count", 0);
    }
}
