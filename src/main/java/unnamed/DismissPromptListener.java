/*
 * Dialog button handler that closes its dialog through dismiss and does nothing else, whichever
 * button index it receives.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.activities.MainActivity;

public final class DismissPromptListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    public DismissPromptListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
