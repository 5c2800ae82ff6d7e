/*
 * Neutral-button handler of the no-source-file dialog that opens a zip file picker with request
 * code 1, using the receiver's context cast to Activity.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

final class SelectFileListener implements DialogInterface.OnClickListener {
    final MainBroadcastReceiver receiver;

    SelectFileListener(MainBroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LineageUtils.pickZipFile((Activity) this.receiver.context, 1);
    }
}
