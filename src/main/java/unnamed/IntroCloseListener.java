/*
 * Click handler for the intro tutorial screen that only finishes the tutorial activity.
 */
package unnamed;

import android.view.View;

import com.garvanix.cmromdownloader.activities.IntroTutorialActivity;

public final class IntroCloseListener implements View.OnClickListener {
    final IntroTutorialActivity activity;

    public IntroCloseListener(IntroTutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }
}
