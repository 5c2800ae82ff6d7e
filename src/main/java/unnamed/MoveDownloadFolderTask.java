/*
 * Moves the download folder on a background thread. onPreExecute shows a blocking indeterminate
 * progress dialog. doInBackground copies the source to the target and removes the source only if
 * the copy did not throw. onPostExecute closes the dialog and shows an error toast or a success
 * toast. The Boolean passed from the background step to onPostExecute means failure, not success.
 */
package unnamed;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garvanix.cmromdownloader.Preferences;
import com.garvanix.cmromdownloaderadfree.R;

public final class MoveDownloadFolderTask extends AsyncTask<Void, Integer, Boolean>
{
    /**
     * Created in onPreExecute on the UI thread and dismissed in onPostExecute, so the two
     * callbacks share this one instance.
     */
    private ProgressDialog progressDialog;
    /**
     * Starts false and becomes true only when copyFolder throws; that also skips the cleanup of
     * the source.
     */
    private boolean failed;

    public MoveDownloadFolderTask(final Preferences preferences, final FileHandle source, final FileHandle target) {
        this.preferences = preferences;
        this.failed = false;
        this.source = source;
        this.target = target;
    }
    
    @Override
    protected final Boolean doInBackground(Void... voids) {
        return this.moveDownloadFolder();
    }
    
    @Override
    protected final void onPostExecute(final Boolean copyFailed) {
        super.onPostExecute(copyFailed);
        this.progressDialog.dismiss();
        // copyFailed true means the copy threw, so this branch shows the error.
        if (copyFailed) {
            Toast.makeText(Preferences.getContext(this.preferences), this.preferences.getString(R.string.errorWhileCopying), Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(Preferences.getContext( this.preferences), this.preferences.getString(R.string.operationSuccess), Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        (this.progressDialog = new ProgressDialog(Preferences.getContext(this.preferences))).setIndeterminate(true);
        this.progressDialog.setMessage(this.preferences.getString(R.string.movingDownloadFolder));
        // Not cancelable, so the user cannot close the dialog while files are still being moved.
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }
	
    // Returns true when the copy failed; the source is only cleaned up after a successful copy.
    private Boolean moveDownloadFolder() {
    	try {
    		DeltaCleaner.copyFolder(Preferences.getContext(this.preferences), source, target);
    	} catch(Exception e) {
    		failed = true;
    		e.printStackTrace();
    	}
    	if(failed == false) DeltaCleaner.cleanup(source);
    	return failed;
    }

    private final Preferences preferences;
    final FileHandle source;
    final FileHandle target;
}
