/*
 * Sends the user's four ratings for a build after a connectivity check and a consistency check.
 * The bar values are truncated to ints and stored on RatingsActivity, and the general rating is
 * compared with the mean of the other three. An accepted set is packed into JSON and posted by a
 * RatingTask; a rejected set shows a toast that includes the mean.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import com.garvanix.cmromdownloader.activities.RatingsActivity;
import com.garvanix.cmromdownloaderadfree.R;

import org.json.JSONObject;

public final class SendRatingsClickListener implements View.OnClickListener {
    final RatingsActivity activity;
    final Context context;
    final RatingBar generalBar, stabilityBar, batteryBar, performanceBar;

    public SendRatingsClickListener(RatingsActivity activity, Context context, RatingBar generalBar, RatingBar stabilityBar, RatingBar batteryBar, RatingBar performanceBar) {
        this.activity = activity;
        this.context = context;
        this.generalBar = generalBar;
        this.stabilityBar = stabilityBar;
        this.batteryBar = batteryBar;
        this.performanceBar = performanceBar;
    }

    @Override
    public final void onClick(View view) {
        if(!LineageUtils.isNetworkAvailable(this.context))
        {
            Toast.makeText(this.context, this.activity.getString(R.string.noConnection), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the send-with-comment button sets finishAndShare, which is passed on to RatingTask.
        boolean finishAndShare = (view.getId() == R.id.sendCommentButton) ? true : false;

        // The cast drops fractions, so a bar at 3.5 is stored as 3.
        RatingsActivity.setGeneralRating(this.activity, (int)generalBar.getRating());
        RatingsActivity.setStabilityRating(this.activity, (int)stabilityBar.getRating());
        RatingsActivity.setBatteryRating(this.activity, (int)batteryBar.getRating());
        RatingsActivity.setPerformanceRating(this.activity, (int)performanceBar.getRating());

        // The general rating must lie within 1 of the average of the other ratings
        float managementAvg = (RatingsActivity.getStabilityRating(this.activity) + RatingsActivity.getBatteryRating(this.activity) + RatingsActivity.getPerformanceRating(this.activity)) / 3.0f;

        int generalRating = RatingsActivity.getGeneralRating(this.activity);

        boolean ratingAccepted = true;

        // Example: stability 4, battery 2 and performance 3 give a mean of 3.0, so general ratings
        // from 2 to 4 pass and 5 is rejected; with a mean of 3.33, only 3 and 4 pass.
        if(generalRating < (managementAvg - 1) || generalRating > (managementAvg + 1))
        {
            ratingAccepted =false;
        }

        if(ratingAccepted)
        {
            // The record id from the activity goes into the JSON along with the build name and the
            // four ratings.
            JSONObject jsonRating = RatingFetcher.buildRatingJson(RatingsActivity.getBuildName(this.activity), RatingsActivity.getRecordId(this.activity),
                    RatingsActivity.getGeneralRating(this.activity), RatingsActivity.getStabilityRating(this.activity),
                    RatingsActivity.getBatteryRating(this.activity), RatingsActivity.getPerformanceRating(this.activity));

            RatingTask ratingTask = new RatingTask(this.activity, this.context, finishAndShare);
            ratingTask.execute(jsonRating);
        }
        else
        {
            // The mean is printed through String.valueOf, so a value such as 3.3333333 appears
            // unrounded.
            Toast.makeText(this.context, this.activity.getString(R.string.generalRatingNotValid)  + " (" + String.valueOf(managementAvg) + ")", Toast.LENGTH_LONG).show();
        }
    }
}
