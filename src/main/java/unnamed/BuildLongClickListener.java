/*
 * Handles long presses on the old-builds list. When the pressed row holds a BuildInfo, it opens a
 * dialog offering two actions, download and see comments. The choice goes to a
 * BuildMenuClickListener, which gets this listener, the dialog's adapter and the pressed build.
 * Rows of any other type are left unhandled.
 */
package unnamed;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.garvanix.cmromdownloader.models.BuildInfo;
import com.garvanix.cmromdownloaderadfree.R;

final class BuildLongClickListener implements AdapterView.OnItemLongClickListener {

    final OldBuildsFragment fragment;

    BuildLongClickListener(OldBuildsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Stays false for rows holding anything other than a BuildInfo, so the list treats that
        // long press as not consumed.
        boolean handled = false;
        //get object information
        Object item = parent.getItemAtPosition(position);
        //only builds have a menu
        if (item instanceof BuildInfo) {
            BuildInfo build = (BuildInfo) item;
            AlertDialog.Builder alert = new AlertDialog.Builder(fragment.getActivity());
            //build dialog to display download option
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(fragment.getActivity(), android.R.layout.simple_selectable_list_item);
            // BuildMenuClickListener tells the choices apart by comparing the picked text with
            // these same localized strings, so both places must use the same string resources.
            arrayAdapter.add(fragment.getString(R.string.download));
            arrayAdapter.add(fragment.getString(R.string.seeBuildComments));
            alert.setAdapter(arrayAdapter, new BuildMenuClickListener(this, arrayAdapter, build));
            alert.show();
            handled = true;
        }
        return handled;
    }
}
