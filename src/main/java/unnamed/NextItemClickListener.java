package unnamed;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

final class NextItemClickListener implements AdapterView.OnItemClickListener {

    final NextNightlyFragment fragment;

    NextItemClickListener(NextNightlyFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * position is used directly as an index into LineageUtils.extraChanges, so the clicked row
     * must sit at the same index there. Its short id is appended to the review host path.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //create uri for review linked to the change clicked
        Uri uri = Uri.parse("http://review.lineageos.org/" + LineageUtils.extraChanges.get(position).getShort_id());
        //open link with internal browser or browser chooser depending on user preferences
        LineageUtils.openUrl(fragment.getActivity(), PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()), uri);
    }
}
