package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Storage Access Framework backend of FileHandle: the entry name inside baseFolder under the
 * document tree the user granted (pref "uriTreeSDCardLabel"). Missing folders of baseFolder are
 * created on the way down.
 */
final class StorageAccess {

    /** The entry itself; null while it does not exist. */
    DocumentFile document;
    /** The folder that holds the entry; null without a granted tree. */
    DocumentFile parentFolder;
    /** Type used when the entry is created as a file. */
    String mimeType;
    private final Context context;
    private final boolean treeRoot;

    StorageAccess(Context context, String baseFolder, String name) {
        this.context = context;
        this.mimeType = name != null && name.toLowerCase(Locale.US).endsWith(".zip")
                ? "application/zip" : "application/octet-stream";
        DocumentFile folder = null;
        String treeUri = PreferenceManager.getDefaultSharedPreferences(context).getString("uriTreeSDCardLabel", null);
        if (treeUri != null) {
            try {
                folder = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
            } catch (IllegalArgumentException e) {
                // The stored URI is not a document tree.
                e.printStackTrace();
                folder = null;
            }
        }
        boolean atTreeRoot = true;
        if (folder != null && baseFolder != null) {
            for (String segment : baseFolder.split("/")) {
                if (segment.length() == 0) continue;
                atTreeRoot = false;
                DocumentFile next = folder.findFile(segment);
                if (next == null) next = folder.createDirectory(segment);
                else if (!next.isDirectory()) next = null;
                folder = next;
                if (folder == null) break;
            }
        }
        this.parentFolder = folder;
        this.treeRoot = atTreeRoot;
        if (folder != null && name != null && name.length() > 0) document = folder.findFile(name);
    }

    /**
     * True when the entry sits directly in the granted tree (empty baseFolder).
     */
    boolean isTreeRoot() {
        return treeRoot && parentFolder != null;
    }

    /**
     * Whether the parent folder already has an entry with this name.
     */
    boolean containsFile(String fileName) {
        return parentFolder != null && parentFolder.findFile(fileName) != null;
    }

    /**
     * Writes the document from its start, dropping any old content.
     */
    FileOutputStream openOutputStream() throws FileNotFoundException {
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(documentUri(), "wt");
        if (pfd == null) throw new FileNotFoundException("Cannot open " + documentUri() + " for writing");
        return new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
    }

    FileInputStream openInputStream() throws FileNotFoundException {
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(documentUri(), "r");
        if (pfd == null) throw new FileNotFoundException("Cannot open " + documentUri() + " for reading");
        return new ParcelFileDescriptor.AutoCloseInputStream(pfd);
    }

    private Uri documentUri() throws FileNotFoundException {
        if (document == null) throw new FileNotFoundException("No such document");
        return document.getUri();
    }
}
