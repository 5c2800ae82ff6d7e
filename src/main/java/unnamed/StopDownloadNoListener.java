/*
 * Button handler whose only action is dismissing the dialog it belongs to.
 */
package unnamed;

import android.content.DialogInterface;

final class StopDownloadNoListener implements DialogInterface.OnClickListener {

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

    }
