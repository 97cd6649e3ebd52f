/*
 * Event that carries one action string; nothing in this class limits its values.
 */
package com.alvavex.svenbenny.mibkit.events;

public class ScrubberEvent {
    public String mAction;
}
