/*
 * Event that carries one integer zone in a public field.
 */
package com.alvavex.svenbenny.mibkit.events;

public class HotZoneEvent {
    public int mZone;
}
