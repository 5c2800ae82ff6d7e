/*
 * Drives the settings screen. onCreate loads the preference XML, adds a toolbar, wires one shared
 * change listener and several click listeners, and hides or disables entries by premium state,
 * rating and stored labels. Picker results return through onActivityResult, which stores granted
 * folder URIs, starts copy, move or search tasks, and reveals the next additional-zip slot.
 * onResume refreshes summaries from stored values each time the screen is shown. The static
 * helpers take the activity as a parameter and read or write its private fields, so listeners and
 * tasks outside the class can reach them; fields assigned in onCreate are null before it runs.
 */
package com.garvanix.cmromdownloader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvanix.cmromdownloader.activities.AppCompatPreferenceActivity;
import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.models.UpdateInfo;
import com.garvanix.cmromdownloaderadfree.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import unnamed.AppRater;
import unnamed.CancelDialogListener;
import unnamed.ClearPrefOnClickListener;
import unnamed.CopyAdditionalZipTask;
import unnamed.FileHandle;
import unnamed.MoveDownloadFolderTask;
import unnamed.NavigateUpClickListener;
import unnamed.LineageUtils;
import unnamed.OpenDocumentTreeClickListener;
import unnamed.OpenDownloadsClickListener;
import unnamed.OpenFacebookClickListener;
import unnamed.OpenFaqClickListener;
import unnamed.OpenGooglePlusClickListener;
import unnamed.OpenLogsClickListener;
import unnamed.OpenMarketClickListener;
import unnamed.OpenTwitterClickListener;
import unnamed.PickAdditionalZip2ClickListener;
import unnamed.PickAdditionalZip3ClickListener;
import unnamed.PickAdditionalZip4ClickListener;
import unnamed.PickAdditionalZip5ClickListener;
import unnamed.PickAdditionalZip6ClickListener;
import unnamed.PickAdditionalZipClickListener;
import unnamed.ResetClickListener;
import unnamed.SearchRecoveryFolderTask;
import unnamed.SettingsChangeListener;

public class Preferences extends AppCompatPreferenceActivity {

    /**
     * Interval derived by LineageUtils.getCheckIntervalMillis from the update frequency value; it
     * is set in onCreate and can later be replaced through setCheckInterval.
     */
    private long checkInterval;
    private Context context;
    private SharedPreferences sharedPreferences;
    /**
     * These preference references are kept as fields because onResume, updateRecoverySummaries,
     * onActivityResult and the static accessors use them after onCreate has assigned them.
     */
    private CheckBoxPreference schedulingPreference;
    private CheckBoxPreference automaticFlashSchedulingPreference;
    private ListPreference recoveryChoicePreference;
    private PreferenceCategory backupCategory;
    private Preference additionalZipFlashPreference;
    private Preference additionalZipFlash2Preference;
    private Preference additionalZipFlash3Preference;
    private Preference additionalZipFlash4Preference;
    private Preference additionalZipFlash5Preference;
    private Preference additionalZipFlash6Preference;
    private PreferenceCategory automaticFlashCategory;
    private CheckBoxPreference flashIfVoteHigherThanPreference;
    private ListPreference updateSizeList;
    private CheckBoxPreference inAppBrowserPreference;
    /**
     * Only setBackupsToKeep writes this field, and onActivityResult hands its value to the
     * recovery folder search.
     */
    private String backupsToKeep;

    /**
     * Request codes for the two folder-tree picks; onActivityResult uses them as switch labels,
     * which works because final int fields with constant initializers are compile-time constants.
     */
    private final int rootTreeRequestCode = 113;
    private final int sdCardRequestCode = 114;

