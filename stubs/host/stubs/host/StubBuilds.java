// Stand-in for the build server's files: makes the build zips, .info files and delta patches that StubServer serves.
package stubs.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.sigpipe.jbsdiff.Diff;

import com.garvanix.cmromdownloader.delta.Native;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The builds of {@code builds.json}, made into files. For each device, builds are taken in date order;
 * the first build's {@code payload.bin} is {@code payloadBytes} pseudo-random bytes from the device's
 * {@code seed}, and each later build changes {@code changedBlocks} small regions of the previous one, so
 * that patches stay small. Each zip holds {@code META-INF/com/android/metadata}, {@code system/build.prop}
 * and {@code payload.bin}, with fixed entry times, so the same data always gives the same bytes.
 *
 * <p>Every build that has a later build of the same device, version and type gets a {@code .info}
 * (same name as the zip with "zip" replaced by "info") describing the patch to the newest such build, named
 * {@code lineage-<version>-<fromDate>-<toDate>-update.delta}; the patch is
 * {@code bsdiff(cleaned(old zip), new zip)}, where the cleaned form is the one the Native stand-in's
 * {@code zipcleaner} writes.
 */
final class StubBuilds {
    /** One generated build. */
    static final class Build {
        final String device;
        final String version;
        final String type;
        final long datetime;
        final String fileName;
        final long size;
        final String md5;

        Build(String device, String version, String type, long datetime, String fileName, long size, String md5) {
            this.device = device;
            this.version = version;
            this.type = type;
            this.datetime = datetime;
            this.fileName = fileName;
            this.size = size;
            this.md5 = md5;
        }
    }

    /** One file that can be served: where it is on disk, its size and MD5. */
    static final class Served {
        final File file;
        final long size;
        final String md5;
        final boolean patch;

        Served(File file, long size, String md5, boolean patch) {
            this.file = file;
            this.size = size;
            this.md5 = md5;
            this.patch = patch;
        }
    }


