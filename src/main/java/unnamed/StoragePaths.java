/*
 * Locates external storage roots by three separate routes. getStorageDirectory gathers a
 * deduplicated, usb-free set from the EXTERNAL_STORAGE, EMULATED_STORAGE_TARGET and
 * SECONDARY_STORAGE variables and picks an emulated or sdcard entry, and applyStorageDirectory
 * copies that choice into LineageUtils. getMountedVolumes turns /proc/mounts lines into
 * StorageVolume entries with the primary volume first. detectExternalStorage keeps vold mounts
 * from /proc/mounts that also appear in the device fstab, which it reads from a temporary /cache
 * copy made through a su shell. It maps the result to a fixed path such as /sdcard/0/ or /emmc/.
 */
package unnamed;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Finds external storage roots from environment variables and /proc/mounts, and publishes the
 * chosen root into LineageUtils.
 */
public final class StoragePaths {

    /**
     * Get the path to a storage type. Currently only primary and secondary
     * storage is supported.
     *
     * @param mType    The storage type to build a path for (0 for primary storage).
     *
     * @return The String path for the root of desired directory.
     */
    public static String getStorageDirectory(int mType) {
        // The paths come from a HashSet, so their order, and therefore which match wins in the two
        // pickers, can differ between runs.
        final String[] storagePaths = collectStoragePaths();
        final String sdcardPath = findSdcardPath(storagePaths);

        // Type 0 picks primary storage and any other value looks for an "sdcard" path. If no path
        // matches, findSdcardPath returns null and primary storage is used.
        return mType == 0 || sdcardPath == null ? pickPrimaryStorage(storagePaths) + "/" : sdcardPath + "/";
    }

    /**
     * Returns the first path containing emulated, else the first element. An empty array makes
     * mPaths[0] throw ArrayIndexOutOfBoundsException, which happens only if usb filtering removed
     * every path.
     */
    private static String pickPrimaryStorage(String[] mPaths) {
        for (String path : mPaths) {
            if (path.contains("emulated")) {
                return path;
            }
        }
        return mPaths[0];
    }

    /**
     * Matches sdcard ignoring case, so /storage/sdcard0 and /mnt/SDCard both qualify. Null means
     * no match, and getStorageDirectory then falls back to primary storage.
     */
    private static String findSdcardPath(String[] mPaths) {
        for (String path : mPaths) {
            if (path.toLowerCase().contains("sdcard")) {
                return path;
            }
        }
        return null;
    }

    /**
     * Yields one primary path, taken from the emulated target, from EXTERNAL_STORAGE or from the
     * /storage/sdcard0 default, plus each SECONDARY_STORAGE entry, with duplicates and usb paths
     * removed.
     */
    private static String[] collectStoragePaths() {
        Set<String> storagePaths = new HashSet<String>();

        // default external storage
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            // get raw external storage path (non emulated)
            if (TextUtils.isEmpty(rawExternalStorage)) {
                storagePaths.add("/storage/sdcard0");
            }
            else {
                storagePaths.add(rawExternalStorage);
            }
        } else {
            // emulated storage: append the user id if the external storage path ends with one
            String rawUserId;
            final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            // Example: /storage/emulated/0 splits into an empty string, storage, emulated and 0,
            // so lastSegment is 0 and the target gets /0 appended.
            final String[] folders = slashPattern.split(path);
            final String lastSegment = folders[folders.length - 1];
            boolean isDigit = false;
            try {
                Integer.valueOf(lastSegment);
                isDigit = true;
            } catch (NumberFormatException ignored) {
            }
            rawUserId = isDigit ? lastSegment : "";

            if (TextUtils.isEmpty(rawUserId)) {
                storagePaths.add(rawEmulatedStorageTarget);
            }
            else {
                storagePaths.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }

        // process secondary storage paths
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {

            // all Secondary SD-CARDs split into array
            final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            // File.pathSeparator is a colon on Android, so a:b adds two paths. An entry equal to
            // the primary path collapses in the set.
            Collections.addAll(storagePaths, rawSecondaryStorages);
        }

        // Exclude USB storage
        Iterator<String> it = storagePaths.iterator();
        // Iterator.remove is required to delete during iteration; removing from the set directly
        // would throw ConcurrentModificationException. The match is case-sensitive.
        while (it.hasNext()) {
            String path = it.next();
            if (path.contains("usb")) {
                it.remove();
            }
        }

        return storagePaths.toArray(new String[storagePaths.size()]);
    }

    private final static Pattern slashPattern = Pattern.compile("/");

