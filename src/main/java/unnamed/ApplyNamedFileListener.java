/*
 * Dialog button handler that, on a rooted device, starts the update thread for the file name saved
 * under "nameFile" in the app preferences; otherwise it shows a toast saying root is required.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloaderadfree.R;

public final class ApplyNamedFileListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final Context context;

    public ApplyNamedFileListener(MainActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (!PowerState.isRooted()) {
            Toast.makeText(this.context, this.activity.getString(R.string.FeatureRequiresRoot), Toast.LENGTH_LONG).show();
            return;
        }
        // No intent is consulted here, and the default is an empty string, so a missing preference
        // passes "" to the update thread.
        String fileName = MainActivity.getAppPreferences(this.activity).getString("nameFile", "");
        MainActivity.startUpdateThread(this.activity, this.context, fileName);
    }
}
