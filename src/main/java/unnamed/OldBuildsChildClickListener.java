package unnamed;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;

import com.garvanix.cmromdownloader.models.Change;

/**
 * Opens the review page of a change row inside a build group.
 */
final class OldBuildsChildClickListener implements ExpandableListView.OnChildClickListener {

    final OldBuildsFragment fragment;

    OldBuildsChildClickListener(OldBuildsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * fragment.adapter must already be set; BuildsLoadTask assigns it before registering this
     * listener. Returning false leaves the click unconsumed for the list's default handling.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        //create uri for review linked to the change clicked
        Uri uri = Uri.parse("http://review.lineageos.org/" + ((Change) fragment.adapter.getChild(groupPosition, childPosition)).getShort_id());
        //open link with internal browser or browser chooser depending on user preferences
        LineageUtils.openUrl(fragment.getContext(), PreferenceManager.getDefaultSharedPreferences(fragment.getContext()), uri);
        return false;
    }
}
