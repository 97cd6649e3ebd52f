/*
 * Data for one analytics hit: a non-null mScreenTag marks a screen view, otherwise the description
 * names the event; the parameters map starts empty.
 */
package com.alvavex.svenbenny.mibkit.events;

import java.util.HashMap;

public class AnalyticsEvent {
    public String mEventDescription;
    public String mScreenTag;
    public HashMap<String, String> mParameters = new HashMap<>();
}
