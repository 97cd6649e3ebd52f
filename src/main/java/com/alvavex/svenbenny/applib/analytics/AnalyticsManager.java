/*
 * Fans out every AnalyticsEvent posted on the EventBus to each tracker in list order. The
 * singleton registers itself when the class is first used, so events posted before that point, or
 * while the list is empty, reach no tracker. setTrackers replaces the whole list rather than
 * adding to it.
 */
package com.alvavex.svenbenny.applib.analytics;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class AnalyticsManager {
    private static final AnalyticsManager instance = new AnalyticsManager();
    private List<AnalyticsTracker> trackers = new ArrayList<>();

    private AnalyticsManager() {
        EventBus.getDefault().register(this);
    }

    public static AnalyticsManager getInstance() {
        return instance;
    }

    public List<AnalyticsTracker> getTrackers() {
        return trackers;
    }

    public void setTrackers(List<AnalyticsTracker> trackers) {
        this.trackers = trackers;
    }

    public void onEvent(AnalyticsEvent event) {
        for (AnalyticsTracker tracker : trackers) tracker.track(event);
    }
}
