/*
 * Immutable request to attach or detach a VerticalDownloadListener for one vertical, with the same
 * identifying arguments as DownloadBinder's addListener and removeListener.
 */
package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.services.download.VerticalDownloadListener;

public class VerticalDownloadListenerEvent {
    /**
     * The constructor's doc gives meanings only to 0 and 1; any other value is stored without a
     * check.
     */
    private final int action;
    /**
     * Concatenated with verticalLink, this gives the key under which DownloadBinder keeps its
     * listener sets.
     */
    private final String issueUrl;
    private final String verticalLink;
    private final VerticalDownloadListener listener;

    /**
     * @param action 0 adds the listener, 1 removes it
     */
    public VerticalDownloadListenerEvent(int action, String issueUrl, String verticalLink, VerticalDownloadListener listener) {
        this.action = action;
        this.issueUrl = issueUrl;
        this.verticalLink = verticalLink;
        this.listener = listener;
    }

    public int getAction() {
        return action;
    }

    public String getIssueUrl() {
        return issueUrl;
    }

    public String getVerticalLink() {
        return verticalLink;
    }

    public VerticalDownloadListener getListener() {
        return listener;
    }
}
