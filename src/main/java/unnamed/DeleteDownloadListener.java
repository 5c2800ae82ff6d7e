/*
 * Cancels an in-progress update transfer when clicked. An active DownloadManager entry is removed
 * by its id; otherwise DeltaService is stopped. In both cases the fragment's clear icon is
 * refreshed.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.garvanix.cmromdownloader.services.DeltaService;

final class DeleteDownloadListener implements DialogInterface.OnClickListener {

    final Context context;
    final long downloadId;
    final Fragment fragment;

    DeleteDownloadListener(Context context, long downloadId,
                           Fragment fragment) {
        this.context = context;
        this.downloadId = downloadId;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // If LineageUtils does not report the id as active, DeltaService is stopped instead of
        // touching DownloadManager.
        if (LineageUtils.isDownloadActive(context, downloadId)) {
            DownloadManager downloadManager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.remove(downloadId);
        }
        else {
            Intent intent = new Intent(context, DeltaService.class);
            context.stopService(intent);
        }
        LineageUtils.showFragmentClearIcon(fragment);
    }

}
