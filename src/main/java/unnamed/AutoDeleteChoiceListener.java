package unnamed;

import android.content.DialogInterface;

final class AutoDeleteChoiceListener implements android.content.DialogInterface.OnClickListener
{
    AutoDeleteChoiceListener(final DeleteBackupsClickListener parent) {
        this.parent = parent;
    }
    
    /**
     * which is the clicked list index, and only 0 and 1 store a value. A list dialog closes itself on
     * item click.
     */
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        if (which == 0) {
            this.parent.parent.prefs.edit().putInt("whenExecuteAutoDeleteLabel", 0).apply();
        }
        else if (which == 1) {
            this.parent.parent.prefs.edit().putInt("whenExecuteAutoDeleteLabel", 1).apply();
        }
    }
    
    final DeleteBackupsClickListener parent;
}
