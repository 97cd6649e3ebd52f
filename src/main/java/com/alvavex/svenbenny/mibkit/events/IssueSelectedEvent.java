/*
 * Event that carries one issue GUID string in a public field.
 */
package com.alvavex.svenbenny.mibkit.events;

public class IssueSelectedEvent {
    public String mIssueGUID;
}
