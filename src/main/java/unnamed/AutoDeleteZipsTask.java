package unnamed;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs LineageUtils.autoDeleteZips off the UI thread. With zipsToKeep 0 it does nothing, and it always
 * returns null.
 */
final class AutoDeleteZipsTask extends AsyncTask<Object, Void, Object> {

    final int zipsToKeep;
    final Context context;
    final boolean onlyNightly;

    AutoDeleteZipsTask(int zipsToKeep, Context context, boolean onlyNightly) {
        super();
        this.zipsToKeep = zipsToKeep;
        this.context = context;
        this.onlyNightly = onlyNightly;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        if (zipsToKeep != 0) {
            LineageUtils.autoDeleteZips(context, zipsToKeep, onlyNightly);
        }
        return null;
    }

}
