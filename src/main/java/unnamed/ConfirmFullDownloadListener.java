/*
 * "Yes" handler of the dialog shown when the deltas would be larger than the full zip: it wraps
 * the download name, latest build date and URL held statically in LineageUtils in an UpdateInfo
 * and passes it to handleUpdateDownload.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.models.UpdateInfo;

final class ConfirmFullDownloadListener implements DialogInterface.OnClickListener {
    final MainBroadcastReceiver receiver;

    ConfirmFullDownloadListener(MainBroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UpdateInfo update = new UpdateInfo(LineageUtils.downloadFileName, LineageUtils.latestBuildDate, LineageUtils.downloadUrl, null);
        LineageUtils.handleUpdateDownload(this.receiver.context, update, LineageUtils.autoDeleteEnabled, true, null, MainActivity.getBuildFragment());
    }
}
