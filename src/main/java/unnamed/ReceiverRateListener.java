/*
 * Dialog button handler for ActivityBootReceiver. It opens the ratings screen for the build name
 * given at construction through LineageUtils.openRatingsActivity, using the stored context. It
 * then finishes ActivityBootReceiver.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.garvanix.cmromdownloader.receiver.ActivityBootReceiver;

public final class ReceiverRateListener implements DialogInterface.OnClickListener {

    final ActivityBootReceiver receiver;
    final Context context;
    final String buildName;

    public ReceiverRateListener(ActivityBootReceiver receiver, Context context, String buildName) {
        super();
        this.receiver = receiver;
        this.context = context;
        this.buildName = buildName;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        //open dialog to vote last installed build
        LineageUtils.openRatingsActivity(context, buildName);
        receiver.finish();
    }
}
