/*
 * Relays every activity lifecycle callback to each analytics tracker of the AnalyticsManager, and
 * passes activity results on to AppController. The single shared instance keeps no state of its
 * own.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.alvavex.svenbenny.applib.analytics.AnalyticsManager;
import com.alvavex.svenbenny.applib.analytics.AnalyticsTracker;

import java.util.List;

public class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Created eagerly, so getInstance never returns null and needs no locking.
     */
    private static final ActivityCallbacks instance = new ActivityCallbacks();

    public static ActivityCallbacks getInstance() {
        return instance;
    }

    /**
     * The tracker list is fetched again on every callback, so a tracker added later still gets
     * every callback that follows.
     */
    private static List<AnalyticsTracker> trackers() {
        return AnalyticsManager.getInstance().getTrackers();
    }

    /**
     * This is not one of the lifecycle callbacks. Activities must call it themselves, and it hands
     * the result to AppController, which handles only purchase results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppController.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Trackers are called in list order with the same arguments. A tracker that throws stops
        // the ones after it.
        for (AnalyticsTracker t : trackers()) t.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (AnalyticsTracker t : trackers()) t.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (AnalyticsTracker t : trackers()) t.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (AnalyticsTracker t : trackers()) t.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (AnalyticsTracker t : trackers()) t.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (AnalyticsTracker t : trackers()) t.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (AnalyticsTracker t : trackers()) t.onActivityDestroyed(activity);
    }
}
