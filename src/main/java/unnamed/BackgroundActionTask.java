package unnamed;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs Utils.autoDeleteZips off the UI thread. With action 0 it does nothing, and it always
 * returns null.
 */
final class BackgroundActionTask extends AsyncTask<Object, Void, Object> {

    final int action;
    final Context context;
    final boolean enabled;

    BackgroundActionTask(int actionId, Context context, boolean flag) {
        super();
        this.action = actionId;
        this.context = context;
        this.enabled = flag;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        if (action != 0) {
            LineageUtils.autoDeleteZips(context, action, enabled);
        }
        return null;
    }

}
