package unnamed;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvanix.cmromdownloader.Preferences;
import com.garvanix.cmromdownloaderadfree.R;

/**
 * One change listener for many preferences, chosen by key. Returning true lets the framework store
 * the new value; only unknown keys return false.
 */
public final class SettingsChangeListener implements Preference.OnPreferenceChangeListener
{
    public SettingsChangeListener(final Preferences preferences) {
        this.preferences = preferences;
    }
    
    /**
     * Branches that merely open a dialog still return true, so the switch is already on; the
     * dialog's cancel paths must uncheck it again.
     */
    public final boolean onPreferenceChange(final Preference preference, final Object o) {
        boolean b = true;
        if (preference.getKey().equals("scheduling")) {
            // Enabling only opens a 24-hour picker starting at 00:00. The alarm is set in
            // ScheduleTimeSetListener, and cancelling the picker unchecks the switch.
            if (o.equals(true)) {
                final TimePickerDialog timePickerDialog = new TimePickerDialog((Context)Preferences.getContext(this.preferences), (TimePickerDialog.OnTimeSetListener)new ScheduleTimeSetListener(this), 0, 0, true);
                timePickerDialog.setOnCancelListener((DialogInterface.OnCancelListener)new ScheduleCancelListener(this));

                timePickerDialog.show();
            }
            else {
                // Disabling cancels the alarm, drops the stored schedule time and restores the
                // default summary.
                Toast.makeText(Preferences.getContext(this.preferences), (CharSequence)this.preferences.getString(R.string.schedulingDeleted), 0).show();
                LineageUtils.cancelAlarm((Context)this.preferences);
                Preferences.getPreferenceStore(this.preferences).edit().remove("orarioSchedulingLabel2").commit();
                Preferences.getSchedulingPreference(this.preferences).setSummary((CharSequence)this.preferences.getString(R.string.summary_scheduling));
            }
        }
        else if (preference.getKey().equals("inAppBrowserLabel")) {
            Preferences.getPreferenceStore(this.preferences).edit().putBoolean("inAppBrowserLabel", (boolean)o).apply();
        }
        else if (preference.getKey().equals("updateFreq")) {
            // The new interval is stored first because the rescheduled alarm below adds it to
            // lastCheck. For example, lastCheck 1 000 with a 3 600 000 ms interval targets 3 601
            // 000. If lastCheck was never stored it reads as 0.
            Preferences.setCheckInterval(this.preferences, LineageUtils.getCheckIntervalMillis(o.toString()));
            // Rescheduling only happens while scheduling is on, and the old alarm is cancelled
            // before the new one is set.
            if (Preferences.getSchedulingPreference(this.preferences).isChecked()) {
                LineageUtils.cancelAlarm((Context)this.preferences);
                LineageUtils.scheduleExactAlarm((Context)this.preferences, Preferences.getPreferenceStore(this.preferences).getLong("lastCheck", 0L) + Preferences.getCheckInterval(this.preferences));
            }
            preference.setSummary((CharSequence)Preferences.describeUpdateFrequency(this.preferences, o.toString()));
        }
        else if (preference.getKey().equals("comportamento")) {
            // Values other than "1" and "2" leave the summary as it was but are still accepted.
            if (o.toString().equals("1")) {
                preference.setSummary(R.string.onlyNotification);
            }
            else if (o.toString().equals("2")) {
                preference.setSummary(R.string.notification_automaticDownload);
            }
        }
        else if (preference.getKey().equals("release")) {
            // This is only a warning; Snapshot is accepted even while Delta is the selected update
            // size.
            if (o.toString().equals("Snapshot") && Preferences.getUpdateSizePreference(this.preferences).getEntry().equals("Delta")) {
                Toast.makeText(Preferences.getContext(this.preferences), (CharSequence)this.preferences.getString(R.string.deltaAvailableOnlyForNightly), 1).show();
            }
        }
        else if (preference.getKey().equals("gapps_download")) {
            Preferences.openGappsDownload(this.preferences, Preferences.getContext(this.preferences), o.toString());
        }
        else if (preference.getKey().equals("schedulingAutomaticFlash")) {
            // Enabling first shows a warning. OK leads to the flash time picker, and Cancel
            // unchecks the switch again.
            if (o.equals(true)) {
                final AlertDialog.Builder alertDialog$Builder = new AlertDialog.Builder(Preferences.getContext(this.preferences));
                alertDialog$Builder.setTitle((CharSequence)this.preferences.getString(R.string.warning));
                alertDialog$Builder.setMessage((CharSequence)this.preferences.getString(R.string.messageWarning_automaticFlash));
                alertDialog$Builder.setPositiveButton((CharSequence)this.preferences.getString(R.string.ok), (DialogInterface.OnClickListener)new FlashScheduleClickListener(this));
                alertDialog$Builder.setNegativeButton((CharSequence)this.preferences.getString(R.string.cancel), (DialogInterface.OnClickListener)new FlashScheduleNegativeListener(this));
                alertDialog$Builder.show();
            }
            else {
                // Disabling cancels the flash alarm, removes its stored time text and restores the
                // default summary.
                LineageUtils.cancelFlashAlarm(Preferences.getContext(this.preferences));
                Preferences.getPreferenceStore(this.preferences).edit().remove("orarioSchedulingFlashLabel").commit();
                Preferences.getAutomaticFlashSchedulingPreference(this.preferences).setSummary((CharSequence)this.preferences.getString(R.string.summary_schedulingFlash));
            }
        }
        else if (preference.getKey().equals("choiceRecovery")) {
            String s2 = null;
            // Any value other than the TWRP entry counts as CWM. The fixed labels "TWRP"/"CWM" are
            // stored, not the shown text, because the backupsToKeep branch compares against
            // "TWRP".
            if (o.equals(this.preferences.getString(R.string.twrp_entry))) {
                s2 = "TWRP";
                Preferences.getRecoveryChoicePreference(this.preferences).setSummary((CharSequence)this.preferences.getString(R.string.twrp_entry));
            }
            else {
                s2 = "CWM";
                Preferences.getRecoveryChoicePreference(this.preferences).setSummary((CharSequence)this.preferences.getString(R.string.cwm_entry));
            }
            Preferences.getPreferenceStore(this.preferences).edit().putString("recoveryInstalledLabel", s2).commit();
            this.preferences.updateRecoverySummaries();
        }
        else if (preference.getKey().equals("flashIfVoteHigherThan")) {
            // Enabling opens a cancelable rating dialog, and the rating is saved only by its
            // button. Turning the option off stores nothing here.
            if (o.equals(true)) {
                final Dialog dialog = new Dialog(Preferences.getContext(this.preferences), 0);
                dialog.setContentView(R.layout.rating_dialog);
                dialog.setCancelable(true);
                dialog.setTitle((CharSequence)(String.valueOf(this.preferences.getString(R.string.rate)) + " " + this.preferences.getString(R.string.build)));
                final RatingBar ratingBar = (RatingBar)dialog.findViewById(R.id.dialog_ratingbar);
                ((TextView)dialog.findViewById(R.id.rank_dialog_text)).setText((CharSequence)this.preferences.getString(R.string.message_flashIfVoteHigherThan));
                final Button button = (Button)dialog.findViewById(R.id.rank_dialog_button);
                button.setText((CharSequence)this.preferences.getString(R.string.save));
                button.setOnClickListener((View.OnClickListener)new RatingSaveClickListener(this, ratingBar, dialog));
                dialog.show();
            }
        }
        else if (preference.getKey().equals("backupsToKeep")) {
            // "-1" is accepted with no further action. Otherwise, with secondary storage present,
            // TWRP installed and no SD-card tree granted, access is requested with code 114
            // instead of starting the folder search.
            if (!o.equals("-1")) {
                Preferences.setBackupsToKeep(this.preferences, o.toString());
                if (LineageUtils.hasSecondaryStorage((Context)Preferences.getContext(this.preferences)) && Preferences.getPreferenceStore(this.preferences).getString("recoveryInstalledLabel", "").equals("TWRP") && !Preferences.getPreferenceStore(this.preferences).contains("uriTreeSDCardLabel")) {
                    String s3 = String.valueOf(String.valueOf(this.preferences.getString(R.string.exterStorageAccessTWRPFolders))) + "\n" + this.preferences.getString(R.string.selectRootTree_msg) + "\n" + this.preferences.getString(R.string.followTheseSteps);
                    Preferences.showExternalStorageDialog(this.preferences, s3, 114);
                }
                else {
                    new SearchRecoveryFolderTask(this.preferences, Preferences.getContext(this.preferences), Preferences.getPreferenceStore(this.preferences), Preferences.getBackupsToKeep(this.preferences)).execute(new Void[0]);
                }
            }
        }
        else if (preference.getKey().equals("update_size")) {
            Preferences.getUpdateSizePreference(this.preferences).setSummary(o.toString());
            Preferences.showUpdateSizeTutorial(this.preferences, o.toString());
        }
        else if (preference.getKey().equals("storageLocationLabel")) {
            final String externalStoragePath = LineageUtils.externalStoragePath;
            // Locations are stored as integer strings, default "0", and nothing is copied when the
            // choice is unchanged. A non-numeric value throws NumberFormatException.
            if (Integer.parseInt(Preferences.getPreferenceStore(this.preferences).getString("storageLocationLabel", "0")) != Integer.parseInt(o.toString())) {
                FileHandle fileHandle;
                FileHandle fromFolder;
                // Location 1 needs a granted SD-card tree. Moving to 1 copies from the handle
                // built with true to the one built with false; any other value copies the opposite
                // way.
                if (Integer.parseInt(o.toString()) == 1) {
                    if (!Preferences.getPreferenceStore(this.preferences).contains("uriTreeSDCardLabel")) {
                        String s4 = String.valueOf(String.valueOf(this.preferences.getString(R.string.selectRootTree_msg))) + "\n" + this.preferences.getString(R.string.followTheseSteps);
                        Preferences.showExternalStorageDialog(this.preferences, s4, 113);
                        // Returns true, so the new location is stored even though no copy has
                        // started yet.
                        return b;
                    }
                    fromFolder = new FileHandle(Preferences.getContext(this.preferences), "", LineageUtils.appFolderName, true);
                    fileHandle = new FileHandle(Preferences.getContext(this.preferences), "", LineageUtils.appFolderName, false);
                }
                else {
                    fromFolder = new FileHandle(Preferences.getContext(this.preferences), "", LineageUtils.appFolderName, false);
                    fileHandle = new FileHandle(Preferences.getContext(this.preferences), "", LineageUtils.appFolderName, true);
                }
                Preferences.moveDownloadFolder(this.preferences, fromFolder, fileHandle);
            }
        }
        else {
            b = false;
        }
        return b;
    }

    final Preferences preferences;
}
