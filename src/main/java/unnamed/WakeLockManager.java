/*
 * Keeps process-wide Wi-Fi and CPU locks in static fields. releaseLocks releases whichever lock is
 * held and clears both fields, so later code must acquire new locks.
 */
package unnamed;

import android.net.wifi.WifiManager;
import android.os.PowerManager;

public final class WakeLockManager {
	
	public static PowerManager.WakeLock cpuWakeLock;
	public static WifiManager.WifiLock wifiLock;
	
	public static void releaseLocks() {
        // Release WIFI LOCK
        if ((wifiLock != null) && (wifiLock.isHeld())) {
            wifiLock.release();
        }
        // Release CPU LOCK
        if ((cpuWakeLock != null) && (cpuWakeLock.isHeld())) {
            cpuWakeLock.release();
        }

        cpuWakeLock = null;
        wifiLock = null;
	}

}
