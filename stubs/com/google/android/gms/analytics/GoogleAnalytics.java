// Stand-in for the Google Analytics SDK entry point: keeps the trackers it made.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();
    public final List<Tracker> trackers = new ArrayList<>();

    public static GoogleAnalytics getInstance(Context context) { return instance; }

    /**
     * Unlike Google Analytics, the tracking id is only logged, not set on the new tracker.
     */
    public Tracker newTracker(String trackingId) {
        Log.d("GoogleAnalytics", "newTracker " + trackingId);
        Tracker tracker = new Tracker();
        trackers.add(tracker);
        return tracker;
    }
}
