/*
 * Dialog button handler that starts applying an update file on a rooted device. The file name
 * comes from the launching intent's "nameFile" extra, or from the same key in the app preferences;
 * without root it shows a toast instead.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloaderadfree.R;

public final class ApplyFileFromIntentListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final Intent intent;
    final Context context;

    public ApplyFileFromIntentListener(MainActivity activity, Intent intent, Context context) {
        this.activity = activity;
        this.intent = intent;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String fileName = this.intent.getStringExtra("nameFile");
        // A missing extra falls back to the saved preference, and a missing preference falls back
        // to a fixed placeholder name.
        if (fileName == null) {
            fileName = MainActivity.getAppPreferences(this.activity).getString("nameFile", "non_settato2");
        }

        // The name is resolved before the root check, but it is used only on the rooted branch.
        if (!PowerState.isRooted()) {
            Toast.makeText(this.context, this.activity.getString(R.string.FeatureRequiresRoot), Toast.LENGTH_LONG).show();
        } else {
            MainActivity.startUpdateThread(this.activity, this.context, fileName);
        }
    }
}
