/*
 * Fills the context menu of the next-build changelog list with two share items, Twitter and
 * Google+. The Google+ item is added in both branches but disabled when the Google+ package is not
 * installed. This keeps both titles present for NextNightlyFragment.onContextItemSelected, which
 * tells items apart by title.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.garvanix.cmromdownloaderadfree.R;

final class ChangelogContextMenuListener implements View.OnCreateContextMenuListener {

    final ChangelogLoadTask task;

    ChangelogContextMenuListener(ChangelogLoadTask task) {
        super();
        this.task = task;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        //build context menu
        menu.add(R.string.shareTwitter);
        //add google+ item to context menu
        if (LineageUtils.isPackageInstalled("com.google.android.apps.plus", task.fragment.getActivity())) {
            //if google+ installed
            menu.add(R.string.shareGooglePlus);
        } else {
            //if not installed
            MenuItem item = menu.add(R.string.shareGooglePlus);
            item.setEnabled(false);
        }
    }
}
