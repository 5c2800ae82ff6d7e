/*
 * "Cancel" handler for the deltas-larger-than-full-zip dialog; it cancels the dialog and starts no
 * download.
 */
package unnamed;

import android.content.DialogInterface;

final class DeclineFullDownloadListener implements DialogInterface.OnClickListener {
    final MainBroadcastReceiver receiver;

    DeclineFullDownloadListener(MainBroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
