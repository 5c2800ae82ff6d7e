/*
 * Handles a button of the no-connection dialog by cancelling the dialog, which also runs any
 * cancel listener set on it.
 */
package unnamed;

import android.content.DialogInterface;

final class NoConnectionOkListener implements DialogInterface.OnClickListener {

    final CurrentFragment fragment;

    NoConnectionOkListener(CurrentFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
