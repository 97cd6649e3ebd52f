/*
 * Forwards analytics to Localytics. The constructor integrates the SDK and either registers for
 * push with the sender id or turns push off. Sessions follow resume and pause, each followed by an
 * upload. Screen tags and ordinary events are sent through different calls.
 */
package com.alvavex.svenbenny.applib.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.localytics.android.Localytics;

// The session is open while an activity is resumed; each open and close is uploaded.
public class LocalyticsAnalyticsTracker implements AnalyticsTracker {
    public LocalyticsAnalyticsTracker(Context appContext, String key, String senderId, boolean pushEnabled) {
        Localytics.integrate(appContext, key);
        // When pushEnabled is false the sender id is never used.
        if (pushEnabled) Localytics.registerPush(senderId);
        else Localytics.setPushDisabled(true);
    }

    @Override public void onActivityCreated(Activity activity, Bundle bundle) { }
    @Override public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) {
        // A session is opened on every resume and closed on every pause, so moving between
        // activities closes one session and opens the next. The upload after each change sends the
        // data at once.
        Localytics.openSession();
        Localytics.upload();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Localytics.closeSession();
        Localytics.upload();
    }

    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
    @Override public void onActivityDestroyed(Activity activity) { }

    @Override
    public void track(AnalyticsEvent event) {
        // Screen tags are sent without the event's parameters; only the description path passes
        // mParameters.
        if (event.mScreenTag != null) Localytics.tagScreen(event.mScreenTag);
        else Localytics.tagEvent(event.mEventDescription, event.mParameters);
    }
}
