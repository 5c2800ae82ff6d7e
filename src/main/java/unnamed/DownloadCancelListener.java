/*
 * Handles the No button of the build download confirmation by cancelling the dialog, so no
 * download is started.
 */
package unnamed;

import android.content.DialogInterface;

final class DownloadCancelListener implements DialogInterface.OnClickListener {

    final BuildMenuClickListener parent;

    DownloadCancelListener(BuildMenuClickListener parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }
}
