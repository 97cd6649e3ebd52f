/*
 * Immutable carrier for the same six values, in the same order, that DownloadBinder.startDownload
 * takes as parameters, so one object can describe a complete vertical download request.
 */
package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.services.download.VerticalDownloadListener;

public class DownloadVerticalEvent {
    /**
     * DownloadBinder concatenates issueUrl with verticalLink, and the result is both its map key
     * and the URL it opens.
     */
    private final String issueUrl;
    private final String userAgent;
    private final String downloadDirectory;
    private final String verticalLink;
    private final VerticalDownloadListener listener;
    /**
     * In DownloadBinder a larger priority is taken from the queue sooner; equal priorities have no
     * defined order.
     */
    private final int priority;

    public DownloadVerticalEvent(String issueUrl, String userAgent, String downloadDirectory, String verticalLink, VerticalDownloadListener listener, int priority) {
        this.issueUrl = issueUrl;
        this.userAgent = userAgent;
        this.downloadDirectory = downloadDirectory;
        this.verticalLink = verticalLink;
        this.listener = listener;
        this.priority = priority;
    }

    public String getIssueUrl() {
        return issueUrl;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getDownloadDirectory() {
        return downloadDirectory;
    }

    public String getVerticalLink() {
        return verticalLink;
    }

    public VerticalDownloadListener getListener() {
        return listener;
    }

    public int getPriority() {
        return priority;
    }
}
