package unnamed;

import android.view.View;

import com.garvanix.cmromdownloader.Preferences;

/**
 * The settings toolbar's navigation icon: the same as pressing back, which stays on the screen
 * until a recovery is chosen.
 */
public final class NavigateUpClickListener implements View.OnClickListener {

    private final Preferences preferences;

    public NavigateUpClickListener(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public final void onClick(View view) {
        preferences.onBackPressed();
    }
}
