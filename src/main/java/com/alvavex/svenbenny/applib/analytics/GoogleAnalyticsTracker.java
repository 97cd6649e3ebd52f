/*
 * Sends AnalyticsEvents through a Google Analytics Tracker built from the tracking ID. The
 * constructor builds one tracker from the application context, and onActivityResumed builds a new
 * one for the same ID on every resume, so track() always uses the most recently built tracker.
 * track() first separates screen events (screen tag set) from other events, then picks each hit's
 * contents by matching the description against fixed strings. The other lifecycle callbacks do
 * nothing.
 */
package com.alvavex.svenbenny.applib.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

import java.util.Map;

public class GoogleAnalyticsTracker implements AnalyticsTracker {
    /**
     * Kept so that onActivityResumed can build a new tracker for the same ID.
     */
    private final String trackingId;
    /**
     * Not final because onActivityResumed reassigns it.
     */
    private Tracker tracker;

    public GoogleAnalyticsTracker(Context appContext, String trackingId) {
        this.trackingId = trackingId;
        tracker = GoogleAnalytics.getInstance(appContext.getApplicationContext()).newTracker(trackingId);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Replaces the tracker on every resume, and the previous instance is dropped.
        tracker = GoogleAnalytics.getInstance(activity.getApplicationContext()).newTracker(trackingId);
    }

    @Override
    public void onActivityPaused(Activity activity) {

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
        if ("Article Entered".equals(event.mEventDescription)) return; // not tracked
        // A screen tag takes precedence, so a tagged event is never sent through any of the
        // description branches below.
        if (event.mScreenTag != null) {
            tracker.a(event.mScreenTag); // sets the "current screen"
            tracker.a(new HitBuilders.a_2().a()); // sends the "current screen"
        } else {
            Map<String, String> hit;
            if ("Item purchased".equals(event.mEventDescription)) {
                // custom parsing for purchases
                String id = event.mParameters.get("issue");
                // Double.valueOf throws a NullPointerException when "price" is missing and a
                // NumberFormatException when it is not numeric, for example "1,99", so the hit is
                // never sent in those cases.
                String amount = event.mParameters.get("price");
                String currency = event.mParameters.get("currency");
                // Unlike the other branches, this one passes the built result straight to the
                // tracker and does not use the hit variable. The literal 1L is passed along with
                // the id, amount and currency.
                tracker.a(new HitBuilders.d_2()
                        .a(id)
                        .a(Double.valueOf(amount))
                        .b(currency)
                        .a(1L)
                        .a());
            } else if ("Article Viewed".equals(event.mEventDescription)) {
                // Article Viewed, Video Played, Vertical Bookmarked and Link Area each first pass
                // "Reading" through the same single-string call that the screen branch makes with
                // the screen tag.
                tracker.a("Reading");
                // Each event hit carries the "issue" parameter, the description and a third value
                // that depends on the branch: "article" here, "video id", "article" again, or
                // "link". A missing parameter is passed as null.
                hit = new HitBuilders.b_2()
                        .b(event.mParameters.get("issue"))
                        .a(event.mEventDescription)
                        .c(event.mParameters.get("article"))
                        .a();
                tracker.a(hit);
            } else if ("Video Played".equals(event.mEventDescription)) {
                tracker.a("Reading");
                // The third value is the "video id" parameter.
                hit = new HitBuilders.b_2()
                        .b(event.mParameters.get("issue"))
                        .a(event.mEventDescription)
                        .c(event.mParameters.get("video id"))
                        .a();
                tracker.a(hit);
            } else if ("Vertical Bookmarked".equals(event.mEventDescription)) {
                tracker.a("Reading");
                // Apart from the description, this matches the Article Viewed branch.
                hit = new HitBuilders.b_2()
                        .b(event.mParameters.get("issue"))
                        .a(event.mEventDescription)
                        .c(event.mParameters.get("article"))
                        .a();
                tracker.a(hit);
            } else if ("Link Area".equals(event.mEventDescription)) {
                tracker.a("Reading");
                // The third value is the "link" parameter.
                hit = new HitBuilders.b_2()
                        .b(event.mParameters.get("issue"))
                        .a(event.mEventDescription)
                        .c(event.mParameters.get("link"))
                        .a();
                tracker.a(hit);
            } else if ("Issue Opened".equals(event.mEventDescription)) {
                // Issue Opened sends no third value and makes no "Reading" call beforehand.
                hit = new HitBuilders.b_2()
                        .b(event.mParameters.get("issue"))
                        .a(event.mEventDescription)
                        .a();
                tracker.a(hit);
            } else {
                // generic event tracking
                hit = new HitBuilders.b_2()
                        .b(event.mParameters.get("issue"))
                        .a(event.mEventDescription)
                        .c(event.mParameters.get("article"))
                        .a();
                // Every other description lands here, including a null one, because all the
                // comparisons above are constant-first equals calls.
                tracker.a(hit);
            }
        }
    }
}
