// Stand-in for the device's OTA signature check (android.os.RecoverySystem.verifyPackage) under Robolectric.
package stubs.host;

import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Checks a package the way a host without the device's keys can: a package passes when it is an intact
 * zip, that is, it opens as a zip and every entry reads back with its recorded size and CRC. A missing
 * file gives an IOException, as on the device; any other fault a GeneralSecurityException.
 */
@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {

    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener, File deviceCertsZipFile)
            throws IOException, GeneralSecurityException {
        if (!packageFile.isFile()) throw new IOException("no such package: " + packageFile);
        ZipFile zip;
        try {
            zip = new ZipFile(packageFile);
        } catch (IOException e) {
            throw new GeneralSecurityException("not a zip: " + packageFile, e);
        }
        try {
            int total = zip.size();
            int done = 0;
            byte[] buf = new byte[65536];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                long read = 0;
                CRC32 crc = new CRC32();
                InputStream in = zip.getInputStream(entry);
                try {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        crc.update(buf, 0, n);
                        read += n;
                    }
                } finally {
                    in.close();
                }
                if (entry.getSize() >= 0 && read != entry.getSize()) {
                    throw new GeneralSecurityException("entry " + entry.getName() + " has the wrong size");
                }
                if (entry.getCrc() != -1 && crc.getValue() != entry.getCrc()) {
                    throw new GeneralSecurityException("entry " + entry.getName() + " fails its CRC");
                }
                done++;
                if (listener != null && total > 0) listener.onProgress(done * 100 / total);
            }
            if (total == 0) throw new GeneralSecurityException("empty package: " + packageFile);
        } catch (IOException e) {
            throw new GeneralSecurityException("corrupt package: " + packageFile, e);
        } finally {
            zip.close();
        }
    }
}
