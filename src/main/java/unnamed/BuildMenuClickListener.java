/*
 * Acts on the choice made in the build long-press dialog. The text of the picked row is compared
 * with the localized download and comments strings. Download opens a yes/no confirmation whose
 * buttons go to DownloadConfirmListener and DownloadCancelListener. Comments opens the build's
 * comments link through LineageUtils, honouring the default shared preferences. The fragment is
 * reached through the long-click listener that created this one, and the pressed build is kept for
 * the confirmation step.
 */
package unnamed;

import android.content.DialogInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import com.garvanix.cmromdownloader.models.BuildInfo;
import com.garvanix.cmromdownloaderadfree.R;

final class BuildMenuClickListener implements DialogInterface.OnClickListener {

    final BuildLongClickListener parent;
    final ArrayAdapter adapter;
    final BuildInfo info;

    BuildMenuClickListener(BuildLongClickListener parent, ArrayAdapter adapter, BuildInfo info) {
        super();
        this.parent = parent;
        this.adapter = adapter;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the row index in the dialog's adapter; a label matching neither string falls
        // through both branches and does nothing.
        String selectedItem = (String) adapter.getItem(which);
        if (selectedItem.equals(parent.fragment.getString(R.string.download))) {
            AlertDialog.Builder alert = new AlertDialog.Builder(parent.fragment.getActivity());
            alert.setTitle(parent.fragment.getString(R.string.download));
            alert.setMessage(parent.fragment.getString(R.string.areYouSure) + " " + info.getName() + " (" + parent.fragment.getActivity().getString(R.string.fullZip) + ")");
            alert.setPositiveButton(parent.fragment.getString(R.string.yes), new DownloadConfirmListener(this));
            alert.setNegativeButton(parent.fragment.getString(R.string.no), new DownloadCancelListener(this));
            alert.show();
        } else if (selectedItem.equals(parent.fragment.getString(R.string.seeBuildComments))) {
            //open comments link
            Uri url = LineageUtils.getCommentsUri(info.getName());
            LineageUtils.openUrl(parent.fragment.getActivity(), PreferenceManager.getDefaultSharedPreferences(parent.fragment.getActivity()), url);
        }
    }
}
