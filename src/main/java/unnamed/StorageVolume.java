package unnamed;

/**
 * One mounted storage volume found by StoragePaths.getMountedVolumes().
 */
public final class StorageVolume {

    /** Mount point, e.g. "/storage/emulated/0". */
    public final String path;
    /** The removable flag as StoragePaths reports it for this volume. */
    public final boolean removable;
    public final boolean readOnly;
    /** -1 for the primary volume, 1, 2, ... for the others in mount order. */
    public final int number;

    public StorageVolume(String path, boolean removable, boolean readOnly, int number) {
        this.path = path;
        this.removable = removable;
        this.readOnly = readOnly;
        this.number = number;
    }
}
