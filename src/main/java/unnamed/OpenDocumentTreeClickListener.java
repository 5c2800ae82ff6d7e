/*
 * Dialog button handler that launches the system folder-tree picker for a result. It uses the
 * request code given at construction, so the returned tree can be matched to the request that
 * asked for it.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.garvanix.cmromdownloader.Preferences;

public final class OpenDocumentTreeClickListener implements android.content.DialogInterface.OnClickListener
{
    public OpenDocumentTreeClickListener(final Preferences preferences, final int requestCode) {
        this.preferences = preferences;
        this.requestCode = requestCode;
    }
    
	public final void onClick(DialogInterface dialog, int which)
    {
	    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
	    this.preferences.startActivityForResult(intent, requestCode);
    }

    private final Preferences preferences;
    private final int requestCode;
}
