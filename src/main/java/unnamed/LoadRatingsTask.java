/*
 * Loads the community ratings for the build named by RatingsActivity and shows them.
 * doInBackground refreshes a static cache, LineageUtils.cachedJson keyed by cachedBuild, only when
 * that cache is empty or belongs to another build. onPostExecute hides the progress bar, then
 * either fills four rating bars and a count label or shows the server's error text in a toast.
 * Because the cache is static, it outlives the activity, and reopening the screen for the same
 * build skips the network.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvanix.cmromdownloader.activities.RatingsActivity;
import com.garvanix.cmromdownloaderadfree.R;

import org.json.JSONException;

public final class LoadRatingsTask extends AsyncTask {
    final RatingsActivity activity;
    final Context context;
    /** The build whose ratings LineageUtils.cachedJson holds. */
    private static String cachedBuild;

    public LoadRatingsTask(RatingsActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Reload the ratings if none are cached or the cached ones belong to another build
        if (LineageUtils.cachedJson == null || !RatingsActivity.getBuildName(this.activity).equals(cachedBuild)) {
            // The result replaces the cache even when null, so a failed fetch clears it.
            LineageUtils.cachedJson = RatingFetcher.fetchRatings(RatingsActivity.getBuildName(this.activity));
            // The key is updated even when the fetch returned null, but a null cache still forces
            // a refetch next time through the first condition.
            cachedBuild = RatingsActivity.getBuildName(this.activity);
        }

        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute(result);
        // Hidden before any check, so the spinner disappears even when nothing can be shown.
        this.activity.findViewById(R.id.progressBarUsersRating).setVisibility(View.INVISIBLE);

        if(LineageUtils.cachedJson != null)
        {
            try {
                // A response holding the count is treated as success; all five keys must then be
                // present, or getInt throws before any bar is updated.
                if(LineageUtils.cachedJson.has(JsonKeys.RATINGS_COUNT))
                {
                    int ratingsCount = LineageUtils.cachedJson.getInt(JsonKeys.RATINGS_COUNT);
                    int generalAvg = LineageUtils.cachedJson.getInt(JsonKeys.GENERAL);
                    int stabilityAvg = LineageUtils.cachedJson.getInt(JsonKeys.STABILITY);
                    int batteryAvg = LineageUtils.cachedJson.getInt(JsonKeys.BATTERY);
                    int performanceAvg = LineageUtils.cachedJson.getInt(JsonKeys.PERFORMANCE);

                    ((RatingBar)this.activity.findViewById(R.id.generalUsersRatingBar)).setRating(generalAvg);
                    ((RatingBar)this.activity.findViewById(R.id.stabilityUsersRatingBar)).setRating(stabilityAvg);
                    ((RatingBar)this.activity.findViewById(R.id.batteryUsersRatingBar)).setRating(batteryAvg);
                    ((RatingBar)this.activity.findViewById(R.id.performanceUsersRatingBar)).setRating(performanceAvg);

                    ((TextView)this.activity.findViewById(R.id.numberRatingsTxtView)).setText("(" + ratingsCount + " " + this.activity.getString(R.string.ratings) + ")");
                }
                else if(LineageUtils.cachedJson.has(JsonKeys.ERROR))
                {
                    //Qualcosa è andato storto!
                    Toast.makeText(this.context, LineageUtils.cachedJson.getString(JsonKeys.ERROR), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // JSON errors are only logged, and the views keep whatever they showed before.
                e.printStackTrace();
            }
        }
    }
}
