/*
 * Rating bar listener that enables the comment button on every change and sets the send button
 * from the new value.
 */
package unnamed;

import android.widget.Button;
import android.widget.RatingBar;

import com.garvanix.cmromdownloader.activities.RatingsActivity;

/**
 * A rating of exactly 1 leaves only commentButton enabled.
 */
public final class RatingOneStarListener implements RatingBar.OnRatingBarChangeListener {
    final RatingsActivity activity;
    final Button commentButton, sendButton;

    public RatingOneStarListener(RatingsActivity activity, Button commentButton, Button sendButton) {
        this.activity = activity;
        this.commentButton = commentButton;
        this.sendButton = sendButton;
    }

    @Override
    public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // The float comparison is exact, so only a value of exactly 1.0 disables sending; 1.5 or 0
        // enable it again.
        if(rating == 1.0f)
        {
            this.commentButton.setEnabled(true);
            this.sendButton.setEnabled(false);
        }
        else
        {
            this.commentButton.setEnabled(true);
            this.sendButton.setEnabled(true);
        }
    }
}
