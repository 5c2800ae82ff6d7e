package unnamed;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.garvanix.cmromdownloader.delta.DeltaInfo;
import com.garvanix.cmromdownloader.models.ChangelogInfo;
import com.garvanix.cmromdownloader.models.UpdateInfo;
import com.garvanix.cmromdownloaderadfree.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Fab check on the current tab. Looks for a newer build and, when one exists, loads its changes,
 * rating, comment count and (in delta mode) the delta info, then fills CurrentFragment.
 * The result is the code of LineageUtils.checkForUpdate: 0 newer build, -2 none, -1 connection
 * error, -9 empty or unreadable build list.
 */
final class BuildListTask extends AsyncTask<Void, Void, Integer> {

    final CurrentFragment fragment;
    final FragmentActivity activity;
    private ChangelogInfo changelog;
    private JSONObject rating;
    private int commentCount = -1;
    private ArrayList<DeltaInfo> deltaInfos;
    private boolean fullZipFallback;

    BuildListTask(CurrentFragment fragment, FragmentActivity activity) {
        super();
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int status = LineageUtils.checkForUpdate();
        if (status != 0 || isCancelled()) {
            return status;
        }

        // Changes between the previous build and the new one; newChanges is filled in the same
        // order as changelog.lines, so list rows index both.
        if (LineageUtils.isChangelogSupported == null) {
            LineageUtils.initChangelogSite(activity, LineageUtils.deviceName);
        }
        if (LineageUtils.isChangelogSupported != null && LineageUtils.isChangelogSupported) {
            changelog = LineageUtils.fetchChangelogSince(changesStartDate());
        }

        String fileName = LineageUtils.downloadFileName;
        // The full answer, so that a build nobody rated yet (an error text) is told apart from an
        // unreachable server (null).
        rating = RatingFetcher.fetchRatings(fileName);
        // The comments page is <host>/<version>/<device>/<file>#comments; its path is the thread
        // title the comment counter asks for.
        Uri commentsUri = LineageUtils.getCommentsUri(fileName);
        String commentsPath = commentsUri.getEncodedPath();
        if (commentsPath != null && commentsPath.startsWith("/")) {
            commentsPath = commentsPath.substring(1);
        }
        commentCount = DisqusCommentCounter.getCommentCount(commentsPath);

        if (LineageUtils.autoDeleteEnabled) {
            deltaInfos = LineageUtils.fetchDeltaInfos();
            // Without a delta from the installed build the full zip is downloaded even in
            // delta mode (handleUpdateDownload's isUpdateFallback).
            fullZipFallback = deltaInfos == null || deltaInfos.isEmpty();
        } else {
            deltaInfos = null;
            fullZipFallback = false;
        }
        return status;
    }

    /**
     * The date the changes are asked from: the server answers the changes merged at or after it,
     * and fetchChangelogSince keeps those between the previous build (one of the listed builds)
     * and the found one, or the day before the found one when no previous build is listed.
     */
    private static long changesStartDate() {
        long start = LineageUtils.latestBuildDate - TimeUnit.DAYS.toSeconds(1);
        for (UpdateInfo update : LineageUtils.cachedUpdates) {
            start = Math.min(start, update.getDate());
        }
        return start;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (fragment.fab != null) {
            fragment.fab.stopAnimation();
        }
        if (result == 0) {
            fragment.deltas = deltaInfos;
            fragment.fullZipFallback = fullZipFallback;
        } else {
            fragment.deltas = null;
            fragment.fullZipFallback = false;
        }
        if (!fragment.isAdded() || fragment.fab == null) {
            return;
        }
        fragment.changelogListView.setEnabled(true);

        if (result == 0) {
            showUpdate();
        } else if (result == -2) {
            // checkForUpdate sets updateFound and downloadUrl even when the latest build is not
            // newer; clearing resets them, so the next fab press checks again instead of
            // downloading.
            fragment.clearCurrentBuild();
            fragment.statusTextView.setText(fragment.getString(R.string.noNewBuildToFlash));
        } else {
            fragment.clearCurrentBuild();
            LineageUtils.showRetryToast(fragment.rootView.getContext());
        }
    }

    private void showUpdate() {
        fragment.nameBuildTextView.setText(LineageUtils.downloadFileName);
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(fragment.rootView.getContext());
        String status = dateFormat.format(new Date(LineageUtils.secondsToMillis(LineageUtils.latestBuildDate)));
        if (LineageUtils.autoDeleteEnabled && !fragment.fullZipFallback) {
            status += " - " + LineageUtils.formatMegabytes(LineageUtils.sumDeltaSizes(fragment.deltas)) + " MB";
        }
        fragment.statusTextView.setText(status);

        if (changelog != null) {
            if (changelog.result == -1) {
                // Same as the next-build tab: a failed fetch forgets the cached changelog site.
                LineageUtils.clearChangelogSiteCache(activity);
            }
            if (changelog.lines != null) {
                fragment.changelogListView.setAdapter(new ChangelogAdapter(fragment.rootView.getContext(), changelog.lines));
            }
        }
        fragment.changelogListView.setOnItemClickListener(fragment.itemClickListener);
        fragment.changelogListView.setOnCreateContextMenuListener(new ShareMenuListener(fragment));

        if (rating != null) {
            int stars = 0;
            int count = 0;
            try {
                // A build nobody voted for answers with an error text instead of the two numbers.
                if (rating.has(JsonKeys.numberRatings)) {
                    stars = rating.getInt(JsonKeys.rating);
                    count = rating.getInt(JsonKeys.numberRatings);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fragment.ratingBar.setRating(stars);
            fragment.ratingCountTextView.setText("(" + count + ")");
            fragment.ratingBar.setVisibility(View.VISIBLE);
            fragment.ratingCountTextView.setVisibility(View.VISIBLE);
        }
        // -1 means the count could not be read, so icon and count stay hidden.
        if (commentCount >= 0) {
            fragment.commentCountTextView.setText(String.valueOf(commentCount));
            fragment.commentsIcon.setVisibility(View.VISIBLE);
            fragment.commentCountTextView.setVisibility(View.VISIBLE);
        }
        fragment.divider.setVisibility(View.VISIBLE);
        fragment.deviceTextView.setVisibility(View.GONE);
        fragment.buildTextView.setVisibility(View.GONE);

        fragment.showDownloadIcon();
        fragment.fab.setContentDescription(fragment.getString(R.string.download));
        // updateFound is now true, so the rebuilt menu shows the clean-screen item.
        fragment.getActivity().invalidateOptionsMenu();
    }

    /**
     * Long-press share menu of the current tab's changelog rows. The titles are the ones
     * CurrentFragment.onContextItemSelected compares, like the next-build tab's menu.
     */
    static final class ShareMenuListener implements View.OnCreateContextMenuListener {
        final CurrentFragment fragment;

        ShareMenuListener(CurrentFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(R.string.shareTwitter);
            MenuItem googlePlus = menu.add(R.string.shareGooglePlus);
            // Kept but disabled when the app is missing, so the menu always has two items.
            if (!LineageUtils.isPackageInstalled("com.google.android.apps.plus", fragment.getActivity())) {
                googlePlus.setEnabled(false);
            }
        }
    }
}
