/*
 * Holds one destination string in a public, mutable field that callers set directly.
 */
package com.alvavex.svenbenny.mibkit.events;

public class InternalLinkEvent {
    public String mDestination;
}
