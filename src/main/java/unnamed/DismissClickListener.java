/*
 * Click handler that closes the dialog it was built with, whichever view was clicked.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    final Dialog dialog;

    public DismissClickListener(Dialog dialog) {
	this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
	dialog.dismiss();
    }
}
