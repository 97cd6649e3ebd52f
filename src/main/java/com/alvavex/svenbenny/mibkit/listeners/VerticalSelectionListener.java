/*
 * Callback that removes a favorite, identified by an issue id and a vertical id.
 */
package com.alvavex.svenbenny.mibkit.listeners;

public interface VerticalSelectionListener {
    void removeFavorite(String issueId, String verticalId);
}
