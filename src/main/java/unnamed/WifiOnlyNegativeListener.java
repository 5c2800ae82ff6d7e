package unnamed;

import android.content.DialogInterface;

final class WifiOnlyNegativeListener implements DialogInterface.OnClickListener {

    final CurrentFragment fragment;

    WifiOnlyNegativeListener(CurrentFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * "No" to downloading without Wi-Fi: closes the dialog and downloads nothing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
