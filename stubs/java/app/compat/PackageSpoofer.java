// Stand-in for the app's outside compat shim PackageSpoofer: plain calls to the platform.
package app.compat;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Package and file look-ups, handed straight on to {@link PackageManager} and {@link File}.
 */
public final class PackageSpoofer {

    private PackageSpoofer() {
    }

    public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(packageName, flags);
    }

    public static long getFileSize(File file) {
        return file.length();
    }

    public static long getLastModified(File file) {
        return file.lastModified();
    }
}
