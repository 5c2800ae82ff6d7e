package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garvanix.cmromdownloader.delta.DeltaInfo;
import com.garvanix.cmromdownloaderadfree.R;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Copies the installed build's zip, picked by the user because the delta step found no source
 * file, into the app folder under its expected name, then starts the delta step again.
 */
final class ImportFileTask extends AsyncTask<Void, Void, Boolean> {

    final CurrentFragment fragment;
    final String selectedFileName;
    final Uri uri;
    private final Context context;
    private final SharedPreferences prefs;
    private ProgressDialog progressDialog;

    ImportFileTask(CurrentFragment fragment, String selectedFileName, Uri uri) {
        super();
        this.fragment = fragment;
        this.selectedFileName = selectedFileName;
        this.uri = uri;
        this.context = fragment.getActivity();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(context.getString(R.string.copyingFile));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * True when the whole stream was written.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        FileHandle target = new FileHandle(context, LineageUtils.appFolderName, selectedFileName, LineageUtils.isInternalStorage(prefs));
        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (target.external && target.file.getParentFile() != null) {
                target.file.getParentFile().mkdirs();
            }
            if (!target.exists()) {
                target.createNew();
            }
            out = target.openOutputStream();
            if (in != null && out != null) {
                byte[] buffer = new byte[64 * 1024];
                int read;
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
        if (!copied && target.exists()) {
            // A partial copy would pass the source check of the delta step.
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
        if (!copied) {
            Toast.makeText(context, context.getString(R.string.errorWhileCopying), Toast.LENGTH_LONG).show();
            if (fragment.isAdded()) {
                fragment.refreshCurrentBuild();
            }
            return;
        }
        // A one-item list, as the download receiver sends: the delta handleUpdateDownload fetches
        // is the first of this session's chain, and after a restart the one it saved.
        DeltaInfo delta;
        if (fragment.deltas != null && !fragment.deltas.isEmpty()) {
            delta = fragment.deltas.get(0);
        } else {
            delta = LineageUtils.loadSavedDeltaInfo(prefs);
        }
        if (delta == null) {
            Toast.makeText(context, context.getString(R.string.unableToRetrieveDeltaInfo), Toast.LENGTH_LONG).show();
            if (fragment.isAdded()) {
                fragment.refreshCurrentBuild();
            }
            return;
        }
        ArrayList<DeltaInfo> deltaInfos = new ArrayList<DeltaInfo>();
        deltaInfos.add(delta);
        LineageUtils.startDeltaService(context, selectedFileName, deltaInfos);
        // The fab becomes the stop button while the service runs.
        if (fragment.isAdded()) {
            fragment.showClearIcon();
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
