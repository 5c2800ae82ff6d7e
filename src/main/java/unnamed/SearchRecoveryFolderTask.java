/*
 * Creates the do-not-delete folder off the UI thread while a blocking progress dialog is shown,
 * then shows an alert whose OK button hands control to DeleteBackupsClickListener. That listener
 * reads context, prefs, preferences and backupsToKeep straight from this task, so these fields are
 * package-visible. doInBackground always returns true.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.garvanix.cmromdownloader.Preferences;
import com.garvanix.cmromdownloaderadfree.R;

public final class SearchRecoveryFolderTask extends AsyncTask<Void, Integer, Boolean>
{
    private ProgressDialog progressDialog;

    
    public SearchRecoveryFolderTask(final Preferences preferences, final Context context, final SharedPreferences prefs, final String backupsToKeep) {
        this.preferences = preferences;
        this.context = context;
        this.prefs = prefs;
        this.backupsToKeep = backupsToKeep;
    }
    
    @Override
    protected final Boolean doInBackground(Void... voids) {
        LineageUtils.createDoNotDeleteFolder(this.context, this.prefs);
        return true;
    }
    
    @Override
    protected final void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        // The progress dialog is closed before the alert appears, and that alert offers only the
        // OK button.
        this.progressDialog.dismiss();
        (new AlertDialog.Builder(this.context)).setTitle(this.preferences.getString(R.string.title_doNotDeleteAlert)).setMessage(this.preferences.getString(R.string.message_doNotDeleteAlert)).setPositiveButton(this.preferences.getString(R.string.ok), new DeleteBackupsClickListener(this)).show();
    }
    
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        (this.progressDialog = new ProgressDialog(this.context)).setIndeterminate(true);
        this.progressDialog.setMessage(this.preferences.getString(R.string.searchingRecoveryFolder));
        // Not cancelable, so the user cannot dismiss the search while the folder is being created.
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }
    
    final Preferences preferences;
    Context context;
    SharedPreferences prefs;
    String backupsToKeep;
}
