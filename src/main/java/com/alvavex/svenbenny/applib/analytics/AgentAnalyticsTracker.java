/*
 * Passes the app keys to the object returned by com.a.a.b.e.a(appContext), makes calls on that
 * object for each activity in onActivityResumed and onActivityPaused, and routes each
 * AnalyticsEvent in track() to one of several calls on it. The other lifecycle callbacks do
 * nothing.
 */
package com.alvavex.svenbenny.applib.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

import java.util.Hashtable;
import java.util.Map;

public class AgentAnalyticsTracker implements AnalyticsTracker {
    public AgentAnalyticsTracker(Context appContext, String appKey, String oemAppKey) {
        com.a.a.b.e agent = com.a.a.b.e.a(appContext);
        agent.a(appKey, oemAppKey);
        agent.b(false);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        com.a.a.b.e agent = com.a.a.b.e.a(activity);
        agent.a(true);
        agent.a(10000);
        agent.c(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        com.a.a.b.e.a(activity).b();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void track(AnalyticsEvent event) {
        // "Article Viewed" events return before any call on the agent, while
        // GoogleAnalyticsTracker skips "Article Entered" instead.
        if ("Article Viewed".equals(event.mEventDescription)) return; // not tracked
        com.a.a.b.e agent = com.a.a.b.e.a();
        // Hashtable rejects null keys and values with a NullPointerException, so a parameter map
        // holding a null value makes track() throw here.
        Hashtable paramHashtable = new Hashtable();
        for (Map.Entry<String, String> stringStringEntry : event.mParameters.entrySet()) {
            paramHashtable.put(stringStringEntry.getKey(), stringStringEntry.getValue());
        }
        // A screen tag takes precedence over the description: an event with a screen tag and the
        // description "Link Area" reaches only the d() call.
        if (event.mScreenTag != null) {
            agent.d(event.mScreenTag);
        } else {
            // The description is the receiver here, so an event with no screen tag and a null
            // description throws a NullPointerException.
            if (event.mEventDescription.equals("Link Area")) {
                agent.a(event.mParameters.get("link"), "o", event.mParameters.get("link type"), paramHashtable, null);
            } else {
                if ("Article Entered".equals(event.mEventDescription)) {
                    // Article Entered events pass the "article" parameter, not the description, as
                    // the first argument.
                    agent.a(event.mParameters.get("article"), paramHashtable);
                } else {
                    agent.a(event.mEventDescription, paramHashtable);
                }
            }
        }
    }
}
