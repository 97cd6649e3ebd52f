// Stand-in for the Google Analytics tracker: keeps every hit it was sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> hits = new ArrayList<>();
    private String screen;

    public void a(String screenName) { Log.d("Tracker", "screen " + screenName); screen = screenName; }

    public void a(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        if (screen != null) sent.put("&cd", screen);
        Log.d("Tracker", "send " + sent);
        // Hits are only kept here; unlike Google Analytics, nothing is dispatched.
        hits.add(sent);
    }
}
