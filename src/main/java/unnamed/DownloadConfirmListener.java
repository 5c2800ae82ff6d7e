/*
 * Handles the Yes button of the build download confirmation. It wraps the pressed build's name,
 * date and download link in an UpdateInfo. That UpdateInfo goes to
 * LineageUtils.handleUpdateDownload together with the fragment's activity, null delta infos and
 * the delta fragment taken from MainActivity.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.models.UpdateInfo;

final class DownloadConfirmListener implements DialogInterface.OnClickListener {

    final BuildMenuClickListener parent;

    DownloadConfirmListener(BuildMenuClickListener parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        //get build date
        long lastBuildDate = parent.info.getDate();
        //download build
        LineageUtils.handleUpdateDownload(parent.parent.fragment.getActivity(), new UpdateInfo(parent.info.getName(), lastBuildDate, parent.info.getLinkDownload(), null),
                false, true, null, MainActivity.getDeltaFragment());
    }
}
