package unnamed;

import android.widget.Button;
import android.widget.RatingBar;

import com.garvanix.cmromdownloader.activities.RatingsActivity;

/**
 * Any rating change enables both buttons.
 */
public final class RatingBarEnableListener implements RatingBar.OnRatingBarChangeListener {
    final RatingsActivity activity;
    final Button buttonOne, buttonTwo;

    public RatingBarEnableListener(RatingsActivity activity, Button buttonOne, Button buttonTwo) {
        this.activity = activity;
        this.buttonOne = buttonOne;
        this.buttonTwo = buttonTwo;
    }

    @Override
    public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // This also fires for changes not made by the user.
        this.buttonOne.setEnabled(true);
        this.buttonTwo.setEnabled(true);
    }
}
