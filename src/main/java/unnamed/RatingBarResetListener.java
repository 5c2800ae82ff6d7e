package unnamed;

import android.widget.Button;
import android.widget.RatingBar;

import com.garvanix.cmromdownloader.activities.RatingsActivity;

/**
 * Enables both buttons whenever the rating changes.
 */
public final class RatingBarResetListener implements RatingBar.OnRatingBarChangeListener {
    final RatingsActivity activity;
    final Button buttonOne, buttonTwo;

    public RatingBarResetListener(RatingsActivity activity, Button buttonOne, Button buttonTwo) {
        this.activity = activity;
        this.buttonOne = buttonOne;
        this.buttonTwo = buttonTwo;
    }

    @Override
    public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // This applies to any value, including changes not made by the user.
        this.buttonOne.setEnabled(true);
        this.buttonTwo.setEnabled(true);
    }
}
