/*
 * Marker event with no data; posting an instance of the type is the whole message.
 */
package com.alvavex.svenbenny.mibkit.events;

public class LongPressEvent {
}
