// Stand-in for the measurement agent's SDK (obfuscated class): records every call it receives.
package com.a.a.b;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class e {
    private static final e agent = new e();
    public final List<String> calls = new ArrayList<>();

    public static e a(Context context) { return agent; }
    public static e a() { return agent; }

    private void record(String call) { Log.d("Agent", call); calls.add(call); }
    public void a(String appKey, String oemAppKey) { record("configure " + appKey + " " + oemAppKey); }
    public void b(boolean debug) { record("debug " + debug); }
    public void a(boolean reporting) { record("reporting " + reporting); }
    public void a(int timeout) { record("timeout " + timeout); }
    public void c(Activity activity) { record("resume " + activity.getLocalClassName()); }
    public void b() { record("pause"); }
    public void d(String state) { record("state " + state); }
    public void a(String action, Hashtable data) { record("action " + action + " " + data); }
    public void a(String link, String linkType, String name, Hashtable data, Object extra) { record("link " + link + " " + linkType + " " + name + " " + data); }
}
