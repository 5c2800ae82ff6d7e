/*
 * Runs the main tab, which shows the installed build, the state of an update check, its changelog
 * and a floating button whose action depends on that state. onCreateView wires up the views and
 * either requests storage permission or prepares the download folder. It then picks a house ad, a
 * banner or no ad, and may schedule a build check. Tapping the button starts a BuildListTask,
 * hands a found update to LineageUtils.handleUpdateDownload, or offers to stop a running
 * DeltaService download. The update state lives in static LineageUtils fields (updateFound,
 * downloadUrl, downloadFileName, newChanges), which this class both reads and clears.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.garvanix.cmromdownloader.Preferences;
import com.garvanix.cmromdownloader.delta.DeltaInfo;
import com.garvanix.cmromdownloader.models.UpdateInfo;
import com.garvanix.cmromdownloader.services.DeltaService;
import com.garvanix.cmromdownloaderadfree.R;

import java.util.ArrayList;

public final class CurrentFragment extends Fragment implements View.OnClickListener {
    /**
     * Kept so that onDestroy can cancel an update check that is still running.
     */
    private BuildListTask fetchTask;
    /**
     * This is null until onCreateOptionsMenu runs, and setCleanScreenVisible does nothing while it
     * is null.
     */
    private Menu optionsMenu;
    SharedPreferences prefs;
    RatingBar ratingBar;
    TextView ratingCountTextView;
    TextView commentCountTextView;
    ListView changelogListView;
    View rootView;
    TextView deviceTextView;
    TextView buildTextView;
    TextView nameBuildTextView;
    TextView statusTextView;
    /**
     * The button is built in onCreateView. The icon, visibility and clear helpers check it for
     * null, so they do nothing if called before the view exists.
     */
    FloatingButton fab;
    ImageView commentsIcon;
    View adsContainer;
    /**
     * Moves the button above the ad area after the next layout and then removes itself, so one
     * registration gives one adjustment.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * The banner is looked up only when a banner ad is requested. The lifecycle methods pause,
     * resume and destroy it only when it has been set.
     */
    AdView adView = null;
    CurrentFragment fragment;
    /**
     * ensureDownloadFolder clears this flag when the folder cannot be made or found. While it is
     * false, onClick refuses to download and shows a toast instead.
     */
    private boolean storageWritable = true;
    /**
     * Passed unchanged to handleUpdateDownload together with fullZipFallback.
     */
    ArrayList<DeltaInfo> deltas;
    View divider;
    boolean unusedFlag;
    boolean fullZipFallback = false;

    AdapterView.OnItemClickListener itemClickListener = new ChangelogItemClickListener(this);

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // When there is no container the fragment has no place in the layout, so no view is built
        // and null is returned.
        if (viewGroup == null) {
            return null;
        }
        rootView = layoutInflater.inflate(R.layout.current_tab, viewGroup, false);
        fragment = this;
        FragmentActivity activity = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Request code 112 is matched in onRequestPermissionsResult, which prepares the folder
        // once permission is granted. When permission is already held, the folder is prepared
        // right away.
        if (!LineageUtils.hasStoragePermission(activity)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
        } else {
            ensureDownloadFolder(activity);
        }

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
        deviceTextView = (TextView) rootView.findViewById(R.id.deviceTextView);
        deviceTextView.setText(LineageUtils.getDeviceModelName());

        nameBuildTextView = (TextView) rootView.findViewById(R.id.nameBuildTextView);
        statusTextView = (TextView) rootView.findViewById(R.id.statoTextView);
        buildTextView = (TextView) rootView.findViewById(R.id.buildCMTextView);
        if (LineageUtils.isLineageFlavor()) {
            // Experimental builds show the version, release type and date without the "installed"
            // prefix. Other Lineage release types get the prefix, and non-Lineage systems show the
            // "not installed" text.
            if (!LineageUtils.getReleaseType().equals("experimental")) {
                buildTextView.setText(getString(R.string.installed) + ": " + LineageUtils.getLineageVersion() + " " + LineageUtils.getReleaseType() + " " + LineageUtils.getBuildDatePart());
            } else {
                buildTextView.setText(LineageUtils.getLineageVersion() + " " + LineageUtils.getReleaseType() + " " + LineageUtils.getBuildDatePart());
            }
        } else {
            buildTextView.setText(getString(R.string.installed) + ": " + getString(R.string.noCyanogenInstalled));
        }
        changelogListView = (ListView) rootView.findViewById(R.id.currentChangelogListView);
        // imgEmpty is shown whenever the changelog list has no adapter or no rows, for example
        // after clearCurrentBuild sets a null adapter.
        changelogListView.setEmptyView(rootView.findViewById(R.id.imgEmpty));
        divider = rootView.findViewById(R.id.divider);
        ratingBar = (RatingBar) rootView.findViewById(R.id.ratingbarCurrentFragment);
        ratingCountTextView = (TextView) rootView.findViewById(R.id.numberRatingsTextView);
        commentCountTextView = (TextView) rootView.findViewById(R.id.commentCountTextView);
        commentsIcon = (ImageView) rootView.findViewById(R.id.iconCommentsCount);

        adsContainer = rootView.findViewById(R.id.linearLayoutAds);
        // Created here but only registered by registerLayoutListener, which is called when a house
        // ad is shown or a menu item is selected.
        layoutListener = new FragmentLayoutListener(this);

        FloatingButtonBuilder fabBuilder = new FloatingButtonBuilder(getActivity());
        fabBuilder.color = getResources().getColor(R.color.ColorPrimary);
        fabBuilder.icon = getResources().getDrawable(R.drawable.ic_cached_white_24dp);
        fab = fabBuilder.build();
        fab.setContentDescription(getString(R.string.checkforNew) + " " + getString(R.string.build));

        // Views are not laid out yet inside onCreateView, so getHeight returns 0 and the first
        // offset is 18. FragmentLayoutListener redoes this once the ad area has a real height.
        adjustFabPosition(adsContainer);

        fab.setOnClickListener(this);
        // A running DeltaService for the stored download id (default -1) means a download is in
        // progress. In that case the state is marked as update found and the button shows the
        // clear icon, so a tap offers to stop it. Otherwise the screen is reset.
        long idDownloadLabel = prefs.getLong("idDownloadLabel", -1L);
        if (LineageUtils.isServiceRunning(getActivity(), idDownloadLabel, DeltaService.class)) {
            LineageUtils.updateFound = true;
            statusTextView.setText("");
            showClearIcon();
        } else {
            clearCurrentBuild();
        }
        // The ad is chosen by a percent roll. With the default limits of 10 and 91, a roll of 10
        // or less shows a house ad, a roll of 11 to 91 shows a banner when autoDeleteEnabled is
        // set, and a higher roll shows nothing. After a rating, the limits drop once to 6 and 63
        // and the flag is cleared. With those limits a roll of 8 shows no ad, because it is above
        // 6 and below 11.
        if (!LineageUtils.isPremium) {
            int high = 10;
            int low = 91;
            if (prefs.getBoolean("reductionAdsRights", false)) {
                high = 6;
                low = 63;
                prefs.edit().putBoolean("reductionAdsRights", false).commit();
            }
            int randomNumber = LineageUtils.randomPercent();
            if (randomNumber <= high) {
                int whatApp = LineageUtils.randomPercent();
                // A second roll below 70 picks the first house ad, and anything else picks the
                // second. Either ad is skipped when one of its two packages is already installed.
                if (whatApp < 70) {
                    if (!LineageUtils.isPackageInstalled("com.example.userdictionaryplusfree", getActivity()) && !LineageUtils.isPackageInstalled("com.example.dictionaryplus", getActivity())) {
                        ImageView img = (ImageView) rootView.findViewById(R.id.imgCustomAds);
                        img.setBackgroundResource(R.drawable.udpads);
                        img.setVisibility(View.VISIBLE);
                        img.setOnClickListener(new UdpAdClickListener(this));
                        // Showing the image changes the size of the ad area, so the button offset
                        // is recomputed after the next layout.
                        registerLayoutListener();
                    }
                } else {
                    if (!LineageUtils.isPackageInstalled("it.example.eventsRecorderFree", getActivity()) && !LineageUtils.isPackageInstalled("it.example.eventsRecorder", getActivity())) {
                        //EventsRecorder
                        ImageView img = (ImageView) rootView.findViewById(R.id.imgCustomAds);
                        img.setBackgroundResource(R.drawable.ad_eventsrecorder);
                        img.setVisibility(View.VISIBLE);
                        img.setOnClickListener(new EventsRecorderAdClickListener(this));
                        registerLayoutListener();
                    }
                }
            } else {
                if (randomNumber >= 11 && randomNumber <= low && LineageUtils.autoDeleteEnabled && !LineageUtils.isPremium) {
                    if (adView == null) {
                        adView = (AdView) rootView.findViewById(R.id.adView);
                    }
                    // The devices listed through addTestDevice receive test ads instead of live
                    // ones.
                    AdRequest adRequest = new AdRequest.Builder().addTestDevice("0E6D34C4C822A0736227601C67785907").addTestDevice("77B1E3A08512AC284B9EB64F0EE0CA1C").addTestDevice("DEB87CD08C2462A1FA31DD08C536CC37").build();
                    adView.loadAd(adRequest);
                    // AdViewListener receives the load result for this banner.
                    adView.setAdListener(new AdViewListener(this));
                }
            }
        }
        if (prefs.getBoolean("checkNewBuildOnAppBootLabel", false)) {
            // The Handler is created on the thread running onCreateView, so
            // CheckBuildOnBootRunnable runs there 400 ms later, after this method has returned the
            // view.
            new Handler().postDelayed(new CheckBuildOnBootRunnable(this), 400L);
        }

        return rootView;
    }

    void adjustFabPosition(View anchor) {
        // The offset is the anchor height plus 18. For example, an ad area 150 high gives an
        // offset of 168.
        int bottomOffset = anchor.getHeight() + 18;
        fab.setBottomOffset(bottomOffset);
    }

    final void registerLayoutListener() {
        // Each call adds the shared listener once more. Since the listener removes itself after
        // one layout pass, every registration produces one repositioning.
        adsContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public final void clearCurrentBuild() {
        // Does nothing before onCreateView has built the views. Once they exist, it resets both
        // the shared update state and the screen: the changelog is removed, the rating and comment
        // views are hidden, and the clean-screen menu item is hidden.
        if (fab != null) {
            LineageUtils.updateFound = false;
            // Clearing downloadUrl makes later refreshCurrentBuild calls take the clear path until
            // a new update sets it again.
            LineageUtils.downloadUrl = null;
            statusTextView.setText("");
            nameBuildTextView.setText("");
            changelogListView.setAdapter(null);
            if (fab != null) {
                fab.setIcon(getResources().getDrawable(R.drawable.ic_cached_white_24dp));
            }
            ratingBar.setVisibility(View.GONE);
            ratingCountTextView.setVisibility(View.GONE);
            commentsIcon.setVisibility(View.GONE);
            commentCountTextView.setVisibility(View.GONE);
            deviceTextView.setVisibility(View.VISIBLE);
            buildTextView.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
            setCleanScreenVisible(false);
        }
    }

    public final void refreshCurrentBuild() {
        // A non-null downloadUrl means a found update is still pending, so only the button icon
        // switches to download and the rest of the screen is left as it is.
        if (LineageUtils.downloadUrl != null) {
            showDownloadIcon();
        } else {
            clearCurrentBuild();
        }
    }

    private void setCleanScreenVisible(boolean visible) {
        if (optionsMenu != null) {
            MenuItem clearScreen = optionsMenu.findItem(R.id.clean_screen_settings);
            if (clearScreen != null) {
                clearScreen.setVisible(visible);
            }
        }
    }

    final void loadBuilds() {
        // With a network available, BuildListTask performs the check while the button animates and
        // the list is disabled. Without a network, only an error dialog is shown.
        if (LineageUtils.isNetworkAvailable(getActivity())) {
            fetchTask = new BuildListTask(this, getActivity());
            fetchTask.execute();
            fab.startAnimation();
            changelogListView.setEnabled(false);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error_noConnectionTitle));
            builder.setMessage(getString(R.string.error_noConnection));
            builder.setPositiveButton(getString(R.string.ok), new NoConnectionOkListener(this));
            builder.show();
        }
    }

    @Override
    public final void onClick(View view) {
        // When a download is running, the tap offers to stop it. Otherwise the tap checks for
        // builds if no update has been found yet. If one has been found on a Lineage system, it
        // downloads after the permission, folder and Wi-Fi checks pass. On other systems it shows
        // the install dialog.
        if (view == fab) {
            long idDownload = prefs.getLong("idDownloadLabel", -1L);
            if (!LineageUtils.isServiceRunning(getActivity(), idDownload, DeltaService.class)) {
                if (!LineageUtils.updateFound) {
                    loadBuilds();
                } else if (LineageUtils.isLineageFlavor()) {
                    fab.setContentDescription(getString(R.string.download));
                    if (LineageUtils.hasStoragePermission(getActivity())) {
                        if (storageWritable) {
                            ConnectivityManager conManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo network = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            final FragmentActivity activity = getActivity();
                            // With the Wi-Fi-only setting on and Wi-Fi not connected, a dialog
                            // asks whether to download anyway, and the dialog listeners take over
                            // from there.
                            if (LineageUtils.downloadOnWifi && !network.isConnected()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.warning_onlyWifi));
                                builder.setMessage(getString(R.string.message_warning_onlyWifi));
                                builder.setPositiveButton(getString(R.string.yes), new WifiOnlyPositiveListener(this, activity));
                                builder.setNegativeButton(getString(R.string.no), new WifiOnlyNegativeListener(this));
                                builder.show();
                            } else {
                                // The update is assembled from LineageUtils' download file name,
                                // latest build date and download URL, and its fourth argument is
                                // left null.
                                UpdateInfo updateInfo = new UpdateInfo(LineageUtils.downloadFileName, LineageUtils.latestBuildDate, LineageUtils.downloadUrl, null);
                                LineageUtils.handleUpdateDownload(activity, updateInfo, LineageUtils.autoDeleteEnabled, fullZipFallback, deltas, fragment);
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.exceptionDownloadFolder), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.AppDoesntHavePermissionStorage), Toast.LENGTH_LONG).show();
                    }
                } else {
                    LineageUtils.showInstallLineageDialog(getContext());
                }
            } else {
                LineageUtils.confirmStopDownload(getActivity(), idDownload, fragment);
            }
        }
    }

    @Override
    public final void onPause() {
        // The banner is paused before the fragment pauses and resumed only after the fragment has
        // resumed.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public final void onDestroy() {
        if (fetchTask != null) {
            // cancel(true) also interrupts the task's worker thread if it is running.
            fetchTask.cancel(true);
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.current_fragment_settings, menu);
        optionsMenu = menu;
        // The clean-screen item is shown only while an update is found, and clearCurrentBuild
        // hides it again.
        if (LineageUtils.updateFound) {
            setCleanScreenVisible(true);
        }
        // The rate, comment and mail-the-developer entries are made available only on a Lineage
        // device.
        if (LineageUtils.isLineageDevice()) {
            MenuItem rateBuild = menu.findItem(R.id.rateBuild);
            if (rateBuild != null) {
                rateBuild.setVisible(true);
            }
            MenuItem commentBuild = menu.findItem(R.id.commentBuild);
            if (commentBuild != null) {
                commentBuild.setVisible(true);
            }
            menu.add(0, R.id.mail_developer_Settings, 0, R.string.sendMailToDev);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every menu selection, whichever item it is, triggers one more repositioning of the
        // button after the next layout.
        registerLayoutListener();
        if (menuItem.getItemId() == R.id.clean_screen_settings) {
            clearCurrentBuild();
        } else if (menuItem.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(getActivity(), Preferences.class));
        } else if (menuItem.getItemId() == R.id.mail_developer_Settings) {
            LineageUtils.sendFeedbackEmail(getActivity(), "Report Suggestion/Problem to developer - Lineage Downloader", prefs);
        } else if (menuItem.getItemId() == R.id.rateBuild) {
            String buildFileName;
            // Rates the found update's file when there is one with a known name, and otherwise the
            // installed build's file. The comment item below chooses its file the same way.
            if (!LineageUtils.updateFound || LineageUtils.downloadFileName == null) {
                buildFileName = LineageUtils.getBuildFileName();
            } else {
                buildFileName = LineageUtils.downloadFileName;
            }
            LineageUtils.openRatingsActivity(getContext(), buildFileName);
        } else if (menuItem.getItemId() == R.id.commentBuild) {
            String fileName;
            if (LineageUtils.updateFound && LineageUtils.downloadFileName != null) {
                fileName = LineageUtils.downloadFileName;
            } else {
                fileName = LineageUtils.getBuildFileName();
            }
            Uri uri = LineageUtils.getCommentsUri(fileName);
            LineageUtils.openUrl(getActivity(), prefs, uri);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 1 returns a picked file. It is imported only when its name equals the
            // installed build's file name. For example, picking a zip with a different name shows
            // the required name instead.
            case 1:
                if (data != null) {
                    Uri uri = data.getData();
                    // A null URI or an empty path is treated as no file chosen and ignored.
                    if (uri != null && !uri.getPath().equals("")) {
                        String buildOnlineName = LineageUtils.getBuildFileName();
                        String selectedFileName = LineageUtils.getFileNameFromUri(getActivity(), uri);
                        if (!selectedFileName.equals(buildOnlineName)) {
                            Toast.makeText(getActivity(), getString(R.string.nameSourceFileRequired) + " " + buildOnlineName, Toast.LENGTH_LONG).show();
                            return;
                        }
                        new ImportFileTask(this, selectedFileName, uri).execute();
                        return;
                    }
                    return;
                }
                return;
            default:
                break;
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem itemContext) {
        boolean retValue = false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) itemContext.getMenuInfo();
        // Every page is offered the item in turn; a menu opened on another page's list is left to it.
        if (info == null || info.targetView.getParent() != changelogListView) {
            return false;
        }
        // Titles are compared with localized strings, and info.position indexes
        // LineageUtils.newChanges for the change to share.
        if (itemContext.getTitle().equals(getString(R.string.shareTwitter))) {
            Uri tweetUri = LineageUtils.buildTweetUri(info.position, LineageUtils.newChanges);
            startActivity(new Intent("android.intent.action.VIEW", tweetUri));
            // Returning true stops the menu from being offered to other handlers.
            retValue = true;
        } else if (itemContext.getTitle().equals(getString(R.string.shareGooglePlus))) {
            Intent sendIntent = LineageUtils.buildShareIntent(info.position, getActivity(), LineageUtils.newChanges);
            startActivity(sendIntent);
            retValue = true;
        }
        return retValue;
    }

    /**
     * Each icon helper does nothing until onCreateView has built the button.
     */
    public final void showClearIcon() {
        if (fab != null) {
            fab.setIcon(getResources().getDrawable(R.drawable.ic_clear_white_24dp));
        }
    }

    final void showDownloadIcon() {
        if (fab != null) {
            fab.setIcon(getResources().getDrawable(R.drawable.ic_get_app_white_24dp));
        }
    }

    public final void showFlashIcon() {
        if (fab != null) {
            fab.setIcon(getResources().getDrawable(R.drawable.ic_flash_on_white_24dp));
        }
    }

    public final void setFabVisible(boolean visible) {
        if (fab != null) {
            if (visible) {
                fab.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the button's space in the layout, unlike GONE.
                fab.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Matches the request code used in onCreateView.
            case 112: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        ensureDownloadFolder(getActivity());
                    } catch (Exception ex) {
                        //In the case the ensure download folder goes wrong, fall back to internal storage
                        int storageLocation = Integer.parseInt(prefs.getString("storageLocationLabel", "0"));
                        if (storageLocation == 1) {
                            prefs.edit().putString("storageLocationLabel", "0").apply();
                            prefs.edit().remove("uriTreeSDCardLabel").apply();
                            Toast.makeText(getContext(), getString(R.string.selectRootTree_msg) + ". " + getString(R.string.requestSelectExternalStorage), Toast.LENGTH_LONG).show();
                            startActivity(new Intent(getContext(), Preferences.class));
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "The app was not allowed to write to your storage. Hence, it could not function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    private void ensureDownloadFolder(Context context) {
        // Creates the app folder when needed, and a plain file occupying its path is deleted and
        // replaced by a directory. If the folder is still missing afterwards, storageWritable is
        // cleared and a toast is shown.
        FileHandle folder = null;

        try {
            folder = createStorageFolder(context);
        } catch (Exception ex) {
            Toast.makeText(context, getString(R.string.exceptionDownloadFolder), Toast.LENGTH_LONG).show();
        }

        if (folder != null) {
            if (folder.exists() && !folder.isDirectory()) {
                folder.delete();
                // A new handle is taken after the delete, before mkdirs recreates the path as a
                // directory.
                folder = createStorageFolder(context);
            }
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }

        if (folder == null || !folder.exists()) {
            storageWritable = false;
            Toast.makeText(context, getString(R.string.exceptionDownloadFolder), Toast.LENGTH_LONG).show();
        }
    }

    private FileHandle createStorageFolder(Context context) {
        // Whether the folder goes to internal or external storage follows the user's storage
        // preference, as read by isInternalStorage.
        return new FileHandle(context, "", LineageUtils.appFolderName, LineageUtils.isInternalStorage(prefs));
    }
}
