/*
 * Confirms a fresh download of an update. On click it deletes the existing file, starts a download
 * of the given UpdateInfo and refreshes the fragment's clear icon.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.garvanix.cmromdownloader.models.UpdateInfo;

final class ConfirmUpdateListener implements DialogInterface.OnClickListener {

    final FileHandle update;
    final Context context;
    final UpdateInfo info;
    final Fragment fragment;

    ConfirmUpdateListener(FileHandle update, Context context,
                          UpdateInfo info, Fragment fragment) {
        this.update = update;
        this.context = context;
        this.info = info;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The existing file is removed before the new download starts.
        update.delete();
        LineageUtils.startDownload(context, info);
        LineageUtils.showFragmentClearIcon(fragment);
    }

}
