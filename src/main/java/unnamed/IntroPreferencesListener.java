/*
 * Click handler on the intro tutorial that opens the Preferences screen and then finishes the
 * tutorial, so the tutorial is removed from the back stack once the preferences are open.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.garvanix.cmromdownloader.Preferences;
import com.garvanix.cmromdownloader.activities.IntroTutorialActivity;

public final class IntroPreferencesListener implements View.OnClickListener {
    final IntroTutorialActivity activity;

    public IntroPreferencesListener(IntroTutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.startActivity(new Intent(IntroTutorialActivity.getContext(this.activity), Preferences.class));
        this.activity.finish();
    }
}
