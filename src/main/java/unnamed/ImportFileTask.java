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

    @Override
    protected Boolean doInBackground(Void... params) {
        return CopyAdditionalZipTask.copyToAppFolder(context, uri, selectedFileName, prefs);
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
        // is the one this session found, and after a restart the one it saved.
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
}
