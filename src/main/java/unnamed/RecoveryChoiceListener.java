/*
 * Handles a tap in a recovery chooser list. It saves the chosen label, reports it to analytics
 * only when the launch count is 1, then closes the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

final class RecoveryChoiceListener implements AdapterView.OnItemClickListener {

    final SharedPreferences preferences;

    /**
     * Labels in the same order as the adapter items, so position indexes straight into this list.
     * Entries must be Strings.
     */
    final ArrayList list;

    final Context context;

    final Dialog dialog;

    RecoveryChoiceListener(SharedPreferences preferences,
                           ArrayList list, Context context, Dialog dialog) {

        this.preferences = preferences;
        this.list = list;
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view,
                                  int position, long id) {

        // apply() saves in the background, so the dialog closes without waiting on disk.
        preferences.edit().putString("recoveryInstalledLabel", (String) list.get(position)).apply();

        if (AppRater.getLaunchCount(context) == 1) {
            AnalyticsTracker.sendEvent(context,
                    "RecoveryChoosen", "RecoveryChoosen",
                    (String) list.get(position)
            );
        }

        dialog.dismiss();
    }
}
