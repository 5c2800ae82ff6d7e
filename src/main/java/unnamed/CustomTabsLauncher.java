package unnamed;

import android.content.Intent;
import android.os.Bundle;

/**
 * A finished Custom Tabs request: the intent to start and the options for its start animation.
 */
final class CustomTabsLauncher {

    final Intent intent;
    final Bundle startAnimationBundle;

    /**
     * The byte only tells this constructor apart from others; its value is not used.
     */
    CustomTabsLauncher(Intent intent, Bundle startAnimationBundle, byte unused) {
        this.intent = intent;
        this.startAnimationBundle = startAnimationBundle;
    }
}
