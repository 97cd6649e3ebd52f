// Stand-in for the Localytics analytics SDK: records every call it receives.
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Localytics {
    public static final List<String> calls = new ArrayList<>();

    /**
     * Calls are only logged and kept; unlike Localytics, no session, upload or push registration
     * happens.
     */
    private static void record(String call) { Log.d("Localytics", call); calls.add(call); }
    public static void integrate(Context context, String appKey) { record("integrate " + appKey); }
    public static void registerPush(String senderId) { record("registerPush " + senderId); }
    public static void setPushDisabled(boolean disabled) { record("setPushDisabled " + disabled); }
    public static void openSession() { record("openSession"); }
    public static void closeSession() { record("closeSession"); }
    public static void upload() { record("upload"); }
    public static void tagScreen(String screen) { record("tagScreen " + screen); }
    public static void tagEvent(String event, Map<String, String> attributes) { record("tagEvent " + event + " " + attributes); }
}
