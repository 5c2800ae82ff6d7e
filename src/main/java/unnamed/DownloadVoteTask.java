/*
 * Background task that fetches the rating data for the downloaded build's file, stores its general
 * rating in preferences and then closes the activity. onPreExecute shows an indeterminate progress
 * dialog, doInBackground fills voteJson off the UI thread, and onPostExecute dismisses the dialog,
 * derives the stored value and calls finish.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.garvanix.cmromdownloader.activities.ActivityUpdateVotoDownloadedBuild;
import com.garvanix.cmromdownloaderadfree.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadVoteTask extends AsyncTask {
    private ProgressDialog progressDialog;
    final ActivityUpdateVotoDownloadedBuild activity;
    final SharedPreferences preferences;
    /**
     * Written on the background thread and read in onPostExecute; it stays null if the fetch
     * returns nothing.
     */
    private JSONObject voteJson = null;

    public DownloadVoteTask(ActivityUpdateVotoDownloadedBuild activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        voteJson = RatingFetcher.fetchRatings(ActivityUpdateVotoDownloadedBuild.getFileName(this.activity));
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute(result);
        this.progressDialog.dismiss();

        // Stays 0 when there is no data, fewer than three ratings or a JSON error; for example, a
        // count of 2 stores 0 even when a general average is present.
        int generalRating = 0;
        if (voteJson != null) {
            try {
                int ratingsCount = this.voteJson.getInt(JsonKeys.RATINGS_COUNT);
                if (ratingsCount >= 3)
                    generalRating = this.voteJson.getInt(JsonKeys.GENERAL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Written in every case, so any earlier stored rating is replaced; commit writes
        // synchronously before finish runs.
        this.preferences.edit().putInt("rateLastBuildDownloadedLabel", generalRating).commit();

        this.activity.finish();
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(ActivityUpdateVotoDownloadedBuild.getContext(this.activity));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setTitle(this.activity.getString(R.string.app_name));
        this.progressDialog.setMessage(this.activity.getString(R.string.downloadingVoteNewBuild));
        this.progressDialog.show();
    }
}
