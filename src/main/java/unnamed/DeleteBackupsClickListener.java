/*
 * Handles the OK button of the alert that SearchRecoveryFolderTask shows, reading context,
 * strings, store and backupsToKeep from that task. Unless backupsToKeep is exactly the string "0",
 * it shows a list and AutoDeleteChoiceListener stores the picked index under
 * whenExecuteAutoDeleteLabel; with "0" the value 1 is stored directly.
 */
package unnamed;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import com.garvanix.cmromdownloaderadfree.R;

final class DeleteBackupsClickListener implements android.content.DialogInterface.OnClickListener
{
    DeleteBackupsClickListener(final SearchRecoveryFolderTask parent) {
        this.parent = parent;
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
        if (!this.parent.backupsToKeep.equals("0")) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.parent.context);
            builder.setTitle(this.parent.preferences.getString(R.string.whenExecuteDeleteBackups));
            // The order of the two entries matters because the clicked index is what gets saved: 0
            // for after installation, 1 for before.
            final ArrayAdapter arrayAdapter = new ArrayAdapter(this.parent.context, android.R.layout.select_dialog_singlechoice);
            arrayAdapter.add(this.parent.preferences.getString(R.string.afterSuccessfullyInstallation));
            arrayAdapter.add(this.parent.preferences.getString(R.string.beforeInstallation));
            builder.setAdapter(arrayAdapter, new AutoDeleteChoiceListener(this));
            // Not cancelable, so the list closes only when an entry is picked.
            builder.setCancelable(false);
            builder.show();
        }
        else {
            this.parent.prefs.edit().putInt("whenExecuteAutoDeleteLabel", 1).apply();
        }
    }
    
    final SearchRecoveryFolderTask parent;
}
