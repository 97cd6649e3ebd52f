// Stand-in for the Flurry analytics SDK: records every call it receives.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    public static final List<String> calls = new ArrayList<>();

    /**
     * Calls are only logged and kept here; unlike Flurry, nothing is reported.
     */
    private static void record(String call) { Log.d("FlurryAgent", call); calls.add(call); }
    public static void init(Context context, String apiKey) { record("init " + apiKey); }
    public static void onStartSession(Context context) { record("onStartSession " + context.getClass().getSimpleName()); }
    public static void onEndSession(Context context) { record("onEndSession " + context.getClass().getSimpleName()); }
    public static void logEvent(String eventId, Map<String, String> parameters) { record("logEvent " + eventId + " " + parameters); }
}
