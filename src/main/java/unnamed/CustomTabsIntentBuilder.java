package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.BundleCompat;

import java.util.ArrayList;

/**
 * Builds the VIEW intent that opens a page in a Custom Tab of the user's browser. The session
 * extra (with no session binder) is what marks the intent as a Custom Tabs request.
 */
final class CustomTabsIntentBuilder {

    static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";

    final Intent intent = new Intent(Intent.ACTION_VIEW);
    /** Extra menu entries; none by default. */
    ArrayList<Bundle> menuItems = null;
    /** Extra toolbar buttons; none by default. */
    ArrayList<Bundle> toolbarItems = null;
    boolean instantAppsEnabled = true;
    /** Options for the start animation; null uses the default animation. */
    Bundle startAnimationBundle = null;

    CustomTabsIntentBuilder() {
        Bundle extras = new Bundle();
        BundleCompat.putBinder(extras, EXTRA_SESSION, null);
        intent.putExtras(extras);
    }
}
