package com.garvanix.cmromdownloader.models;

/**
 * One merged change as read by Gson from the changelog server; the field names are the JSON keys.
 */
public class Change {

    /** Merge time, "yyyy-MM-dd HH:mm:ss" in UTC. */
    private String updated;
    private String subject;
    /** Repository name, such as "LineageOS/android_frameworks_base". */
    private String project;
    /** Review number, appended to the review site URL. */
    private String short_id;

    public String getUpdated() {
        return updated;
    }

    public String getSubject() {
        return subject;
    }

    public String getProject() {
        return project;
    }

    public String getShort_id() {
        return short_id;
    }

    /**
     * The changelog line, "subject--project", which ChangelogAdapter splits on "--".
     */
    public String getInfo() {
        return subject + "--" + project;
    }
}
