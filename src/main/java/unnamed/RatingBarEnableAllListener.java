/*
 * Rating bar listener that enables both the comment and send buttons on any change, whatever the
 * new value and whether the user made it; it never disables them.
 */
package unnamed;

import android.widget.Button;
import android.widget.RatingBar;

import com.garvanix.cmromdownloader.activities.RatingsActivity;

public final class RatingBarEnableAllListener implements RatingBar.OnRatingBarChangeListener {
    final RatingsActivity activity;
    final Button commentButton, sendButton;

    public RatingBarEnableAllListener(RatingsActivity activity, Button commentButton, Button sendButton) {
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
