// Stand-in for the device's ParcelFileDescriptor.detachFd under Robolectric, whose own shadow lacks it.
package stubs.host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's descriptor with detachFd: the raw descriptor is handed to the caller and stays open
 * when the ParcelFileDescriptor is collected, as on the device.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    /** Detached descriptors, kept reachable so that no cleaner closes them. */
    private static final List<FileDescriptor> DETACHED = new ArrayList<FileDescriptor>();

    @Implementation
    protected int detachFd() {
        synchronized (DETACHED) {
            DETACHED.add(getFileDescriptor());
        }
        return getFd();
    }
}
