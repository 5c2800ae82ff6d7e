/*
 * Closes whichever dialog delivered the click, ignoring the button id, so one instance can serve
 * any button.
 */
package unnamed;

import android.content.DialogInterface;

/**
 * Dismisses the dialog on click.
 */
public final class DismissOnClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int id) { dialog.dismiss(); }
}
