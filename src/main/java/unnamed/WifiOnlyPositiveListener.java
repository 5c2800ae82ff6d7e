/*
 * Reads the found build's file name, date and download URL from the static fields of LineageUtils
 * when the button is pressed, wraps them in an UpdateInfo, and passes that to
 * LineageUtils.handleUpdateDownload with the auto-delete flag and the fragment's full-zip fallback
 * flag and delta list.
 */
package unnamed;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.garvanix.cmromdownloader.models.UpdateInfo;

/**
 * "Yes" to downloading without Wi-Fi: starts the same download as a fab press on Wi-Fi.
 */
final class WifiOnlyPositiveListener implements DialogInterface.OnClickListener {

    /**
     * Supplies fullZipFallback and deltas, which are read anew on each click.
     */
    final CurrentFragment fragment;
    final FragmentActivity activity;

    WifiOnlyPositiveListener(CurrentFragment fragment, FragmentActivity activity) {
        super();
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UpdateInfo updateInfo = new UpdateInfo(LineageUtils.downloadFileName, LineageUtils.latestBuildDate, LineageUtils.downloadUrl, null);
        LineageUtils.handleUpdateDownload(activity, updateInfo, LineageUtils.autoDeleteEnabled, fragment.fullZipFallback, fragment.deltas, fragment);
    }
}
