/*
 * Opens the address stored in the wiki_devices string resource in whatever app handles ACTION_VIEW
 * for it.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.garvanix.cmromdownloaderadfree.R;

final class OpenWikiListener implements DialogInterface.OnClickListener {

    final Context context;

    OpenWikiListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The URL comes from resources, so changing the target needs only a string edit.
        Uri uriUrl = Uri.parse(context.getString(R.string.wiki_devices));
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        context.startActivity(launchBrowser);
    }

}
