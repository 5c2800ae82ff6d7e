/*
 * Button handler that cancels its dialog, which also fires any cancel listener.
 */
package unnamed;

import android.content.DialogInterface;

final class FileExistsCancelListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
