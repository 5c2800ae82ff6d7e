/*
 * Positive-button handler of the no-source-file dialog: instead of a delta update, it downloads
 * the full zip by wrapping the download name, latest build date and URL kept in LineageUtils in an
 * UpdateInfo and passing it to handleUpdateDownload.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.models.UpdateInfo;

final class DownloadFullZipListener implements DialogInterface.OnClickListener {
    final MainBroadcastReceiver receiver;

    DownloadFullZipListener(MainBroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UpdateInfo tmpUpdate = new UpdateInfo(LineageUtils.downloadFileName, LineageUtils.latestBuildDate,
                LineageUtils.downloadUrl, null);
        LineageUtils.handleUpdateDownload(this.receiver.context, tmpUpdate, LineageUtils.autoDeleteEnabled, true, null, MainActivity.getBuildFragment());
    }
}
