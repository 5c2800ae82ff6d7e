/*
 * Turns on the comment and send buttons on every rating change, regardless of the rating or its
 * source, and never disables either button.
 */
package unnamed;

import android.widget.Button;
import android.widget.RatingBar;

import com.garvanix.cmromdownloader.activities.RatingsActivity;

public final class RatingBarEnableListener implements RatingBar.OnRatingBarChangeListener {
    final RatingsActivity activity;
    final Button commentButton, sendButton;

    public RatingBarEnableListener(RatingsActivity activity, Button commentButton, Button sendButton) {
        this.activity = activity;
        this.commentButton = commentButton;
        this.sendButton = sendButton;
    }

    @Override
    public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        this.commentButton.setEnabled(true);
        this.sendButton.setEnabled(true);
    }
}
