package unnamed;

import android.widget.Button;
import android.widget.RatingBar;

import com.garvanix.cmromdownloader.activities.RatingsActivity;

/**
 * A rating of exactly 1 leaves only buttonOne enabled.
 */
public final class RatingOneStarListener implements RatingBar.OnRatingBarChangeListener {
    final RatingsActivity activity;
    final Button buttonOne, buttonTwo;

    public RatingOneStarListener(RatingsActivity activity, Button buttonOne, Button buttonTwo) {
        this.activity = activity;
        this.buttonOne = buttonOne;
        this.buttonTwo = buttonTwo;
    }

    @Override
    public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if(rating == 1.0f)
        {
            // Any other value, including 0, enables both buttons.
            this.buttonOne.setEnabled(true);
            this.buttonTwo.setEnabled(false);
        }
        else
        {
            this.buttonOne.setEnabled(true);
            this.buttonTwo.setEnabled(true);
        }
    }
}
