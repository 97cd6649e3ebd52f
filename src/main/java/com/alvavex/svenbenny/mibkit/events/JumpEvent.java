/*
 * Event that carries a target vertical position as a public int.
 */
package com.alvavex.svenbenny.mibkit.events;

public class JumpEvent {
    public int mVerticalPosition;
}
