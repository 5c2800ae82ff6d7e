package com.garvanix.cmromdownloader.models;

/**
 * One build offered by the update server: its file name, display name, version, download URL,
 * MD5 and build date in epoch seconds.
 */
public class UpdateInfo {

    private String fileName;
    private String name;
    private String version;
    private String downloadUrl;
    private String md5;
    private long date;

    /**
     * Empty entry; the update-list parser fills it through the setters.
     */
    public UpdateInfo() {
    }

    /**
     * @param date epoch seconds
     * @param md5  expected MD5 of the file, or null when unknown
     */
    public UpdateInfo(String fileName, long date, String downloadUrl, String md5) {
        this.fileName = fileName;
        this.date = date;
        this.downloadUrl = downloadUrl;
        this.md5 = md5;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getMD5() {
        return md5;
    }

    /**
     * Build date in epoch seconds.
     */
    public long getDate() {
        return date;
    }

    /**
     * Takes the server's "datetime" text, epoch seconds such as "1528416000". Text that is not a
     * whole number (or null) sets the date to 0.
     */
    public void setDate(String date) {
        long seconds = 0;
        if (date != null) {
            try {
                seconds = Long.parseLong(date.trim());
            } catch (NumberFormatException e) {
                seconds = 0;
            }
        }
        this.date = seconds;
    }
}
