/*
 * Forwards analytics to Flurry. The agent is initialised once with the given key, and a session
 * starts when any activity starts and ends when it stops. Each tracked event is logged under a
 * single name together with its parameters.
 */
package com.alvavex.svenbenny.applib.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.flurry.android.FlurryAgent;

// A session per started activity; a screen tag is logged as an event of that name.
public class FlurryAnalyticsTracker implements AnalyticsTracker {
    public FlurryAnalyticsTracker(Context appContext, String key) {
        // This must run before any session or event call reaches FlurryAgent, so the tracker is
        // built with the application context and key.
        FlurryAgent.init(appContext, key);
    }

    @Override public void onActivityCreated(Activity activity, Bundle bundle) { }
    @Override public void onActivityStarted(Activity activity) { FlurryAgent.onStartSession(activity); }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { FlurryAgent.onEndSession(activity); }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
    @Override public void onActivityDestroyed(Activity activity) { }

    @Override
    public void track(AnalyticsEvent event) {
        // A screen tag wins over the description: an event with tag "Cover" and description "Issue
        // Opened" is logged as "Cover", and its parameters are sent in both cases.
        FlurryAgent.logEvent(event.mScreenTag != null ? event.mScreenTag : event.mEventDescription, event.mParameters);
    }
}