    private static final DateTimeFormatter BUILD_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT);
    private static final DateTimeFormatter FILE_DATE = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT);

    /** Builds per device, newest first. */
    final Map<String, List<Build>> builds = new LinkedHashMap<String, List<Build>>();
    /** Served files per device, by file name. */
    final Map<String, Map<String, Served>> files = new LinkedHashMap<String, Map<String, Served>>();

    /** Reads {@code buildsJson} and writes every zip, .info and patch under {@code filesDir/<device>/}. */
    StubBuilds(JsonObject buildsJson, File filesDir) throws IOException {
        for (JsonElement deviceElement : buildsJson.getAsJsonArray("devices")) {
            JsonObject device = deviceElement.getAsJsonObject();
            String codename = device.get("codename").getAsString().toLowerCase(Locale.ROOT);
            long seed = device.get("seed").getAsLong();
            int payloadBytes = device.get("payloadBytes").getAsInt();
            File dir = new File(filesDir, codename);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);

            List<JsonObject> entries = new ArrayList<JsonObject>();
            for (JsonElement b : device.getAsJsonArray("builds")) entries.add(b.getAsJsonObject());
            Collections.sort(entries, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Long.compare(epochOf(a), epochOf(b));
                }
            });

            Map<String, Served> served = new LinkedHashMap<String, Served>();
            List<Build> deviceBuilds = new ArrayList<Build>();
            List<byte[]> zips = new ArrayList<byte[]>();
            byte[] payload = null;
            for (int i = 0; i < entries.size(); i++) {
                JsonObject entry = entries.get(i);
                payload = payload == null
                        ? firstPayload(seed, payloadBytes)
                        : changedPayload(payload, seed, i, entry.has("changedBlocks") ? entry.get("changedBlocks").getAsInt() : 0);
                String version = entry.get("version").getAsString();
                String type = entry.get("type").getAsString().toLowerCase(Locale.ROOT);
                LocalDateTime date = LocalDateTime.parse(entry.get("date").getAsString(), BUILD_DATE);
                byte[] zip = buildZip(codename, version, type, date, payload);
                String name = zipName(codename, version, type, date);
                File file = new File(dir, name);
                Files.write(file.toPath(), zip);
                String md5 = md5(zip);
                served.put(name, new Served(file, zip.length, md5, false));
                deviceBuilds.add(new Build(codename, version, type, date.toEpochSecond(ZoneOffset.UTC), name, zip.length, md5));
                zips.add(zip);
            }

            // A patch from each build to the newest build of the same version and type.
            for (int i = 0; i < deviceBuilds.size(); i++) {
                Build from = deviceBuilds.get(i);
                for (int j = deviceBuilds.size() - 1; j > i; j--) {
                    Build to = deviceBuilds.get(j);
                    if (!to.version.equals(from.version) || !to.type.equals(from.type)) continue;
                    byte[] patch = diff(cleaned(served.get(from.fileName).file), zips.get(j));
                    String patchName = patchName(from, to);
                    File patchFile = new File(dir, patchName);
                    Files.write(patchFile.toPath(), patch);
                    String patchMd5 = md5(patch);
                    served.put(patchName, new Served(patchFile, patch.length, patchMd5, true));

                    JsonObject info = new JsonObject();
                    info.add("in", part(from.fileName, from.size, from.md5));
                    info.add("out", part(to.fileName, to.size, to.md5));
                    info.add("update", part(patchName, patch.length, patchMd5));
                    byte[] infoBytes = (info.toString() + "\n").getBytes(StandardCharsets.UTF_8);
                    String infoName = from.fileName.replace("zip", "info");
                    File infoFile = new File(dir, infoName);
                    Files.write(infoFile.toPath(), infoBytes);
                    served.put(infoName, new Served(infoFile, infoBytes.length, md5(infoBytes), false));
                    break;
                }
            }

            Collections.reverse(deviceBuilds);
            builds.put(codename, deviceBuilds);
            files.put(codename, served);
        }
    }

    /** {@code lineage-<version>-<yyyyMMdd>-<type>-<device>-signed.zip}, lower-case. */
    static String zipName(String device, String version, String type, LocalDateTime date) {
        return ("lineage-" + version + "-" + date.format(FILE_DATE) + "-" + type + "-" + device + "-signed.zip")
                .toLowerCase(Locale.ROOT);
    }

    /** {@code lineage-<version>-<fromDate>-<toDate>-update.delta}. */
    static String patchName(Build from, Build to) {
        return "lineage-" + from.version + "-" + fileDate(from.datetime) + "-" + fileDate(to.datetime) + "-update.delta";
    }

    /** The cleaned form of a zip, as the Native stand-in's {@code zipcleaner} writes it. */
    static byte[] cleaned(File zip) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Native.writeCleaned(zip, out);
        return out.toByteArray();
    }

    static String md5(byte[] data) {
        return hex(digest("MD5", data));
    }

    static String sha256(byte[] data) {
        return hex(digest("SHA-256", data));
    }

    static long epochOf(JsonObject buildEntry) {
        return LocalDateTime.parse(buildEntry.get("date").getAsString(), BUILD_DATE).toEpochSecond(ZoneOffset.UTC);
    }

    private static String fileDate(long epochSeconds) {
        return LocalDateTime.ofEpochSecond(epochSeconds, 0, ZoneOffset.UTC).format(FILE_DATE);
    }

    private static JsonObject part(String name, long size, String md5) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("size", size);
        o.addProperty("md5", md5);
        return o;
    }

    private static byte[] firstPayload(long seed, int size) {
        byte[] payload = new byte[size];
        new Random(seed).nextBytes(payload);
        return payload;
    }

    /** The previous payload with {@code blocks} regions of 16 to 256 bytes replaced by 1 to 272 new bytes. */
    private static byte[] changedPayload(byte[] previous, long seed, int buildIndex, int blocks) {
        Random random = new Random(seed * 1000003L + buildIndex);
        byte[] current = previous;
        for (int k = 0; k < blocks; k++) {
            int offset = random.nextInt(current.length);
            int oldLength = Math.min(16 + random.nextInt(241), current.length - offset);
            int newLength = Math.max(1, oldLength + random.nextInt(33) - 16);
            byte[] replacement = new byte[newLength];
            random.nextBytes(replacement);
            byte[] next = new byte[current.length - oldLength + newLength];
            System.arraycopy(current, 0, next, 0, offset);
            System.arraycopy(replacement, 0, next, offset, newLength);
            System.arraycopy(current, offset + oldLength, next, offset + newLength, current.length - offset - oldLength);
            current = next;
        }
        return current;
    }

    private static byte[] buildZip(String device, String version, String type, LocalDateTime date, byte[] payload)
            throws IOException {
        long epoch = date.toEpochSecond(ZoneOffset.UTC);
        String lineageVersion = version + "-" + date.format(FILE_DATE) + "-" + type.toUpperCase(Locale.ROOT) + "-" + device;
        String metadata = "ota-type=BLOCK\n"
                + "post-build=" + lineageVersion + "\n"
                + "post-timestamp=" + epoch + "\n"
                + "pre-device=" + device + "\n";
        String buildProp = "ro.build.date.utc=" + epoch + "\n"
                + "ro.build.user=lineage\n"
                + "ro.product.device=" + device + "\n"
                + "ro.lineage.build.version=" + version + "\n"
                + "ro.lineage.version=" + lineageVersion + "\n"
                + "ro.lineage.releasetype=" + type.toUpperCase(Locale.ROOT) + "\n"
                + "ro.lineage.device=" + device + "\n";

        ByteArrayOutputStream bytes = new ByteArrayOutputStream(payload.length + 4096);
        ZipOutputStream zip = new ZipOutputStream(bytes);
        putDeflated(zip, "META-INF/com/android/metadata", metadata.getBytes(StandardCharsets.UTF_8), date);
        putDeflated(zip, "system/build.prop", buildProp.getBytes(StandardCharsets.UTF_8), date);
        ZipEntry stored = new ZipEntry("payload.bin");
        stored.setMethod(ZipEntry.STORED);
        stored.setSize(payload.length);
        stored.setCompressedSize(payload.length);
        CRC32 crc = new CRC32();
        crc.update(payload);
        stored.setCrc(crc.getValue());
        stored.setTimeLocal(date);
        zip.putNextEntry(stored);
        zip.write(payload);
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    private static void putDeflated(ZipOutputStream zip, String name, byte[] data, LocalDateTime date) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTimeLocal(date);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    private static byte[] diff(byte[] oldBytes, byte[] newBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Diff.diff(oldBytes, newBytes, out);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bsdiff failed", e);
        }
        return out.toByteArray();
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