    /**
     * One listener instance is shared by every preference whose change is handled, so the
     * reactions to all of them live in SettingsChangeListener; it is built during field
     * initialization, before onCreate runs.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new SettingsChangeListener(Preferences.this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before any findPreference call below, because those keys only exist once the
        // XML has been inflated into the screen.
        addPreferencesFromResource(R.xml.preference);

        //setup toolbar
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        // Walks three parents up from the list view to reach the layout holding the whole screen;
        // the cast assumes that ancestor is a LinearLayout, and the toolbar is inflated against it
        // without attaching so it can be inserted at index 0.
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
        root.addView(bar, 0); // insert at top
        bar.setNavigationOnClickListener(new NavigateUpClickListener(Preferences.this));

        //context setup
        context = Preferences.this;
        //shared preferences setup
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Preferences.this);

        // Uses context, so it has to come after context is assigned above.
        bar.setTitle(getString(R.string.app_name) + " " + LineageUtils.getAppVersionName(context));

        Preference changelogSite = findPreference("changelog_site");
        Preference getCmSite = findPreference("getCM_site");
        Preference googlePlusSite = findPreference("googleplus_page");
        Preference twitterSite = findPreference("twitter");
        Preference facebookPage = findPreference("facebook");
        Preference faq = findPreference("faq");
        Preference googleplay = findPreference("adfree_version");

        automaticFlashCategory = (PreferenceCategory) findPreference("automaticFlashCategory");
        backupCategory = (PreferenceCategory) findPreference("backupCategory");
        PreferenceCategory utilityCategory = (PreferenceCategory) findPreference("utilityCategory");
        PreferenceCategory downloadCategory = (PreferenceCategory) findPreference("downloadCategory");

        additionalZipFlashPreference = findPreference("additionalZipFlash");
        additionalZipFlash2Preference = findPreference("additionalZipFlash2");
        additionalZipFlash3Preference = findPreference("additionalZipFlash3");
        additionalZipFlash4Preference = findPreference("additionalZipFlash4");
        additionalZipFlash5Preference = findPreference("additionalZipFlash5");
        additionalZipFlash6Preference = findPreference("additionalZipFlash6");
        // Each of the six slots gets the same change listener here and, further down, its own pick
        // click listener.
        additionalZipFlashPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        additionalZipFlash2Preference.setOnPreferenceChangeListener(preferenceChangeListener);
        additionalZipFlash3Preference.setOnPreferenceChangeListener(preferenceChangeListener);
        additionalZipFlash4Preference.setOnPreferenceChangeListener(preferenceChangeListener);
        additionalZipFlash5Preference.setOnPreferenceChangeListener(preferenceChangeListener);
        additionalZipFlash6Preference.setOnPreferenceChangeListener(preferenceChangeListener);

        ListPreference okClickMode = (ListPreference) findPreference("comportamento");
        ListPreference changelogRelease = (ListPreference) findPreference("release");
        okClickMode.setOnPreferenceChangeListener(preferenceChangeListener);
        changelogRelease.setOnPreferenceChangeListener(preferenceChangeListener);
        findPreference("gapps_download").setOnPreferenceChangeListener(preferenceChangeListener);

        ListPreference storageLocation = (ListPreference) findPreference("storageLocationLabel");
        // Without secondary storage the location choice is removed from the screen, so in that
        // case it never gets the change listener.
        if(LineageUtils.hasSecondaryStorage(context))
            storageLocation.setOnPreferenceChangeListener(preferenceChangeListener);
        else
            downloadCategory.removePreference(storageLocation);

        // The scheduling, flash scheduling, update frequency, recovery, vote and browser entries
        // all report changes to the same shared listener.
        schedulingPreference = (CheckBoxPreference) findPreference("scheduling");
        schedulingPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        automaticFlashSchedulingPreference = (CheckBoxPreference) findPreference("schedulingAutomaticFlash");
        automaticFlashSchedulingPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        ListPreference updateFreqPreference = (ListPreference) findPreference("updateFreq");
        updateFreqPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        recoveryChoicePreference = (ListPreference) findPreference("choiceRecovery");
        recoveryChoicePreference.setOnPreferenceChangeListener(preferenceChangeListener);
        flashIfVoteHigherThanPreference = (CheckBoxPreference) findPreference("flashIfVoteHigherThan");
        flashIfVoteHigherThanPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        inAppBrowserPreference = (CheckBoxPreference) findPreference("inAppBrowserLabel");
        inAppBrowserPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        // This local ListPreference shadows the String field of the same name, so every use of
        // backupsToKeep inside onCreate targets the list entry, not the field.
        ListPreference backupsToKeep = (ListPreference) findPreference("backupsToKeep");
        backupsToKeep.setOnPreferenceChangeListener(preferenceChangeListener);
        updateSizeList = (ListPreference) findPreference("update_size");
        updateSizeList.setOnPreferenceChangeListener(preferenceChangeListener);
        CheckBoxPreference checkNewBuildOnAppBoot = (CheckBoxPreference) findPreference("checkNewBuildOnAppBootLabel");
        Boolean hasRatedApp = sharedPreferences.getBoolean("hasRatedApp", false);

        // Free users lose backups, scheduled flashing, vote-based flashing and the boot check
        // outright; update frequency and backups-to-keep stay locked only until hasRatedApp is
        // true. Premium users instead lose the ad-free promotion entry.
        if(!LineageUtils.isPremium) {
            if(!hasRatedApp) {
                updateFreqPreference.setEnabled(false);
                updateFreqPreference.setTitle(updateFreqPreference.getTitle() + " " + getString(R.string.adfreeOnly));
                backupsToKeep.setEnabled(false);
                // The summary shows the current entry text of the list followed by the ad-free
                // note.
                backupsToKeep.setSummary(backupsToKeep.getEntry() + " - " + getString(R.string.adfreeOnly));
            }
            // Disabling the category disables every preference inside it, so the backup entries
            // need no separate calls.
            backupCategory.setEnabled(false);
            backupCategory.setTitle("Backup " + getString(R.string.adfreeOnly));
            automaticFlashSchedulingPreference.setEnabled(false);
            automaticFlashSchedulingPreference.setSummary(getString(R.string.adfreeOnly) + " - " + getString(R.string.summary_schedulingFlash));
            flashIfVoteHigherThanPreference.setEnabled(false);
            checkNewBuildOnAppBoot.setEnabled(false);
            checkNewBuildOnAppBoot.setSummary(checkNewBuildOnAppBoot.getSummary() + " " + getString(R.string.adfreeOnly));
        }
        else {
            // googleplay still refers to this preference and receives its click listener below,
            // even though it is removed from the category here.
            utilityCategory.removePreference(findPreference("adfree_version"));
        }

        // Slot N+1 stays visible while slot N or slot N+1 has a stored label, so with no labels
        // only slot 1 is shown. Example: with only additionalZipLabel saved, slot 2 is kept and
        // slot 3 is removed, since neither the second nor the third label exists.
        if(!sharedPreferences.contains("additionalZipLabel") && !sharedPreferences.contains("additionalZip2Label"))
            automaticFlashCategory.removePreference(additionalZipFlash2Preference);
        if(!sharedPreferences.contains("additionalZip2Label") && !sharedPreferences.contains("additionalZip3Label"))
            automaticFlashCategory.removePreference(additionalZipFlash3Preference);
        if(!sharedPreferences.contains("additionalZip3Label") && !sharedPreferences.contains("additionalZip4Label"))
            automaticFlashCategory.removePreference(additionalZipFlash4Preference);
        if(!sharedPreferences.contains("additionalZip4Label") && !sharedPreferences.contains("additionalZip5Label"))
            automaticFlashCategory.removePreference(additionalZipFlash5Preference);
        if(!sharedPreferences.contains("additionalZip5Label") && !sharedPreferences.contains("additionalZip6Label"))
            automaticFlashCategory.removePreference(additionalZipFlash6Preference);

        // Derived from the list's stored value each time the screen is created, so the field
        // starts from the saved frequency.
        checkInterval = LineageUtils.getCheckIntervalMillis(updateFreqPreference.getValue());

        changelogSite.setOnPreferenceClickListener(new OpenLogsClickListener(Preferences.this));
        getCmSite.setOnPreferenceClickListener(new OpenDownloadsClickListener(Preferences.this));
        googlePlusSite.setOnPreferenceClickListener(new OpenGooglePlusClickListener(Preferences.this));
        twitterSite.setOnPreferenceClickListener(new OpenTwitterClickListener(Preferences.this));
        facebookPage.setOnPreferenceClickListener(new OpenFacebookClickListener(Preferences.this));
        faq.setOnPreferenceClickListener(new OpenFaqClickListener(Preferences.this));
        googleplay.setOnPreferenceClickListener(new OpenMarketClickListener(Preferences.this));

        // Each slot has its own pick listener class; onActivityResult treats request codes 192837
        // through 192842 as slots 1 to 6.
        additionalZipFlashPreference.setOnPreferenceClickListener(new PickAdditionalZipClickListener(Preferences.this));
        additionalZipFlash2Preference.setOnPreferenceClickListener(new PickAdditionalZip2ClickListener(Preferences.this));
        additionalZipFlash3Preference.setOnPreferenceClickListener(new PickAdditionalZip3ClickListener(Preferences.this));
        additionalZipFlash4Preference.setOnPreferenceClickListener(new PickAdditionalZip4ClickListener(Preferences.this));
        additionalZipFlash5Preference.setOnPreferenceClickListener(new PickAdditionalZip5ClickListener(Preferences.this));
        additionalZipFlash6Preference.setOnPreferenceClickListener(new PickAdditionalZip6ClickListener(Preferences.this));

    }

    /**
     * Routes each picker result by request code. Folder picks save the tree URI and take a
     * persistable grant. Additional-zip picks either copy the chosen file or, on cancel, offer to
     * clear the slot. Codes not listed are ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri;
        switch (requestCode) {
            // Root-tree pick: after saving the URI and taking the grant, moves the app folder from
            // the handle built with true to the one built with false.
            case rootTreeRequestCode: {
                if (resultCode == RESULT_OK) {
                    // The result data contains a URI for the document or directory that
                    // the user selected.
                    uri = data.getData();
                    // Both folder codes store under the same key, so whichever pick ran last
                    // decides the saved tree.
                    sharedPreferences.edit().putString("uriTreeSDCardLabel", uri.toString()).apply();

                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    // A persistable grant keeps read and write access to the tree after the app
                    // restarts; without it the saved URI would lose access later.
                    context.getContentResolver().takePersistableUriPermission(uri, takeFlags);

                    FileHandle sourceRoot = new FileHandle(context, "", LineageUtils.appFolderName, true);
                    FileHandle targetRoot = new FileHandle(context, "", LineageUtils.appFolderName, false);
                    startFolderMove(sourceRoot, targetRoot);
                }
                else {
                    Toast.makeText(context, getString(R.string.rootTreeNotSelected), Toast.LENGTH_LONG).show();
                    // Resets the location to "0", the same default Application.onCreate reads when
                    // nothing is stored.
                    clearStorageLocationLabel();
                }
                break;
            }

            // SD-card pick: saves the URI and takes the grant the same way as the root-tree case,
            // then searches for the recovery folder instead of moving files.
            case sdCardRequestCode: {
                if (resultCode == RESULT_OK) {
                    // The result data contains a URI for the document or directory that
                    // the user selected.
                    uri = data.getData();
                    sharedPreferences.edit().putString("uriTreeSDCardLabel", uri.toString()).apply();

                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    context.getContentResolver().takePersistableUriPermission(uri, takeFlags);

                    // backupsToKeep is whatever setBackupsToKeep last stored. It stays null if that
                    // was never called.
                    new SearchRecoveryFolderTask(Preferences.this, context, sharedPreferences, backupsToKeep).execute();
                }
                else {
                    Toast.makeText(context, getString(R.string.rootTreeNotSelected), Toast.LENGTH_LONG).show();
                    clearStorageLocationLabel();
                }
                break;
            }

            // Slot 1: a successful pick copies the file and makes slot 2 visible, and a cancel
            // offers to clear slot 1. Cases 192838 to 192841 follow the same pattern one slot up,
            // and 192842 has no next slot to reveal.
            case 192837: {
                if (resultCode == RESULT_OK) {
                    String pref = "additionalZipLabel";
                    handleZipPicked(pref, data, requestCode);
                    // Runs whether or not handleZipPicked started a copy.
                    automaticFlashCategory.addPreference(additionalZipFlash2Preference);
                }
                else if (resultCode == RESULT_CANCELED) {
                    String pref = "additionalZipLabel";
                    confirmClearAdditionalZip(pref, requestCode);
                }
                break;
            }
            case 192838: {
                if (resultCode == RESULT_OK) {
                    String pref = "additionalZip2Label";
                    handleZipPicked(pref, data, requestCode);
                    automaticFlashCategory.addPreference(additionalZipFlash3Preference);
                }
                else if (resultCode == RESULT_CANCELED) {
                    String pref = "additionalZip2Label";
                    confirmClearAdditionalZip(pref, requestCode);
                }
                break;
            }
            case 192839: {
                if (resultCode == RESULT_OK) {
                    String pref = "additionalZip3Label";
                    handleZipPicked(pref, data, requestCode);
                    automaticFlashCategory.addPreference(additionalZipFlash4Preference);
                }
                else if (resultCode == RESULT_CANCELED) {
                    String pref = "additionalZip3Label";
                    confirmClearAdditionalZip(pref, requestCode);
                }
                break;
            }
            case 192840: {
                if (resultCode == RESULT_OK) {
                    String pref = "additionalZip4Label";
                    handleZipPicked(pref, data, requestCode);
                    automaticFlashCategory.addPreference(additionalZipFlash5Preference);
                }
                else if (resultCode == RESULT_CANCELED) {
                    String pref = "additionalZip4Label";
                    confirmClearAdditionalZip(pref, requestCode);
                }
                break;
            }
            case 192841: {
                if (resultCode == RESULT_OK) {
                    String pref = "additionalZip5Label";
                    handleZipPicked(pref, data, requestCode);
                    automaticFlashCategory.addPreference(additionalZipFlash6Preference);
                }
                else if (resultCode == RESULT_CANCELED) {
                    String pref = "additionalZip5Label";
                    confirmClearAdditionalZip(pref, requestCode);
                }
                break;
            }
            case 192842: {
                if (resultCode == RESULT_OK) {
                    String pref = "additionalZip6Label";
                    handleZipPicked(pref, data, requestCode);
                }
                else if (resultCode == RESULT_CANCELED) {
                    String pref = "additionalZip6Label";
                    confirmClearAdditionalZip(pref, requestCode);
                }
                break;
            }
        }
    }

    /**
     * Writes "0" instead of removing the key, so Application.onCreate still finds a parseable
     * number on the next start.
     */
    private void clearStorageLocationLabel() {
        sharedPreferences.edit().putString("storageLocationLabel", "0").apply();
    }

