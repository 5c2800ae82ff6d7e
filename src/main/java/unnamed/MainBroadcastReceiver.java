/*
 * Receives two broadcasts and turns their result codes into UI updates on the main activity. The
 * delta-service broadcast carries a code from 0 to 9. Codes 0 and 1 open dialogs whose buttons are
 * the listener classes that take this receiver, and code 5 shows the flash icon and the apply
 * dialog. The remaining failure codes refresh the current build and show a toast, and a
 * notification with the chosen text is posted afterwards. The download broadcast either refreshes
 * the build on failure or offers to apply it on success.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloaderadfree.R;

public final class MainBroadcastReceiver extends BroadcastReceiver {
    final MainActivity activity;
    /**
     * Context for dialogs and toasts; the dialog listeners reach it through the receiver, and
     * SelectFileListener casts it to Activity, so it has to be an Activity.
     */
    final Context context;

    public MainBroadcastReceiver(MainActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Stays null for codes outside 0 to 9 and for -1, the default when the extra is absent;
        // the notification call still runs with it.
        String noticeText = null;
        AlertDialog.Builder builder;

        if (intent.getAction().equals("com.sampledev.cmromdownloader.delta_service_finished")) {
            int result = intent.getIntExtra("delta_service_result", -1);

            if (result == 0) {
                //If no source file is available:
                noticeText = activity.getString(R.string.noSourceFile_title);

                MainActivity.getBuildFragment().refreshCurrentBuild();

                // Dialogs and toasts use the context captured at construction, not the one
                // onReceive is given.
                builder = new AlertDialog.Builder(this.context);
                builder.setTitle(activity.getString(R.string.noSourceFile_title));
                // The summary string is formatted with the current build's file name.
                builder.setMessage(activity.getString(R.string.noSourceFile_summary, LineageUtils.getBuildFileName()));
                builder.setPositiveButton(activity.getString(R.string.downloadFullZip), new DownloadFullZipListener(this));
                builder.setNeutralButton(activity.getString(R.string.selectFile), new SelectFileListener(this));
                builder.show();
            } else if (result == 1) {
                //If we know that total delta size is larger than the fullzip's
                noticeText = activity.getString(R.string.sizeDeltasLargerThanSizeFullZip);
                // Unlike the other failure codes, code 1 leaves the build view untouched and only
                // asks whether to download the full zip instead.
                builder = new AlertDialog.Builder(this.context);
                builder.setMessage(activity.getString(R.string.sizeDeltasLargerThanSizeFullZip));
                builder.setPositiveButton(activity.getString(R.string.yes), new ConfirmFullDownloadListener(this));
                builder.setNegativeButton(activity.getString(R.string.cancel), new DeclineFullDownloadListener(this));
                builder.show();
            } else if (result == 2) {
                //If there is not enough space on the device
                MainActivity.getBuildFragment().refreshCurrentBuild();
                noticeText = activity.getString(R.string.insufficientSpaceOnDevice);

                Toast.makeText(this.context, noticeText, Toast.LENGTH_LONG).show();
            } else if (result == 3) {
                //For all other download errors
                MainActivity.getBuildFragment().refreshCurrentBuild();
                noticeText = activity.getString(R.string.errorWhileDownloadingDelta);

                Toast.makeText(this.context, noticeText, Toast.LENGTH_LONG).show();
            } else if (result == 4) {
                //If the delta download was interrupted:
                MainActivity.getBuildFragment().refreshCurrentBuild();
                noticeText = activity.getString(R.string.deltaDownloadInterrupted);

                Toast.makeText(this.context, noticeText, Toast.LENGTH_LONG).show();
            } else if (result == 5) {
                //If everything is OK:
                MainActivity.getBuildFragment().showFlashIcon();
                // No toast for this code; the apply dialog takes its place.
                noticeText = activity.getString(R.string.deltaAppliedSuccess);

                MainActivity.showApplyUpdateDialog(activity, this.context);
            } else if (result == 6) {
                //If md5 check failed:
                MainActivity.getBuildFragment().refreshCurrentBuild();
                noticeText = activity.getString(R.string.checkMD5DeltaFailed);

                Toast.makeText(this.context, noticeText, Toast.LENGTH_LONG).show();
            } else if (result == 7) {
                //If patch application failed:
                MainActivity.getBuildFragment().refreshCurrentBuild();
                noticeText = activity.getString(R.string.errorApplyingDeltaFiles);

                Toast.makeText(this.context, noticeText, Toast.LENGTH_LONG).show();
            } else if (result == 8) {
                //If multiple md5 checks failed:
                MainActivity.getBuildFragment().refreshCurrentBuild();
                noticeText = activity.getString(R.string.multipleMd5Errors);

                Toast.makeText(this.context, noticeText, Toast.LENGTH_LONG).show();
                // After the toast, the feedback e-mail helper is called with a fixed subject and
                // the app preferences.
                LineageUtils.sendFeedbackEmail(this.context, "Report MD5 errors to developer - Lineage Downloader", MainActivity.getAppPreferences(activity));
            } else if (result == 9) {
                noticeText = activity.getString(R.string.sourceFileCorrupted);
                Toast.makeText(this.context, noticeText, Toast.LENGTH_LONG).show();

                MainActivity.getBuildFragment().refreshCurrentBuild();
            }

            // Runs once for every delta-service broadcast, whatever the code, and passes the code
            // with the chosen text.
            MainActivity.showDeltaNotification(activity, activity.getApplicationContext(), result, noticeText);
        }
        else if (intent.getAction().equals("com.sampledev.cmromdownloader.receiver.downloadreceiver")) {
            // Any other value, including the -1 default, changes nothing.
            int result = intent.getIntExtra("download_receiver_result", -1);

            // 1: download failed, 0: download completed
            if (result == 1) {
                MainActivity.getBuildFragment().refreshCurrentBuild();
            }
            else if (result == 0) {
                MainActivity.getBuildFragment().showFlashIcon();
                MainActivity.showApplyUpdateDialog(activity, this.context);
            }
        }
    }
}
