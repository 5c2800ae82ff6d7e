/*
 * Wraps one file or folder that lives either as a java.io.File under the external storage root or,
 * when external is false, as a DocumentFile reached through StorageAccess. Each operation branches
 * on external. Apart from getFileDescriptor, document-mode calls return false, null, 0 or an empty
 * result when no StorageAccess or document is present. Creation methods store the new DocumentFile
 * in storage.document, so later calls on the same handle see it, and getFileDescriptor hands raw
 * descriptors to callers such as DeltaUpdateTask's native patching.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class FileHandle {
    public File file = null;
    public StorageAccess storage = null;
    public boolean external;
    String name, baseFolder;
    private Context context;

    /**
     * Child constructor used by listChildren: always external, taking the parent File directly and
     * leaving baseFolder unset.
     */
    public FileHandle (Context context, File parentFolder, String name) {
	this.context = context;
        this.external = true;
	this.name = name;
        file = new File(parentFolder.getPath() + File.separator + name);
    }

    /**
     * With external true the path is root/baseFolder/name, e.g. "roms" and "a.zip" give
     * <root>/roms/a.zip; otherwise StorageAccess resolves the same pair.
     */
    public FileHandle(Context context,
		      String baseFolder,
		      String name,
		      boolean external) {
	this.context = context;
	this.baseFolder = baseFolder;
	this.external = external;
	this.name = name;
	if (external) {
	    file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + baseFolder + File.separator + name);
        } else {
            storage = new StorageAccess(context, baseFolder, name);
	}
    }

    public final boolean exists () {
        if (external)
            return file.exists();
        else if (storage != null)
            return storage.document != null && storage.document.exists();
        else
            return false;
    }

    public final boolean mkdirs () {
        boolean success = false;
        if (external) {
            if (name != null && !name.equals("")) {
                // File.mkdir creates only the last path element, so it fails when the parent is
                // missing or the folder already exists; a null or empty name is refused outright.
                success = file.mkdir();
            }
        } else {
            if (storage != null) {
                if (storage.isTreeRoot()) {
                    // Fails when an entry with this name is already there
                    if (!storage.containsFile(name)) {
                        if (storage.parentFolder != null) storage.document = storage.parentFolder.createDirectory(name);
                        success = (storage.document != null);
                    }
                } else {
                    // Below the tree root no existence check is made before createDirectory.
                    DocumentFile created = null;
                    if (storage.parentFolder != null) {
                        created = storage.parentFolder.createDirectory(name);
                        if (created != null) storage.document = created;
                    }
                    success = (created != null);
                }
            }
        }
        return success;
    }

    public final boolean createNew () throws IOException {
        boolean success = false;
        // createNewFile returns false rather than throwing when the file already exists.
        if (external) success = file.createNewFile();
        else {
            /* It's a content provider */
            if (storage != null) {
                if (storage.isTreeRoot()) {
                    // Fails when an entry with this name is already there
                    if (!storage.containsFile(name)) {
                        // storage.mimeType decides the type of the created document.
                        if (storage.parentFolder != null) storage.document = storage.parentFolder.createFile(storage.mimeType, name);
                        success = (storage.document != null);
                    }
                } else {
                    DocumentFile created = null;
                    if (storage.parentFolder != null) {
                        created = storage.parentFolder.createFile(storage.mimeType, name);
                        if (created != null) storage.document = created;
                    }
                    success = (created != null);
                }
            }
        }
        return success;
    }

    public final FileOutputStream openOutputStream() throws FileNotFoundException {
        // Null in document mode when no StorageAccess was built.
        FileOutputStream ris = null;
        if (external) ris = new FileOutputStream(file);
        else if (storage != null) ris = storage.openOutputStream();
        return ris;
    }

    public final FileInputStream openInputStream () throws FileNotFoundException {
        FileInputStream ris = null;
        if (external) ris = new FileInputStream(file);
        else if (storage != null) {
            ris = storage.openInputStream();
        }
        return ris;
    }

    public final boolean isDirectory () {
        boolean ris = false;
        if (external) ris = file.isDirectory();
        else if (storage != null)
            ris = storage.document != null && storage.document.isDirectory();
        return ris;
    }

    public final String[] list () {
        // Null for an external path that is not a directory and for a document that is missing or
        // not a folder.
        String[] ris = null;
        if (external) ris = file.list();
        else {
            if (storage != null && storage.document != null && storage.document.isDirectory()) {
                DocumentFile[] children = storage.document.listFiles();
                int length = children.length;

                ris = new String[length];

                for (int i = 0; i < length; i++) {
                    ris[i] = children[i].getName();
                }
            }
        }
        return ris;
    }

    public final FileHandle[] listChildren (String ignore) {
        // Returns handles for direct children whose names differ from ignore, or an empty array
        // when the folder cannot be listed.
        ArrayList<FileHandle> ris = new ArrayList<FileHandle>();
        if (external) {
            File[] filesList = file.listFiles();
            int length = filesList == null ? 0 : filesList.length;

            for (int i = 0; i < length; i++) {
                File f = filesList[i];
                if (!f.getName().equals(ignore))
                    ris.add(new FileHandle(context, file, f.getName()));
            }
        } else {
            if (storage != null) {
                DocumentFile[] filesList = null;
                if (storage.document != null) {
                    filesList = storage.document.listFiles();
                }

                int length = filesList == null ? 0 : filesList.length;
                for (int i = 0; i < length; i++) {
                    DocumentFile f = filesList[i];
                    // Children stay in document mode with baseFolder extended by this name; an
                    // empty baseFolder adds no separator, so "" and "roms" give "roms", while "a"
                    // gives "a/roms".
                    if (!f.getName().equals(ignore))
                        ris.add(new FileHandle(context, baseFolder + (baseFolder.equals("") ? "" : File.separator) + name, f.getName(), false));
                }
            }
        }
        return ris.toArray(new FileHandle[ris.size()]);
    }

    public final long length () {
        // 0 when the file is missing or unavailable, so size checks such as DeltaUpdateTask's
        // treat an absent source as too small.
        long ris = 0L;
        if (external) ris = file.length();
        else if (storage != null) {
            if (storage.document != null) ris = storage.document.length();
        }
        return ris;
    }

    public final boolean delete () {
        boolean success = false;
        if (external) {
            success = file.delete();
        } else if (storage != null)
            success = storage.document != null && storage.document.delete();
        return success;
    }

    /**
     * Returns the raw descriptor, opened "rw" and detached, so native code owns it; -1 if opening
     * throws FileNotFoundException.
     */
    public final int getFileDescriptor () {
        int ris = -1;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = null;
            // External files are opened through a file URI built from the path; document mode uses
            // the document's content URI.
            if (external) uri = Uri.parse(file.toURI().toString());
            else if (storage != null) {
                if (storage.document != null) uri = storage.document.getUri();
            }
            // The same "rw" mode is used for every caller, whether the descriptor is read or
            // written.
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "rw");
            ris = pfd.detachFd();
        }
        catch (FileNotFoundException e) { e.printStackTrace(); }
        return ris;
    }

    public final long lastModified () {
        // Stays 0 when no document is available.
        long ris = 0L;
        if (external) ris = file.lastModified();
        else if (storage != null) {
            if (storage.document != null) ris = storage.document.lastModified();
        }
       return ris;
    }
}
