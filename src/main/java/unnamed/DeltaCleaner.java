package unnamed;

import android.content.Context;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File chores around downloads and delta patching: copying files and the app folder between the
 * two FileHandle backends, deleting folders, and tidying up when a delta update ends.
 */
public final class DeltaCleaner {

    /** Scratch files DeltaUpdateTask patches into, in the "temp" folder of the app folder. */
    private static final String[] TEMPORARY_FILES = {"tempfile1", "tempfile2"};

    private DeltaCleaner() {
    }

    /**
     * Copies src over dst, creating dst first when it does not exist.
     */
    public static void copyFile(FileHandle src, FileHandle dst) throws IOException {
        if (!dst.exists()) {
            if (dst.external && dst.file != null) {
                File parent = dst.file.getParentFile();
                if (parent != null && !parent.isDirectory()) parent.mkdirs();
            }
            if (!dst.createNew() && !dst.exists()) throw new IOException("Cannot create " + dst.name);
        }
        FileInputStream in = src.openInputStream();
        if (in == null) throw new IOException("Cannot read " + src.name);
        try {
            FileOutputStream out = dst.openOutputStream();
            if (out == null) throw new IOException("Cannot write " + dst.name);
            try {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                out.flush();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Deletes a folder with everything in it (or a single file).
     */
    public static boolean deleteFolder(File folder) {
        if (folder == null || !folder.exists()) return false;
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) deleteFolder(child);
                else child.delete();
            }
        }
        return folder.delete();
    }

    /**
     * End of a delta update: releases the wake lock if it is held and deletes the scratch files.
     * Without a Context the files are reached through the File backend, on primary storage.
     */
    public static void clean(PowerManager.WakeLock lock) {
        if (lock != null && lock.isHeld()) lock.release();
        for (String name : TEMPORARY_FILES) {
            FileHandle scratch = new FileHandle(null, LineageUtils.folderPrefix + "temp", name, true);
            if (scratch.exists()) scratch.delete();
        }
    }

    /**
     * Copies the folder src with all its content into dst (created when missing), across
     * backends. Throws when an entry cannot be created or copied.
     */
    public static void copyFolder(Context context, FileHandle src, FileHandle dst) throws IOException {
        if (!src.isDirectory()) {
            copyFile(src, dst);
            return;
        }
        if (!dst.exists() && !dst.mkdirs() && !dst.isDirectory()) {
            throw new IOException("Cannot create folder " + dst.name);
        }
        for (FileHandle child : src.listChildren(null)) {
            FileHandle target = childOf(context, dst, child.name);
            if (child.isDirectory()) copyFolder(context, child, target);
            else copyFile(child, target);
        }
    }

    /**
     * Deletes src and, for a folder, everything in it.
     */
    public static boolean cleanup(FileHandle src) {
        if (src.isDirectory()) {
            for (FileHandle child : src.listChildren(null)) cleanup(child);
        }
        return src.delete();
    }

    /**
     * Handle for the entry name inside the folder parent, on the same backend.
     */
    private static FileHandle childOf(Context context, FileHandle parent, String name) {
        if (parent.external) return new FileHandle(context, parent.file, name);
        String folder = parent.baseFolder == null || parent.baseFolder.equals("")
                ? parent.name : parent.baseFolder + File.separator + parent.name;
        return new FileHandle(context, folder, name, false);
    }
}
