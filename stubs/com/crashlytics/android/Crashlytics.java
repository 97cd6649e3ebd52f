// Stand-in for the Crashlytics crash-reporting kit: keeps the keys it was given.
package com.crashlytics.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
    public static final Map<String, String> keys = new HashMap<>();

    /**
     * Keys are never attached to crash reports.
     */
    public static void setString(String key, String value) { Log.d("Crashlytics", key + "=" + value); keys.put(key, value); }
}
