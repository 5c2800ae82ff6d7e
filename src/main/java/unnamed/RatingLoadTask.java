package unnamed;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garvanix.cmromdownloaderadfree.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the rating of one build and shows it in the header row at position.
 */
final class RatingLoadTask extends AsyncTask {

    final BuildsLoadTask parent;
    final String buildName;
    final int position;
    private JSONObject json;

    RatingLoadTask(BuildsLoadTask parent, String buildName, int position) {
        super();
        this.parent = parent;
        this.buildName = buildName;
        this.position = position;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        //get rating and number of ratings
        json = RatingFetcher.fetch(buildName);
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        //if rating were fetched correctly
        if (json != null) {
            try {
                //retrieve rating and number of ratings
                final int rating = json.getInt(JsonKeys.rating);
                final int numberRatings = json.getInt(JsonKeys.numberRatings);
                // The build's header row among the laid-out rows; none while it is scrolled out of view.
                ExpandableListView list = parent.fragment.buildsList;
                View header = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(position)) - list.getFirstVisiblePosition());
                if (header == null) return;
                //set rating
                RatingBar ratingBar = (RatingBar) header.findViewById(R.id.list_header_ratingBar);
                ratingBar.setRating(rating);
                //set number of ratings
                TextView textView = (TextView) header.findViewById(R.id.list_header_numberRatings);
                textView.setText("(" + numberRatings + ")");
            } catch (JSONException e) {
                // A missing key leaves the header row unchanged.
                e.printStackTrace();
            }
        }
    }
}
