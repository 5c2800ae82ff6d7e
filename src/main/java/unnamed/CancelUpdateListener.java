/*
 * Negative-button handler of the apply-update confirmation. It only dismisses the dialog and never
 * reads its owner.
 */
package unnamed;

import android.content.DialogInterface;

final class CancelUpdateListener implements DialogInterface.OnClickListener {
    final ApplyUpdateListener owner;

    CancelUpdateListener(ApplyUpdateListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
