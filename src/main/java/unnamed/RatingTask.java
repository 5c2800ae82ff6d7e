/*
 * Sends a rating in the background and records the result locally. The constructor prepares a
 * progress dialog and onPreExecute shows it. doInBackground passes the JSON in slot 0, together
 * with whether the build was already rated, to RatingFetcher.submitRating. onPostExecute dismisses
 * the dialog and reads the reply. A reply starting with "OK" inserts or updates the build's row in
 * rating_table and marks the activity as rated, and any other reply is shown as a toast.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garvanix.cmromdownloader.activities.RatingsActivity;
import com.garvanix.cmromdownloaderadfree.R;

import org.json.JSONObject;

public final class RatingTask extends AsyncTask {
    final RatingsActivity activity;
    private Context context;
    /**
     * When true, a successful send closes the activity and opens the comments page of the
     * installed build.
     */
    private boolean finishAndShare;
    private ProgressDialog progressDialog;

    @Override
    protected final Object doInBackground(Object[] jsons) {
        // Slot 0 holds the rating.
        JSONObject jRating = (JSONObject) jsons[0];
        return RatingFetcher.submitRating(jRating, RatingsActivity.isRated(activity));
    }

    @Override
    protected final void onPostExecute(Object response) {
        String reply = (String) response;
        super.onPostExecute(reply);
        progressDialog.dismiss();
        if (reply != null && reply.startsWith("OK")) {
            int idRecord = -1;
            // A reply of "OK-42" splits into two parts, so 42 becomes the online record id. A
            // plain "OK", or a reply with more dashes, leaves the id at -1.
            String[] serverResponse = reply.split("-");
            if (serverResponse.length == 2) {
                // we have the id
                idRecord = Integer.parseInt(serverResponse[1]);
            }
            Toast.makeText(context, activity.getString(R.string.ratingSentSuccess) + ". " + activity.getString(R.string.thanksForVote), Toast.LENGTH_SHORT).show();
            // A first rating inserts a row with the build name, the online id and all four scores.
            // It also sets reductionAdsRights, which CurrentFragment reads once to lower its ad
            // limits.
            if (!RatingsActivity.isRated(activity)) {
                // Insert database
                RatingDatabaseHelper rdbh = RatingsActivity.getDbHelper(activity);
                String buildName = RatingsActivity.getBuildName(activity);
                int rateGeneral = RatingsActivity.getGeneralRating(activity);
                int rateStability = RatingsActivity.getStabilityRating(activity);
                int rateBattery = RatingsActivity.getBatteryRating(activity);
                int ratePerformance = RatingsActivity.getPerformanceRating(activity);
                ContentValues cv = new ContentValues();
                cv.put("build", buildName);
                cv.put("idRecordOnline", idRecord);
                cv.put("rateGeneral", rateGeneral);
                cv.put("rateStability", rateStability);
                cv.put("rateBattery", rateBattery);
                cv.put("ratePerformance", ratePerformance);
                rdbh.database.insert("rating_table", null, cv);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("reductionAdsRights", true).commit();
            } else {
                // Update database
                RatingDatabaseHelper rdbh = RatingsActivity.getDbHelper(activity);
                String buildName = RatingsActivity.getBuildName(activity);
                int rateGeneral = RatingsActivity.getGeneralRating(activity);
                int rateStability = RatingsActivity.getStabilityRating(activity);
                int rateBattery = RatingsActivity.getBatteryRating(activity);
                int ratePerformance = RatingsActivity.getPerformanceRating(activity);
                // A repeat rating updates only the four scores of the row matched by build name,
                // leaving the stored online id untouched.
                ContentValues cv = new ContentValues();
                cv.put("rateGeneral", rateGeneral);
                cv.put("rateStability", rateStability);
                cv.put("rateBattery", rateBattery);
                cv.put("ratePerformance", ratePerformance);
                rdbh.database.update("rating_table", cv, "build = ?", new String[]{buildName});
            }
            RatingsActivity.markRated(activity);
            // The record id is stored only when the reply carried one.
            if (idRecord != -1) {
                RatingsActivity.setRecordId(activity, idRecord);
            }
            if (finishAndShare) {
                // The activity finishes first, and the comments page is then opened with the
                // Context given to the constructor.
                activity.finish();

                String fileName = LineageUtils.getBuildFileName();
                Uri uri = LineageUtils.getCommentsUri(fileName);
                SharedPreferences prefs = RatingsActivity.getPreferences(activity);
                LineageUtils.openUrl(context, prefs, uri);
            }
        } else {
            // Any reply not starting with "OK", including null, is passed to the toast as it is.
            Toast.makeText(context, reply, Toast.LENGTH_LONG).show();
        }
    }

    public RatingTask(RatingsActivity ratingsActivity, Context context, boolean finishAndShare) {
        this.activity = ratingsActivity;
        this.context = context;
        this.finishAndShare = finishAndShare;
        // The dialog is built here with the passed context, so onPreExecute only has to configure
        // and show it.
        this.progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(activity.getString(R.string.sendingRating));
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.show();
    }
}
