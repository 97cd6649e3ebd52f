package com.alvavex.svenbenny.applib.analytics;

import android.app.Application;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

/**
 * A tracker both receives analytics events and is told of each activity's lifecycle steps.
 */
public interface AnalyticsTracker extends Application.ActivityLifecycleCallbacks {
    void track(AnalyticsEvent event);
}
