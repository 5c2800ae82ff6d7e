package unnamed;

import android.os.AsyncTask;

import com.garvanix.cmromdownloader.models.BuildInfo;
import com.garvanix.cmromdownloaderadfree.R;

import java.util.ArrayList;

/**
 * Loads recent builds and their older changes. It then fills the list in OldBuildsFragment and
 * starts one rating fetch per build.
 */
public final class BuildsLoadTask extends AsyncTask {

    private ArrayList<BuildInfo> builds = null;
    final OldBuildsFragment fragment;

    public BuildsLoadTask(OldBuildsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        ArrayList extraBuilds = null;
        //if we still have to check if changelog is supported
        if (LineageUtils.isChangelogSupported == null) {
            //check if supported and create array of tabs accordingly
            LineageUtils.initChangelogSite(fragment.getContext(), LineageUtils.deviceName);
        }
        //if we cant load remote changelogs, check for local ones
        if (LineageUtils.isChangelogSupported != null && !LineageUtils.isChangelogSupported) {
            // Remote support is off, so local changelogs are used instead if any exist.
            fragment.forceLoad = LineageUtils.hasChangelogs();
        }
        // Local builds load when remote changelogs are supported or when local ones exist.
        if ((LineageUtils.isChangelogSupported != null && LineageUtils.isChangelogSupported) || fragment.forceLoad) {
            this.builds = LineageUtils.getRecentBuilds(LineageUtils.cachedUpdates);
        }
        // The last entry is taken as the oldest build; with no builds the start stays 0. 604800 is
        // one week in seconds (7 × 86400), so an oldest build dated 1,000,000 fetches changes from
        // 395,200.
        if (LineageUtils.isChangelogSupported != null && LineageUtils.isChangelogSupported) {
            long timeStamp = 0;
            if (builds != null && builds.size() > 0) {
                timeStamp = builds.get(builds.size() - 1).getDate();
            }
            //fetch changes starting one week before the oldest build
            extraBuilds = LineageUtils.fetchOlderChanges(timeStamp - 604800L);
        }
        // Null when remote changelogs are unsupported or support is unknown.
        return extraBuilds;
    }

    @Override
    protected void onPostExecute(Object res) {
        ArrayList extraBuilds = (ArrayList) res;
        //reset animation on button
        OldBuildsFragment.fab.stopAnimation();
        //check if changelog support is still unknown
        if (LineageUtils.isChangelogSupported == null) {
            //a retry toast
            LineageUtils.showRetryToast(fragment.rootView.getContext());
            //if we cant load remote changelogs and we dont have local and local load was not forced
        } else if (!LineageUtils.isChangelogSupported && !fragment.forceLoad) {
                    //show error in case of unsupported version only
            if (!LineageUtils.isChangelogSupported && fragment.isAdded()) {
                fragment.statusText.setText(fragment.getString(R.string.deviceNotSupported));
            }
        } else //if local load build was not null and it contains at least one item
        {
            // An empty but non-null list shows nothing, not even the retry toast.
            if(builds != null && builds.size() > 0) {
                //we have at least the previous build, so handle outcome
                if (extraBuilds != null) {
                    // extraBuilds is null when remote changelogs are unsupported. The status text
                    // is then left unchanged.
                    if (extraBuilds.size() != 0) {
                        //correct status text under spinner to load local builds
                        if (fragment.isAdded()) {
                            fragment.statusText.setText(fragment.getString(R.string.message_lastBuilds));
                        }
                    } else {
                        //no remote changelog fetched, we only have local builds
                        if (fragment.isAdded()) {
                            fragment.statusText.setText(fragment.getString(R.string.noChangelog));
                        }
                    }
                }
                //remotely changelogs are available or unavailable, but we have local ones
                fragment.adapter = LineageUtils.groupChangesByBuild(builds, extraBuilds, fragment.getActivity());
                fragment.buildsList.setAdapter(fragment.adapter);
                // Rating i is written to the header row of group i, so the order of builds must
                // match the group order.
                for (int i = 0; i < builds.size(); i++) {
                    final String name = builds.get(i).getName();
                    RatingLoadTask task = new RatingLoadTask(this, name, i);
                    task.execute();
                }
                // Listeners go on after the adapter, since the child listener reads
                // fragment.adapter.
                fragment.buildsList.setOnChildClickListener(fragment.childClickListener);
                fragment.buildsList.setOnItemLongClickListener(fragment.longClickListener);
            }else if(builds == null){
                //got no local and no remote
                LineageUtils.showRetryToast(fragment.rootView.getContext());
            }
        }
    }
}
