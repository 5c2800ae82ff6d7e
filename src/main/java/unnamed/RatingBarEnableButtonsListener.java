/*
 * Enables the comment and send buttons whenever the rating bar reports a change, ignoring the
 * value and the fromUser flag; nothing here turns them back off.
 */
package unnamed;

import android.widget.Button;
import android.widget.RatingBar;

import com.garvanix.cmromdownloader.activities.RatingsActivity;

public final class RatingBarEnableButtonsListener implements RatingBar.OnRatingBarChangeListener {
    final RatingsActivity activity;
    final Button commentButton, sendButton;

    public RatingBarEnableButtonsListener(RatingsActivity activity, Button commentButton, Button sendButton) {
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
