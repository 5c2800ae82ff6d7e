/*
 * Global static slot holding one PowerManager wake lock for shared use.
 */
package unnamed;

import android.os.PowerManager;

public final class WakeLockHolder {

    public static PowerManager.WakeLock wakeLock;

}
