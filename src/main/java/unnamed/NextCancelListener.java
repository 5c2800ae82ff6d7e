/*
 * Handles the OK button of the no-connection dialog in the next-build tab by cancelling the
 * dialog.
 */
package unnamed;

import android.content.DialogInterface;

final class NextCancelListener implements DialogInterface.OnClickListener {

    final NextNightlyFragment fragment;

    NextCancelListener(NextNightlyFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
