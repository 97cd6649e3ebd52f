/*
 * Request to unpack the MIB file at one path into the destination directory.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

public class DecompressIssueEvent {
    public String mMIBFilePath;
    public String mDestinationDirectory;
}
