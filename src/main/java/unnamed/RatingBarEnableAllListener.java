package unnamed;

import android.widget.Button;
import android.widget.RatingBar;

import com.garvanix.cmromdownloader.activities.RatingsActivity;

/**
 * Enables both buttons on every rating change.
 */
public final class RatingBarEnableAllListener implements RatingBar.OnRatingBarChangeListener {
    final RatingsActivity activity;
    final Button buttonOne, buttonTwo;

    public RatingBarEnableAllListener(RatingsActivity activity, Button buttonOne, Button buttonTwo) {
        this.activity = activity;
        this.buttonOne = buttonOne;
        this.buttonTwo = buttonTwo;
    }

    @Override
    public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // fromUser is ignored, so programmatic changes also enable them.
        this.buttonOne.setEnabled(true);
        this.buttonTwo.setEnabled(true);
    }
}
