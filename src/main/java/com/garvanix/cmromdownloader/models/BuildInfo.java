package com.garvanix.cmromdownloader.models;

/**
 * One older build shown as a group of the builds list: its name (the build file name), date in
 * epoch seconds and download link.
 */
public class BuildInfo {

    private String name;
    private long date;
    private String linkDownload;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Build date in epoch seconds.
     */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getLinkDownload() {
        return linkDownload;
    }

    public void setLinkDownload(String linkDownload) {
        this.linkDownload = linkDownload;
    }
}