    /**
     * The copy task starts only when the URI is non-null and has a non-empty path; it receives the
     * slot's preference key and request code so it can be tied back to that slot.
     */
    private void handleZipPicked(String pref, Intent data, int requestCode) {
        Uri uri = data.getData();
        String fileName = LineageUtils.getFileNameFromUri(context, uri);
        if (uri != null && !uri.getPath().equals("")) {
            new CopyAdditionalZipTask(Preferences.this, fileName, uri, pref, requestCode).execute();
        }
    }

    /**
     * Nothing is shown when the slot has no stored label, so cancelling an empty slot is silent;
     * "yes" hands the key and request code to ClearPrefOnClickListener.
     */
    private void confirmClearAdditionalZip(String pref, int requestCode) {

        if (sharedPreferences.contains(pref)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.clearAdditionalZip));
            builder.setMessage(getString(R.string.really_clearAdditionalZip));
            builder.setPositiveButton(getString(R.string.yes), new ClearPrefOnClickListener(Preferences.this, pref, requestCode));
            builder.setNegativeButton(getString(R.string.no), new CancelDialogListener(Preferences.this));
            builder.show();
        }
    }

    /**
     * The single place that starts the move task, reached from the root-tree result and from
     * moveDownloadFolder.
     */
    private void startFolderMove(FileHandle sourceRoot, FileHandle targetRoot) {
        new MoveDownloadFolderTask(Preferences.this, sourceRoot, targetRoot).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recovery-dependent summaries refresh only once a recovery has been chosen; a stored
        // value other than TWRP or CWM leaves the list summary as it was.
        if(sharedPreferences.contains("recoveryInstalledLabel")) {
            updateRecoverySummaries();
            String choicedRecovery = sharedPreferences.getString("recoveryInstalledLabel", "");
            if (choicedRecovery.equals("TWRP")) {
                recoveryChoicePreference.setSummary(getString(R.string.twrp_entry));
            }
            else if (choicedRecovery.equals("CWM")) {
                recoveryChoicePreference.setSummary(getString(R.string.cwm_entry));
            }
        }
        // A stored time of 0 counts as unset, and lastCheck uses -1 as its own unset marker, so
        // the last-check suffix appears only when both are present.
        if(sharedPreferences.contains("orarioSchedulingLabel2")){
            long schedulingTime = sharedPreferences.getLong("orarioSchedulingLabel2", 0);
            if (schedulingTime != 0) {
                // Only the hour and minute of the stored millis are shown, in the device's local
                // time zone; a time falling at 7:05 local time shows "07:05".
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(schedulingTime);
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                schedulingPreference.setSummary(formatTimeOfDay(hour, minute));
                long lastCheck = sharedPreferences.getLong("lastCheck", -1);
                if(lastCheck != -1) {
                    Date date = new Date(lastCheck);
                    DateFormat formatDate = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                    DateFormat formatTime = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
                    // Joins the locale's date and time patterns into one pattern; the casts assume
                    // both formats are SimpleDateFormat instances.
                    String pattern = ((SimpleDateFormat) formatDate).toPattern() + " " + ((SimpleDateFormat) formatTime).toPattern();
                    SimpleDateFormat dateFormatLocal = new SimpleDateFormat(pattern);
                    schedulingPreference.setSummary(schedulingPreference.getSummary() + " (" + getString(R.string.lastCheck) + ": " + dateFormatLocal.format(date) + ")");
                }
            }
        }
        if(sharedPreferences.contains("orarioSchedulingFlashLabel")){
            automaticFlashSchedulingPreference.setSummary(sharedPreferences.getString("orarioSchedulingFlashLabel", ""));
        }
        // Falls back to 3 when no threshold has been saved.
        int voteThreshold = sharedPreferences.getInt("flashIfVoteHigherThanLabel", 3);
        flashIfVoteHigherThanPreference.setSummary(getString(R.string.summary_flashIfVoteHigherThan_1part) + " " + voteThreshold + " " + getString(R.string.summary_flashIfVoteHigherThan_2part));
        // The summary mirrors the text of the currently selected entry.
        updateSizeList.setSummary(updateSizeList.getEntry());
    }

    /**
     * Zero-pads each part to two digits by hand, with no range check. Example: hour 9 and min 5
     * give "09:05"; hour 14 and min 30 give "14:30".
     */
    private static String formatTimeOfDay(int hour, int min) {
        String timeOfDay = hour < 10 ? "0" + hour: String.valueOf(hour);
        timeOfDay += ":";
        timeOfDay += min < 10 ? "0" + min: String.valueOf(min);

        return timeOfDay;
    }

    /**
     * TWRP enables all six slots and sets each summary to its stored label or to the generic hint.
     * CWM disables backups and all slots, and rewrites only the first slot's summary. With no
     * stored recovery, or any other value, nothing changes.
     */
    public final void updateRecoverySummaries() {
        if(sharedPreferences.contains("recoveryInstalledLabel")) {
            String choicedRecovery = sharedPreferences.getString("recoveryInstalledLabel", "");
            if (choicedRecovery.equals("TWRP")) {
                // Non-premium users keep the backup category disabled, as set in onCreate.
                if(LineageUtils.isPremium) {
                    backupCategory.setEnabled(true);
                    backupCategory.setTitle("Backup");
                }
                additionalZipFlashPreference.setEnabled(true);
                additionalZipFlash2Preference.setEnabled(true);
                additionalZipFlash3Preference.setEnabled(true);
                additionalZipFlash4Preference.setEnabled(true);
                additionalZipFlash5Preference.setEnabled(true);
                additionalZipFlash6Preference.setEnabled(true);
                if(!sharedPreferences.contains("additionalZipLabel"))
                    additionalZipFlashPreference.setSummary(getString(R.string.summary_additionalZip));
                else
                    additionalZipFlashPreference.setSummary(sharedPreferences.getString("additionalZipLabel", ""));
                if(!sharedPreferences.contains("additionalZip2Label"))
                    additionalZipFlash2Preference.setSummary(getString(R.string.summary_additionalZip));
                else
                    additionalZipFlash2Preference.setSummary(sharedPreferences.getString("additionalZip2Label", ""));
                if(!sharedPreferences.contains("additionalZip3Label"))
                    additionalZipFlash3Preference.setSummary(getString(R.string.summary_additionalZip));
                else
                    additionalZipFlash3Preference.setSummary(sharedPreferences.getString("additionalZip3Label", ""));
                if(!sharedPreferences.contains("additionalZip4Label"))
                    additionalZipFlash4Preference.setSummary(getString(R.string.summary_additionalZip));
                else
                    additionalZipFlash4Preference.setSummary(sharedPreferences.getString("additionalZip4Label", ""));
                if(!sharedPreferences.contains("additionalZip5Label"))
                    additionalZipFlash5Preference.setSummary(getString(R.string.summary_additionalZip));
                else
                    additionalZipFlash5Preference.setSummary(sharedPreferences.getString("additionalZip5Label", ""));
                if(!sharedPreferences.contains("additionalZip6Label"))
                    additionalZipFlash6Preference.setSummary(getString(R.string.summary_additionalZip));
                else
                    additionalZipFlash6Preference.setSummary(sharedPreferences.getString("additionalZip6Label", ""));
            }
            else if (choicedRecovery.equals("CWM")) {
                backupCategory.setEnabled(false);
                additionalZipFlashPreference.setEnabled(false);
                additionalZipFlash2Preference.setEnabled(false);
                additionalZipFlash3Preference.setEnabled(false);
                additionalZipFlash4Preference.setEnabled(false);
                additionalZipFlash5Preference.setEnabled(false);
                additionalZipFlash6Preference.setEnabled(false);
                if (LineageUtils.isPremium) {
                    backupCategory.setTitle("Backup " + getString(R.string.twrpOnly));
                }
                additionalZipFlashPreference.setSummary(getString(R.string.twrpOnly) + " - " + getString(R.string.summary_additionalZip));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen only after a recovery has been chosen; until then it opens the
        // chooser instead.
        if(!sharedPreferences.contains("recoveryInstalledLabel"))
            LineageUtils.showRecoveryChooser(context, sharedPreferences);
        else
            super.onBackPressed();
    }

    /**
     * Shown only while AppRater's launch count is at most 10. value is matched against the first
     * two entries of update_size_values; any other value still shows the dialog, with an empty
     * message. The null button listener simply dismisses it.
     */
    public static void showUpdateSizeTutorial(Preferences preferences, String value) {
        if (AppRater.getLaunchCount(preferences.context) <= 10) {
            String message = "";
            String[] values = preferences.getResources().getStringArray(R.array.update_size_values);
            if(value.equals(values[0]))
                message = preferences.getString(R.string.deltaChooseDescriptionTutorial);
            else if(value.equals(values[1]))
                message = preferences.getString(R.string.FullZipChooseDescriptionTutorial);
            new AlertDialog.Builder(preferences.context)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Resets one slot's summary to the generic hint, choosing the slot by the same request codes
     * onActivityResult uses; an unknown code does nothing.
     */
    public static void updateAdditionalZipSummary(Preferences preferences, int requestCode) {
        if(requestCode == 192837) {
            preferences.additionalZipFlashPreference.setSummary(preferences.getString(R.string.summary_additionalZip));
        }
        else if(requestCode == 192838) {
            preferences.additionalZipFlash2Preference.setSummary(preferences.getString(R.string.summary_additionalZip));
        }
        else if(requestCode == 192839) {
            preferences.additionalZipFlash3Preference.setSummary(preferences.getString(R.string.summary_additionalZip));
        }
        else if(requestCode == 192840) {
            preferences.additionalZipFlash4Preference.setSummary(preferences.getString(R.string.summary_additionalZip));
        }
        else if(requestCode == 192841) {
            preferences.additionalZipFlash5Preference.setSummary(preferences.getString(R.string.summary_additionalZip));
        }
        else if(requestCode == 192842) {
            preferences.additionalZipFlash6Preference.setSummary(preferences.getString(R.string.summary_additionalZip));
        }
    }

    /**
     * The title argument becomes the dialog body text, while the dialog title is always the fixed
     * selectRootTree string. OK passes requestCode on to OpenDocumentTreeClickListener, and Cancel
     * goes to ResetClickListener.
     */
    public static void showExternalStorageDialog(Preferences preferences, String title, int requestCode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(preferences.context);

        builder.setTitle(preferences.getString(R.string.selectRootTree));

        // Inflated with a null parent because the dialog supplies its own container once setView
        // is called.
        View dialogLayout = preferences.getLayoutInflater().inflate(R.layout.external_storage_access_dialog, null);
        builder.setView(dialogLayout);

        TextView textView = (TextView) dialogLayout.findViewById(R.id.external_storage_access_dialog_msg);

        textView.setText(title);

        builder.setPositiveButton(preferences.getString(R.string.ok), new OpenDocumentTreeClickListener(preferences, requestCode));
        builder.setNegativeButton(preferences.getString(R.string.cancel), new ResetClickListener(preferences));
        builder.show();
    }

    /**
     * The accessors from here on let code outside the class reach private fields; each returns
     * whatever onCreate assigned, or null before then.
     */
    public static Preference getAdditionalZipPreference(Preferences preferences) {
        return preferences.additionalZipFlashPreference;
    }

    public static Preference getAdditionalZip2Preference(Preferences preferences) {
        return preferences.additionalZipFlash2Preference;
    }

    public static Preference getAdditionalZip3Preference(Preferences preferences) {
        return preferences.additionalZipFlash3Preference;
    }

    public static Preference getAdditionalZip4Preference(Preferences preferences) {
        return preferences.additionalZipFlash4Preference;
    }

    public static Preference getAdditionalZip5Preference(Preferences preferences) {
        return preferences.additionalZipFlash5Preference;
    }

    public static Preference getAdditionalZip6Preference(Preferences preferences) {
        return preferences.additionalZipFlash6Preference;
    }

    public static Context getContext(Preferences preferences) {
        return preferences.context;
    }

    /**
     * Stores the value and returns it, so a caller can assign and use it in one expression.
     */
    public static long setCheckInterval(Preferences preferences, long checkInterval) {
        preferences.checkInterval = checkInterval;
        return preferences.checkInterval;
    }

    public static long getCheckInterval(Preferences preferences) {
        return preferences.checkInterval;
    }

    public static CheckBoxPreference getSchedulingPreference(Preferences preferences) {
        return preferences.schedulingPreference;
    }

    public static CheckBoxPreference getAutomaticFlashSchedulingPreference(Preferences preferences) {
        return preferences.automaticFlashSchedulingPreference;
    }

    public static ListPreference getUpdateSizePreference(Preferences preferences) {
        return preferences.updateSizeList;
    }

    /**
     * Gives code outside the class the same reset that clearStorageLocationLabel performs.
     */
    public static void resetStorageLocation(Preferences preferences) {
        preferences.clearStorageLocationLabel();
    }

    public static CheckBoxPreference getFlashIfVoteHigherThanPreference(Preferences preferences) {
        return preferences.flashIfVoteHigherThanPreference;
    }

    public static ListPreference getRecoveryChoicePreference(Preferences preferences) {
        return preferences.recoveryChoicePreference;
    }

    public static String getBackupsToKeep(Preferences preferences) {
        return preferences.backupsToKeep;
    }

    public static String setBackupsToKeep(Preferences preferences, String backupsToKeep) {
        preferences.backupsToKeep = backupsToKeep;
        return preferences.backupsToKeep;
    }

    public static SharedPreferences getPreferenceStore(Preferences preferences) {
        return preferences.sharedPreferences;
    }

    /**
     * Takes the same path as the root-tree result, so both start an identical move task.
     */
    public static void moveDownloadFolder(Preferences preferences, FileHandle sourceRoot, FileHandle targetRoot) {
        preferences.startFolderMove(sourceRoot, targetRoot);
    }

    /**
     * Public entry point to the private zero-padding formatter.
     */
    public static String formatTime(int hourOfDay, int minutes) {
        return formatTimeOfDay(hourOfDay, minutes);
    }

    /**
     * Three known versions each open a fixed OpenGApps nano page: "15.1" opens api=8.0, "14.1"
     * opens api=7.1, and "13.0" opens api=6.0. Any other version goes through handleUpdateDownload
     * with an UpdateInfo built from null, -1L and empty fields, not a delta, and with no delta
     * info.
     */
    public static void openGappsDownload(Preferences preferences, Context context, String currentVersion) {
        // Matches exact strings, so a value such as "15.1.0" falls to the last branch.
        if(currentVersion.equals("15.1")) {
            Uri uri = Uri.parse("http://opengapps.org/?api=8.0&variant=nano");
            LineageUtils.openUrl(preferences.context, preferences.sharedPreferences, uri);
        }
        else if(currentVersion.equals("14.1")) {
            Uri uri = Uri.parse("http://opengapps.org/?api=7.1&variant=nano");
            LineageUtils.openUrl(preferences.context, preferences.sharedPreferences, uri);
        }
        else if(currentVersion.equals("13.0")) {
            Uri uri = Uri.parse("http://opengapps.org/?api=6.0&variant=nano");
            LineageUtils.openUrl(preferences.context, preferences.sharedPreferences, uri);
        }
        else {
            UpdateInfo nightlyInfo = new UpdateInfo(null, -1L, null, "");
            boolean isDelta = false;
            boolean isUpdateFallback = true;
            java.util.ArrayList<com.garvanix.cmromdownloader.delta.DeltaInfo> deltaInfo = null;
            // This branch uses the context argument, while the three fixed pages open through
            // preferences.context.
            LineageUtils.handleUpdateDownload(context, nightlyInfo, isDelta, isUpdateFallback, deltaInfo, MainActivity.getDeltaFragment());
        }
    }

    /**
     * updateFreqValue must parse as an int, or parseInt throws. Only 1 to 8 have text, and any other number
     * returns "".
     */
    public static String describeUpdateFrequency(Preferences preferences, String updateFreqValue) {
        String text = "";
        switch (Integer.parseInt(updateFreqValue)) {
            // Example: "1" yields the everyHour string, while " 1" with a leading space makes
            // parseInt throw.
            case 1:
                text = preferences.getString(R.string.everyHour);
                break; //ONE HOUR
            case 2:
                text = preferences.getString(R.string.every3Hours);
                break; //THREE HOURS
            case 3:
                text = preferences.getString(R.string.every6Hours);
                break; //SIX HOURS
            case 4:
                text = preferences.getString(R.string.every12Hours);
                break; //TWELVE HOURS
            case 5:
                text = preferences.getString(R.string.check_daily);
                break; //ONE DAY
            case 6:
                text = preferences.getString(R.string.check_weekly);
                break; //ONE WEEK
            case 7:
                text = preferences.getString(R.string.check_bi_weekly);
                break; //TWO WEEKS
            case 8:
                text = preferences.getString(R.string.check_monthly);
                break; //ONE MONTH
        }
        return text;
    }
}
