/*
 * Dialog button handler for ActivityBootReceiver that dismisses the dialog and then finishes
 * ActivityBootReceiver, so the press closes both.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.receiver.ActivityBootReceiver;

public final class ReceiverDismissListener implements DialogInterface.OnClickListener {

    final ActivityBootReceiver receiver;

    public ReceiverDismissListener(ActivityBootReceiver receiver) {
        super();
        this.receiver = receiver;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        receiver.finish();
    }
}