    /*
     * getMountedVolumes
     * @return {List<StorageVolumes>} containing all Android mounted volumes.
     */
    public static List<StorageVolume> getMountedVolumes() {
        // The primary volume, when present, is inserted at index 0. Every other volume is appended
        // in /proc/mounts order.
        List<StorageVolume> PermitedVolumes = new ArrayList<StorageVolume>();
        final String primaryVolume = Environment.getExternalStorageDirectory().getPath();
        final boolean primaryNotRemovable = !Environment.isExternalStorageRemovable();
        final boolean primaryIsMounted = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)
                || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Used only when the primary is added after the scan. A scanned primary takes its ro flag
        // from its own mount line.
        final boolean readOnly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

        HashSet<String> paths = new HashSet<String>();
        int cnt = 1;

        BufferedReader buf_reader = null;
        try {
            buf_reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = buf_reader.readLine()) != null) {
                if (line.contains("vfat") || line.contains("/mnt")) {
                    // A line with fewer than four space-separated fields makes nextToken throw
                    // NoSuchElementException. That is not an IOException, so it propagates to the
                    // caller.
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    String unused = tokens.nextToken(); // device
                    String mount_point = tokens.nextToken(); // mount point

                    if (paths.contains(mount_point)) {
                    	continue;
                    }

                    unused = tokens.nextToken(); //file system
                    List<String> flags = Arrays.asList(tokens.nextToken().split(",")); // flags
                    boolean mountReadOnly = flags.contains("ro");

                    // The primary volume skips the vold test below and takes its removability from
                    // Environment.
                    if(mount_point.equals(primaryVolume)){
                        paths.add(primaryVolume);
                        PermitedVolumes.add(0, new StorageVolume(primaryVolume, primaryNotRemovable, mountReadOnly, -1));
                        continue;
                    }

                    //We might need to atribute virtual/secondary sdcard to exclude
                    if (line.contains("/dev/block/vold")) {
                        if (!line.contains("/mnt/secure")
                                && !line.contains("/mnt/asec")
                                && !line.contains("/mnt/obb")
                                && !line.contains("/dev/mapper")
                                && !line.contains("tmpfs")) {
                            paths.add(mount_point);
                            PermitedVolumes.add(new StorageVolume(mount_point, false, mountReadOnly, cnt));
                            cnt++;
                        }
                    }
                }
            }

            if(!paths.contains(primaryVolume) && primaryIsMounted){
                PermitedVolumes.add(0, new StorageVolume(primaryVolume, primaryNotRemovable,readOnly, -1));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (buf_reader != null) {
                try {
                    buf_reader.close();
                } catch (IOException ex) {}
            }
        }
        // An unopenable or unreadable /proc/mounts is only logged. Because the primary fallback
        // sits inside the try, the list can then come back empty.
        return PermitedVolumes;
    }

    /**
     * Stores the chosen root in LineageUtils and builds downloadFolderPath from it. Example:
     * "/storage/emulated/0/" followed by LineageUtils.folderPrefix.
     */
    public static void applyStorageDirectory(int mType) {
        // externalStoragePath must be set first because the next line reads it. Its trailing slash
        // lets folderPrefix follow directly.
        LineageUtils.externalStoragePath = getStorageDirectory(mType);
        LineageUtils.downloadFolderPath = LineageUtils.externalStoragePath + LineageUtils.folderPrefix;
    }

    /**
     * Reduces the storage layout to a fixed path: /sdcard/ (with 0/ added on emulated storage)
     * when the last surviving mount is named like the SD card, /emmc/ for any other survivor, and
     * the /sdcard/ form when none survives. A mount survives only if it is a vold mount, is listed
     * in the fstab and is an existing writable directory.
     */
    public static String detectExternalStorage() {
        ArrayList<String> archosFs = new ArrayList<String>();
        ArrayList<String> fstabFs = new ArrayList<String>();
        try {
            Scanner scanner = new Scanner(new File("/proc/mounts"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                if (line.startsWith("/dev/block/vold/")) {
                    String[] lineElements = line.split(" ");
                    String element = lineElements[1];
                    archosFs.add(element);
                }
            }
            scanner.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no vold mount found, /mnt/sdcard is used when LineageUtils reports a mounted card.
        if (archosFs.size() == 0 && LineageUtils.isSdCardMounted()) {
            archosFs.add("/mnt/sdcard");
        }
        // With no fstab found, fstabFs gets at most /mnt/sdcard, so the intersection below keeps
        // only that path or nothing.
        File fstab = findVoldFstab();
        if (fstab != null) {
            try {
                // The su shell copies the fstab to /cache with mode 644 so this process can read
                // it. The finally block deletes the copy whether parsing succeeds or not.
                cacheFstabCopy(fstab, true);
                Scanner scanner = new Scanner(new File("/cache/" + fstab.getName()));
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    // dev_mount lines hold the mount point in the third field and
                    // /devices/platform lines in the second. A colon suffix is cut off, so
                    // /mnt/sdcard:x becomes /mnt/sdcard, and names mentioning usb in any case are
                    // skipped.
                    if (line.startsWith("dev_mount")) {
                        String[] lineElements = line.split(" ");
                        String element = lineElements[2];
                        if (element.contains(":"))
                            element = element.substring(0, element.indexOf(":"));
                        if (element.toLowerCase().indexOf("usb") < 0) {
                            fstabFs.add(element);
                        }
                    } else if (line.startsWith("/devices/platform")) {
                        String[] lineElements = line.split(" ");
                        String element = lineElements[1];
                        if (element.contains(":"))
                            element = element.substring(0, element.indexOf(":"));
                        if (element.toLowerCase().indexOf("usb") < 0) {
                            fstabFs.add(element);
                        }
                    }
                }
                scanner.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cacheFstabCopy(fstab, false);
            }
        }
        // Mirrors the earlier fallback. With both lists empty and a mounted card, /mnt/sdcard
        // appears in each and survives the intersection.
        if (fstabFs.size() == 0 && LineageUtils.isSdCardMounted()) {
            fstabFs.add("/mnt/sdcard");
        }
        for (int i = 0; i < archosFs.size(); i++) {
            String mountPoint = archosFs.get(i);
            boolean add = true;
            File f = new File(mountPoint);
            if (!fstabFs.contains(mountPoint))
                add = false;
            if (!f.exists() || !f.isDirectory() || !f.canWrite())
                add = false;
            if (!add) {
                // Decrementing i revisits this index, which after the removal holds the next
                // element. Without it, that element would be skipped.
                archosFs.remove(i--);
            }
        }
        String sdCard = null;
        // Each remaining entry overwrites sdCard, so only the last one in /proc/mounts order
        // decides the result.
        for (int i = 0; i < archosFs.size(); i++) {
            sdCard = archosFs.get(i);

            // Handle storages "matching" (obviously) SD card
            if (sdCard.indexOf("sdcard0") >= 0 || sdCard.equalsIgnoreCase("/mnt/sdcard")
                    || sdCard.equalsIgnoreCase("/sdcard")) {
                sdCard = "/sdcard/";

                /* If phone storage is emulated, create
                 * emulated SD card path */
                if (Environment.isExternalStorageEmulated())
                    sdCard += "0/";
            } else {
                sdCard = "/emmc/";
            }
        }
        if (sdCard == null) {
            /* If no SD cards are attached to system,
             * just say that we're at /sdcard */
            sdCard = "/sdcard/";
            if (Environment.isExternalStorageEmulated())
                sdCard += "0/";
        }

        return sdCard;
    }

    /**
     * Tries /system/etc/vold.fstab first. It then tries fstab. plus the device name from
     * BuildPropReader, then the same name from getprop, then the first fstab.* file in / other
     * than fstab.goldfish, in listFiles order. Returns null if none exists or / cannot be listed.
     */
    private static File findVoldFstab() {
        File fstab;
        fstab = new File("/system/etc/vold.fstab");
        if (!fstab.exists()) {
            fstab = new File("/fstab." + BuildPropReader.getProperty("ro.product.device"));
            if (!fstab.exists()) {
                fstab = new File("/fstab." + LineageUtils.execShellCommand(new String[]{"getprop", "ro.product.device"}));
                if (!fstab.exists()) {
                    File[] foundFstabs = new File("/").listFiles();
                    for (int i = 0; foundFstabs != null && i < foundFstabs.length; i++) {
                        fstab = foundFstabs[i];
                        if (fstab.getName().startsWith("fstab.") && !fstab.getName().equals("fstab.goldfish")) {
                            return fstab;
                        }
                    }
                    return null;
                }
            }
        }
        return fstab;
    }

    /**
     * Runs commands in a su shell. With create true it copies the fstab into /cache with mode 644;
     * with create false it deletes that copy. Waits for the shell to exit, and failures are only
     * logged.
     */
    private static void cacheFstabCopy(File fstab, boolean create) {
        try {
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream out = new DataOutputStream(p.getOutputStream());
            if (create) {
                out.writeBytes("cp " + fstab.getAbsolutePath() + " /cache/" + fstab.getName() + "\n");
                out.writeBytes("chmod 644 /cache/" + fstab.getName() + "\n");
            } else {
                out.writeBytes("rm -f /cache/" + fstab.getName() + "\n");
            }
            out.writeBytes("sync\n");
            // exit ends the su shell so waitFor can return; without it the shell would keep
            // waiting for input.
            out.writeBytes("exit\n");
            out.flush();
            p.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
