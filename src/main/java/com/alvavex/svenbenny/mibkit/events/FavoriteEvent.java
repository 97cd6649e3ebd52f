/*
 * Mutable event that holds an issue id, a vertical id, a vertical position and an mType.
 */
package com.alvavex.svenbenny.mibkit.events;

public class FavoriteEvent {
    public int mType;
    public String mIssueID;
    public String mVerticalID;
    public int mVerticalPosition;
}
