package unnamed;

import android.os.AsyncTask;

import com.garvanix.cmromdownloader.models.ChangelogInfo;
import com.garvanix.cmromdownloaderadfree.R;

/**
 * Loads the next-build changelog off the main thread, then fills the list in NextNightlyFragment.
 */
public final class ChangelogLoadTask extends AsyncTask {

    final NextNightlyFragment fragment;
    private ChangelogInfo changelog = null;

    public ChangelogLoadTask(NextNightlyFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * Support is looked up only while it is unknown. It can still be null after initChangelogSite,
     * and onPostExecute reports that as a retry. result stays 0 when changelogs are unsupported.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        //retrieve changelog info
        int result = 0;
        //if we still have to check if changelog is supported
        if (LineageUtils.isChangelogSupported == null) {
            //check if supported and create adapter for tabs
            LineageUtils.initChangelogSite(fragment.getContext(), LineageUtils.deviceName);
        }
        //check if changelog is supported
        if (LineageUtils.isChangelogSupported != null && LineageUtils.isChangelogSupported) {
            //check for new build
            result = LineageUtils.checkNewBuild(LineageUtils.cachedUpdates);
            //if connection error
            if (result == -1) {
                // A connection error skips the changelog fetch entirely.
                return -1;
            } else if (result == -8) {
                //get next changelog starting from the date of the cached build
                long timeStamp = LineageUtils.cachedUpdates == null ? 0 : LineageUtils.cachedUpdates.get(0).getDate();
                // Runs only for result -8. It starts from the date of the first cached update, or
                // from 0 when nothing is cached.
                changelog = LineageUtils.fetchChangelogNewer(timeStamp);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object backgroundResult) {
        //get result of execution
        int result = (Integer) backgroundResult;
        //reset animation on button
        NextNightlyFragment.fab.stopAnimation();
        // A null support flag means the check itself could not complete, so it is treated like a
        // connection error.
        if (LineageUtils.isChangelogSupported == null || result == -1) {
            //a retry toast
            LineageUtils.showRetryToast(fragment.rootView.getContext());
        } else {
            if (LineageUtils.isChangelogSupported) {
                //if changelog was found
                if (changelog.result == -6) {
                    //get adapter to display list
                    ChangelogAdapter adapter = new ChangelogAdapter(fragment.rootView.getContext(), changelog.lines);
                    //set adapter and listener on list view
                    fragment.changelogList.setAdapter(adapter);
                    fragment.changelogList.setOnItemClickListener(fragment.itemClickListener);
                    //register context menu for sharing
                    fragment.changelogList.setOnCreateContextMenuListener(new ChangelogContextMenuListener(this));
                    //correct status text under spinner
                    if (fragment.isAdded()) {
                        // getString throws once the fragment is detached, hence the isAdded guard
                        // around each status update.
                        fragment.statusText.setText(fragment.getString(R.string.message_next_build));
                    }
                } else if (changelog.result == -7) {
                    //no remote changelog available
                    if (fragment.isAdded()) {
                        fragment.statusText.setText(fragment.getString(R.string.noChangelog));
                    }
                } else if (changelog.result == -1) {
                    // A failed fetch calls clearChangelogSiteCache and leaves the status text as
                    // it was.
                    LineageUtils.clearChangelogSiteCache(fragment.getActivity());
                }
            } else if (!LineageUtils.isChangelogSupported) {
                //show error in case of unsupported version only
                if (fragment.isAdded()) {
                    fragment.statusText.setText(fragment.getString(R.string.deviceNotSupported));
                }
            }
        }
    }
}
