/*
 * Fields for a request to open another issue; IssueActivity stacks a reader for mMIBPath and
 * starts it at the given vertical and block.
 */
package com.alvavex.svenbenny.applib.events;

public class LoadNewMIBEvent {
    public String mMIBPath;
    public String mStartVerticalId;
    public String mStartBlockId;
}
