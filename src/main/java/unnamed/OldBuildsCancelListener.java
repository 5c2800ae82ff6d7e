/*
 * Handles the OK button of the no-connection dialog in the old-builds tab by cancelling the
 * dialog.
 */
package unnamed;

import android.content.DialogInterface;

final class OldBuildsCancelListener implements DialogInterface.OnClickListener {

    final OldBuildsFragment fragment;

    OldBuildsCancelListener(OldBuildsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }
}
