/*
 * Stores an issue path and derives its thumbnail by appending "thumbnail.jpg", so the path needs a
 * trailing separator.
 */
package com.alvavex.svenbenny.applib;

public class LibraryItemInfo {
    private String issuePath;

    public void setIssuePath(String issuePath) {
        this.issuePath = issuePath;
    }

    public String getThumbnailPath() {
        return issuePath + "thumbnail.jpg";
    }
}
