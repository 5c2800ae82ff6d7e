package unnamed;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the review page of a change in the current tab's changelog list.
 */
final class ChangelogItemClickListener implements AdapterView.OnItemClickListener {

    final CurrentFragment fragment;

    ChangelogItemClickListener(CurrentFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * position indexes LineageUtils.newChanges, which BuildListTask fills in the order of the
     * rows shown.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Uri uri = Uri.parse("http://review.lineageos.org/" + LineageUtils.newChanges.get(position).getShort_id());
        LineageUtils.openUrl(fragment.getActivity(), PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()), uri);
    }
}
