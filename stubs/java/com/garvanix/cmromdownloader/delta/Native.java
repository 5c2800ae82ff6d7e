// Stand-in for the app's JNI delta library (host runs only): the same two calls, written in Java on jbsdiff.
package com.garvanix.cmromdownloader.delta;

import io.sigpipe.jbsdiff.Patch;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Rebuilds a build zip from deltas. Both calls take open file descriptors of this process (each is
 * reached through {@code /proc/self/fd/<n>}; they are left open) and return 1 on success,
 * 0 when reading, cleaning or patching fails, and -1 for a bad argument (unknown mode, descriptor that
 * is not an open regular file).
 *
 * <p><b>Cleaned form of a zip</b> (what {@link #zipcleaner} writes; every delta is made against it):
 * <pre>
 * "CLEANZIP 1\n"                                  (ASCII, 11 bytes)
 * then for each entry of the zip, directories included, in the order of its central directory
 * (the order {@code java.util.zip.ZipFile.entries()} gives):
 *   entry name in UTF-8, "\n"
 *   uncompressed size in decimal ASCII digits (no sign, no leading zeros, "0" for none), "\n"
 *   the entry's uncompressed bytes (exactly that many; none for a directory)
 * </pre>
 * Nothing else: no padding, no trailer. A zip without entries cleans to the first line alone.
 *
 * <p><b>Deltas.</b> A delta is the bsdiff patch (jbsdiff 1.0, {@code Diff.diff(old, new, out)}) from
 * the cleaned form of the old build zip to the new build zip itself, byte for byte:
 * {@code delta = bsdiff(cleaned(oldZip), newZip)}. {@link #deltaprocess2} patches the cleaned form of
 * its source: a source that already starts with the first line above is used as it is (the first delta
 * of a chain reads the output of {@code zipcleaner}); any other source is read as a zip and cleaned
 * first (later deltas of a chain read the zip that the previous delta wrote).
 */
public final class Native {
    /** First line of the cleaned form. */
    public static final String CLEANED_HEADER = "CLEANZIP 1\n";

    private static final byte[] HEADER_BYTES = CLEANED_HEADER.getBytes(StandardCharsets.US_ASCII);

    private Native() {
    }

    /**
     * Writes the cleaned form of the zip read from {@code fdIn} into {@code fdOut}, which is truncated
     * first. Only mode 1 exists.
     */
    public static int zipcleaner(int fdIn, int fdOut, int mode) {
        if (mode != 1) return -1;
        File in = fileOf(fdIn);
        File out = fileOf(fdOut);
        if (in == null || out == null) return -1;
        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
            try {
                writeCleaned(in, os);
            } finally {
                os.close();
            }
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Applies the delta read from {@code fdDelta} to the cleaned form of the source read from
     * {@code fdSource}, writing the rebuilt zip into {@code fdOut}, which is truncated first.
     */
    public static int deltaprocess2(int fdSource, int fdDelta, int fdOut) {
        File source = fileOf(fdSource);
        File delta = fileOf(fdDelta);
        File out = fileOf(fdOut);
        if (source == null || delta == null || out == null) return -1;
        try {
            byte[] old = readAll(source);
            if (!startsWithHeader(old)) {
                ByteArrayOutputStream cleaned = new ByteArrayOutputStream();
                writeCleaned(source, cleaned);
                old = cleaned.toByteArray();
            }
            byte[] patch = readAll(delta);
            OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
            try {
                Patch.patch(old, patch, os);
            } finally {
                os.close();
            }
            return 1;
        } catch (Exception e) {
            // IOException, or jbsdiff's CompressorException / InvalidHeaderException for a bad delta.
            return 0;
        }
    }

    /**
     * Writes the cleaned form (see the class comment) of {@code zip} to {@code out}.
     */
    public static void writeCleaned(File zip, OutputStream out) throws IOException {
        ZipFile zf = new ZipFile(zip);
        try {
            out.write(HEADER_BYTES);
            byte[] buf = new byte[65536];
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                long size = entry.getSize();
                InputStream is = zf.getInputStream(entry);
                try {
                    if (size < 0) {
                        // Size not recorded: read the entry first to learn it.
                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        copy(is, data, buf);
                        writeEntryHeader(out, entry.getName(), data.size());
                        data.writeTo(out);
                    } else {
                        writeEntryHeader(out, entry.getName(), size);
                        long copied = copy(is, out, buf);
                        if (copied != size) {
                            throw new IOException("entry " + entry.getName() + ": " + copied + " bytes, "
                                    + size + " recorded");
                        }
                    }
                } finally {
                    is.close();
                }
            }
        } finally {
            zf.close();
        }
    }

    private static void writeEntryHeader(OutputStream out, String name, long size) throws IOException {
        out.write(name.getBytes(StandardCharsets.UTF_8));
        out.write('\n');
        out.write(Long.toString(size).getBytes(StandardCharsets.US_ASCII));
        out.write('\n');
    }

    private static long copy(InputStream in, OutputStream out, byte[] buf) throws IOException {
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }

    private static boolean startsWithHeader(byte[] data) {
        if (data.length < HEADER_BYTES.length) return false;
        for (int i = 0; i < HEADER_BYTES.length; i++) {
            if (data[i] != HEADER_BYTES[i]) return false;
        }
        return true;
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(file.length(), Integer.MAX_VALUE - 8));
            copy(in, out, new byte[65536]);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The file open under descriptor {@code fd} in this process, or null when it is not an open
     * regular file. A file deleted since it was opened is still reached through its /proc entry.
     */
    private static File fileOf(int fd) {
        if (fd < 0) return null;
        Path link = Paths.get("/proc/self/fd/" + fd);
        try {
            Path target = Files.readSymbolicLink(link);
            if (Files.isRegularFile(target)) return target.toFile();
            if (Files.isRegularFile(link)) return link.toFile();
        } catch (IOException | UnsupportedOperationException e) {
            return null;
        }
        return null;
    }
}
