/*
 * Dispatches preference changes on the settings screen by key. For each key it stores values,
 * refreshes summaries, arms or cancels alarms, or opens a follow-up dialog whose listeners are the
 * sibling classes. Those listeners reach the screen through the package-visible preferences field.
 * Every listed key returns true, which lets the preference save the new value; any other key
 * returns false and rejects it. Switches that open a dialog are accepted first, and the dialog's
 * cancel or negative handler unchecks them again.
 */
package unnamed;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvanix.cmromdownloader.Preferences;
import com.garvanix.cmromdownloaderadfree.R;

public final class SettingsChangeListener implements Preference.OnPreferenceChangeListener
{
    public SettingsChangeListener(final Preferences preferences) {
        this.preferences = preferences;
    }
    
    public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
        boolean accepted = true;
        // Each branch calls equals on preference.getKey(), so a preference without a key would
        // throw NullPointerException here.
        if (preference.getKey().equals("scheduling")) {
            // equals(true) compares with a boxed Boolean, so only a Boolean true opens the picker;
            // cancelling the picker turns the switch off through ScheduleCancelListener.
            if (newValue.equals(true)) {
                final TimePickerDialog timePickerDialog = new TimePickerDialog(Preferences.getContext(this.preferences), new ScheduleTimeSetListener(this), 0, 0, true);
                timePickerDialog.setOnCancelListener(new ScheduleCancelListener(this));

                timePickerDialog.show();
            }
            else {
                // Turning scheduling off cancels the alarm and removes the chosen time, and the
                // summary returns to its default text.
                Toast.makeText(Preferences.getContext(this.preferences), this.preferences.getString(R.string.schedulingDeleted), Toast.LENGTH_SHORT).show();
                LineageUtils.cancelAlarm(this.preferences);
                Preferences.getPreferenceStore(this.preferences).edit().remove("orarioSchedulingLabel2").commit();
                Preferences.getSchedulingPreference(this.preferences).setSummary(this.preferences.getString(R.string.summary_scheduling));
            }
        }
        else if (preference.getKey().equals("inAppBrowserLabel")) {
            // The cast unboxes newValue, so this key must deliver a Boolean.
            Preferences.getPreferenceStore(this.preferences).edit().putBoolean("inAppBrowserLabel", (boolean)newValue).apply();
        }
        else if (preference.getKey().equals("updateFreq")) {
            // The interval is stored before rescheduling, so the new alarm uses it. With lastCheck
            // at 08:00 and a new 6-hour interval, the old alarm is cancelled and a new one is set
            // for 14:00 that day, but only while scheduling is on.
            Preferences.setCheckInterval(this.preferences, LineageUtils.getCheckIntervalMillis(newValue.toString()));
            if (Preferences.getSchedulingPreference(this.preferences).isChecked()) {
                LineageUtils.cancelAlarm(this.preferences);
                LineageUtils.scheduleExactAlarm(this.preferences, Preferences.getPreferenceStore(this.preferences).getLong("lastCheck", 0L) + Preferences.getCheckInterval(this.preferences));
            }
            preference.setSummary(Preferences.describeUpdateFrequency(this.preferences, newValue.toString()));
        }
        else if (preference.getKey().equals("comportamento")) {
            // Values other than "1" and "2" leave the summary unchanged.
            if (newValue.toString().equals("1")) {
                preference.setSummary(R.string.onlyNotification);
            }
            else if (newValue.toString().equals("2")) {
                preference.setSummary(R.string.notification_automaticDownload);
            }
        }
        else if (preference.getKey().equals("release")) {
            // This only shows a warning; the change to Snapshot is still accepted when the update
            // size is Delta.
            if (newValue.toString().equals("Snapshot") && Preferences.getUpdateSizePreference(this.preferences).getEntry().equals("Delta")) {
                Toast.makeText(Preferences.getContext(this.preferences), this.preferences.getString(R.string.deltaAvailableOnlyForNightly), Toast.LENGTH_LONG).show();
            }
        }
        else if (preference.getKey().equals("gapps_download")) {
            Preferences.openGappsDownload(this.preferences, Preferences.getContext(this.preferences), newValue.toString());
        }
        else if (preference.getKey().equals("schedulingAutomaticFlash")) {
            // As with scheduling, turning the switch on is accepted at once, and the warning's
            // cancel path unchecks it again.
            if (newValue.equals(true)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.getContext(this.preferences));
                builder.setTitle(this.preferences.getString(R.string.warning));
                builder.setMessage(this.preferences.getString(R.string.messageWarning_automaticFlash));
                builder.setPositiveButton(this.preferences.getString(R.string.ok), new FlashScheduleClickListener(this));
                builder.setNegativeButton(this.preferences.getString(R.string.cancel), new FlashScheduleNegativeListener(this));
                builder.show();
            }
            else {
                // Turning automatic flash off cancels the flash alarm, removes the stored flash
                // time text and restores the default summary.
                LineageUtils.cancelFlashAlarm(Preferences.getContext(this.preferences));
                Preferences.getPreferenceStore(this.preferences).edit().remove("orarioSchedulingFlashLabel").commit();
                Preferences.getAutomaticFlashSchedulingPreference(this.preferences).setSummary(this.preferences.getString(R.string.summary_schedulingFlash));
            }
        }
        else if (preference.getKey().equals("choiceRecovery")) {
            String recoveryLabel;
            // Any value other than the TWRP entry is treated as CWM, so the stored label is always
            // one of these two strings.
            if (newValue.equals(this.preferences.getString(R.string.twrp_entry))) {
                recoveryLabel = "TWRP";
                Preferences.getRecoveryChoicePreference(this.preferences).setSummary(this.preferences.getString(R.string.twrp_entry));
            }
            else {
                recoveryLabel = "CWM";
                Preferences.getRecoveryChoicePreference(this.preferences).setSummary(this.preferences.getString(R.string.cwm_entry));
            }
            Preferences.getPreferenceStore(this.preferences).edit().putString("recoveryInstalledLabel", recoveryLabel).commit();
            // The summaries are refreshed only after the new recoveryInstalledLabel has been
            // committed.
            this.preferences.updateRecoverySummaries();
        }
        else if (preference.getKey().equals("flashIfVoteHigherThan")) {
            // Only turning the option on opens the rating dialog. RatingSaveClickListener saves
            // the rating, and closing the dialog without saving stores no new rating.
            if (newValue.equals(true)) {
                final Dialog dialog = new Dialog(Preferences.getContext(this.preferences), 0);
                dialog.setContentView(R.layout.rating_dialog);
                dialog.setCancelable(true);
                dialog.setTitle(this.preferences.getString(R.string.rate) + " " + this.preferences.getString(R.string.build));
                final RatingBar ratingBar = (RatingBar)dialog.findViewById(R.id.dialog_ratingbar);
                ((TextView)dialog.findViewById(R.id.rank_dialog_text)).setText(this.preferences.getString(R.string.message_flashIfVoteHigherThan));
                final Button button = (Button)dialog.findViewById(R.id.rank_dialog_button);
                button.setText(this.preferences.getString(R.string.save));
                button.setOnClickListener(new RatingSaveClickListener(this, ratingBar, dialog));
                dialog.show();
            }
        }
        else if (preference.getKey().equals("backupsToKeep")) {
            // "-1" is still accepted and saved by the preference, but it starts no folder search.
            if (!newValue.equals("-1")) {
                Preferences.setBackupsToKeep(this.preferences, newValue.toString());
                // Access to external storage is requested first when there is secondary storage,
                // the recovery is TWRP and no SD card tree URI is stored. Otherwise the recovery
                // folder search starts at once with the count just saved.
                if (LineageUtils.hasSecondaryStorage(Preferences.getContext(this.preferences)) && Preferences.getPreferenceStore(this.preferences).getString("recoveryInstalledLabel", "").equals("TWRP") && !Preferences.getPreferenceStore(this.preferences).contains("uriTreeSDCardLabel")) {
                    String message = this.preferences.getString(R.string.exterStorageAccessTWRPFolders) + "\n" + this.preferences.getString(R.string.selectRootTree_msg) + "\n" + this.preferences.getString(R.string.followTheseSteps);
                    Preferences.showExternalStorageDialog(this.preferences, message, 114);
                }
                else {
                    new SearchRecoveryFolderTask(this.preferences, Preferences.getContext(this.preferences), Preferences.getPreferenceStore(this.preferences), Preferences.getBackupsToKeep(this.preferences)).execute();
                }
            }
        }
        else if (preference.getKey().equals("update_size")) {
            Preferences.getUpdateSizePreference(this.preferences).setSummary(newValue.toString());
            Preferences.showUpdateSizeTutorial(this.preferences, newValue.toString());
        }
        else if (preference.getKey().equals("storageLocationLabel")) {
            // Nothing happens when the chosen location equals the stored one. Both values are
            // parsed as integers, so a non-numeric value throws NumberFormatException.
            if (Integer.parseInt(Preferences.getPreferenceStore(this.preferences).getString("storageLocationLabel", "0")) != Integer.parseInt(newValue.toString())) {
                FileHandle toFolder;
                FileHandle fromFolder;
                if (Integer.parseInt(newValue.toString()) == 1) {
                    // Moving to location 1 needs the SD card tree URI. Without it, the access
                    // dialog is shown and true is returned at once, so no move starts yet.
                    if (!Preferences.getPreferenceStore(this.preferences).contains("uriTreeSDCardLabel")) {
                        String message = this.preferences.getString(R.string.selectRootTree_msg) + "\n" + this.preferences.getString(R.string.followTheseSteps);
                        Preferences.showExternalStorageDialog(this.preferences, message, 113);
                        return accepted;
                    }
                    // The two branches build the same pair of handles with the boolean argument
                    // swapped, so moving to 1 and moving back copy in opposite directions.
                    fromFolder = new FileHandle(Preferences.getContext(this.preferences), "", LineageUtils.appFolderName, true);
                    toFolder = new FileHandle(Preferences.getContext(this.preferences), "", LineageUtils.appFolderName, false);
                }
                else {
                    fromFolder = new FileHandle(Preferences.getContext(this.preferences), "", LineageUtils.appFolderName, false);
                    toFolder = new FileHandle(Preferences.getContext(this.preferences), "", LineageUtils.appFolderName, true);
                }
                Preferences.moveDownloadFolder(this.preferences, fromFolder, toFolder);
            }
        }
        else {
            // An unknown key is rejected, so the preference does not save its new value.
            accepted = false;
        }
        return accepted;
    }

    final Preferences preferences;
}
