/*
 * When clicked, it opens a second confirmation dialog. Its Update button reboots to recovery
 * through ApplyUpdateConfirmListener, and its Cancel button dismisses the dialog through
 * CancelUpdateListener.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.garvanix.cmromdownloaderadfree.R;

final class ApplyUpdateListener implements DialogInterface.OnClickListener {

    /**
     * These three fields are package-visible because ApplyUpdateConfirmListener reads them through
     * its owner reference when the user confirms.
     */
    final Context context;

    final FileHandle update;

    final SharedPreferences preferences;

    ApplyUpdateListener(Context context, FileHandle update, SharedPreferences preferences) {
        this.context = context;
        this.update = update;
        this.preferences = preferences;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.apply_update_dialog_title);
        builder.setMessage(context.getString(R.string.reallyApplyUpdate));
        // Passing this listener as owner lets the button handler reach context, update and
        // preferences later.
        builder.setPositiveButton(R.string.update,
                new ApplyUpdateConfirmListener(this));
        builder.setNegativeButton(R.string.cancel,
                new CancelUpdateListener(this));

        builder.show();
    }
}
