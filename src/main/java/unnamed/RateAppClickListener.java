/*
 * Click handler for the rate choice: marks "hasRatedApp" in default preferences, sets
 * "dontshowagain" through the optional editor, opens the store page for AppRater.packageId and
 * closes the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

public final class RateAppClickListener implements View.OnClickListener {
    final Dialog dialog;
    final Context context;
    final SharedPreferences.Editor editor;

    public RateAppClickListener(Context context, SharedPreferences.Editor editor, Dialog dialog) {
        this.context = context;
        this.editor = editor;
	this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("hasRatedApp", true).apply();
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        // AppRater.packageId must be set before a click, since it forms the store details URI.
        context.startActivity(new Intent(Intent.ACTION_VIEW, 
					 Uri.parse("market://details?id=" + AppRater.packageId)));
        dialog.dismiss();
    }
}
