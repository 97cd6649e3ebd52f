/*
 * IssueActivity only installs the reader when both flags are true and the path matches its main
 * issue path.
 */
package com.alvavex.svenbenny.mibkit.events;

public class DecompressEvent {
    public boolean isDone;
    public boolean result;
    public String mDecompressPath;
}
