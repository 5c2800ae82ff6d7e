/*
 * Runs a copy of a picked zip on a background thread behind a spinner, then saves or clears the
 * slot's setting on the UI thread. onPreExecute shows a dialog that cannot be cancelled.
 * doInBackground hands the work to the static copyToAppFolder. onPostExecute closes the dialog and
 * either stores the name and updates the slot's summary, or shows an error toast.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.Preference;
import android.widget.Toast;

import com.garvanix.cmromdownloader.Preferences;
import com.garvanix.cmromdownloaderadfree.R;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a zip picked for one of the six additional-zip slots into the app folder, where the
 * recovery script installs it from, and stores its file name under the slot's key. Request codes
 * 192837 to 192842 are slots 1 to 6, as in Preferences.onActivityResult.
 */
public final class CopyAdditionalZipTask extends AsyncTask<Void, Void, Boolean> {

    private final Preferences preferences;
    private final String fileName;
    private final Uri uri;
    private final String prefKey;
    private final int requestCode;
    private final Context context;
    private final SharedPreferences prefs;
    private ProgressDialog progressDialog;

    public CopyAdditionalZipTask(Preferences preferences, String fileName, Uri uri, String prefKey, int requestCode) {
        super();
        this.preferences = preferences;
        this.fileName = fileName;
        this.uri = uri;
        this.prefKey = prefKey;
        this.requestCode = requestCode;
        // Context and preference store are read from Preferences once, here, and used by all three
        // stages of the task.
        this.context = Preferences.getContext(preferences);
        this.prefs = Preferences.getPreferenceStore(preferences);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(preferences.getString(R.string.copyingFile));
        // The dialog cannot be dismissed by the user, so it stays up until onPostExecute closes
        // it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return copyToAppFolder(context, uri, fileName, prefs);
    }

    /**
     * Copies the picked file into the app folder under fileName; true when the whole stream was
     * written. A partial copy is deleted: it would be flashed, or pass the delta step's source
     * check.
     */
    static boolean copyToAppFolder(Context context, Uri uri, String fileName, SharedPreferences prefs) {
        // The last argument comes from the storage setting and picks which FileHandle backend the
        // copy is written through.
        FileHandle target = new FileHandle(context, LineageUtils.appFolderName, fileName, LineageUtils.isInternalStorage(prefs));
        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // Only the File backend needs its parent folders made by hand before the target can be
            // created.
            if (target.external && target.file.getParentFile() != null) {
                target.file.getParentFile().mkdirs();
            }
            if (!target.exists()) {
                target.createNew();
            }
            out = target.openOutputStream();
            // If either stream could not be opened, copied stays false and the target is deleted
            // below.
            if (in != null && out != null) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                // read returns -1 only at end of stream, so copied is set only after every chunk
                // of up to 64 KiB has been written.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
                copied = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        // This runs after the finally block has closed both streams, so the target file is deleted
        // only once it is closed.
        if (!copied && target.exists()) {
            target.delete();
        }
        return copied;
    }

    @Override
    protected void onPostExecute(Boolean copied) {
        super.onPostExecute(copied);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (copied) {
            // commit writes synchronously, so the name is stored before the slot's summary
            // changes.
            prefs.edit().putString(prefKey, fileName).commit();
            Preference slot = getSlotPreference();
            if (slot != null) {
                // The same summary updateRecoverySummaries shows for a saved slot.
                slot.setSummary(fileName);
            }
        } else {
            Toast.makeText(context, preferences.getString(R.string.errorWhileCopying), Toast.LENGTH_LONG).show();
            // The slot no longer names a file in the app folder if the copy replaced it.
            if (fileName.equals(prefs.getString(prefKey, null))) {
                prefs.edit().remove(prefKey).commit();
                Preferences.updateAdditionalZipSummary(preferences, requestCode);
            }
        }
    }

    /**
     * Maps the request code to its slot. For any other code it returns null, so the name is still
     * saved but no summary is updated.
     */
    private Preference getSlotPreference() {
        switch (requestCode) {
            case 192837:
                return Preferences.getAdditionalZipPreference(preferences);
            case 192838:
                return Preferences.getAdditionalZip2Preference(preferences);
            case 192839:
                return Preferences.getAdditionalZip3Preference(preferences);
            case 192840:
                return Preferences.getAdditionalZip4Preference(preferences);
            case 192841:
                return Preferences.getAdditionalZip5Preference(preferences);
            case 192842:
                return Preferences.getAdditionalZip6Preference(preferences);
            default:
                return null;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
