/*
 * Event object that carries a single position in its public mPosition field.
 */
package com.alvavex.svenbenny.mibkit.events;

public class DoubleTapEvent {
    public int mPosition;
}
