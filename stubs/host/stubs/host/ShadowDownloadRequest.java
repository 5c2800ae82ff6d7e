// Stand-in for the platform's rule on DownloadManager.Request public-directory destinations under Robolectric.
package stubs.host;

import android.app.DownloadManager;
import android.os.Build;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * Robolectric's request shadow refuses every non-standard public directory once the SDK is 29 or
 * more. The platform refuses them only for apps that target 29 or more; an app with a lower
 * targetSdk (legacy storage) gets the folder created, which is what this shadow does. Everything
 * else stays as in {@link ShadowDownloadManager.ShadowRequest}.
 */
@Implements(DownloadManager.Request.class)
public class ShadowDownloadRequest extends ShadowDownloadManager.ShadowRequest {
    @RealObject
    private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(dirType);
        if (dir == null) throw new IllegalStateException("Failed to get external storage public directory");
        int targetSdk = RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && targetSdk >= Build.VERSION_CODES.Q
                && !Environment.isStandardDirectory(dirType)) {
            throw new IllegalStateException("Not one of standard directories: " + dirType);
        }
        if (dir.exists()) {
            if (!dir.isDirectory()) throw new IllegalStateException(dir.getAbsolutePath() + " already exists and is not a directory");
        } else if (!dir.mkdirs()) {
            throw new IllegalStateException("Unable to create directory: " + dir.getAbsolutePath());
        }
        setDestinationFromBase(dir, subPath);
        return request;
    }
}
