// Stand-in for the Fabric SDK that starts crash-reporting kits: keeps the kits it started.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    public static final List<Object> kits = new ArrayList<>();

    public static void with(Context context, Object... started) {
        Log.d("Fabric", "with " + Arrays.toString(started));
        kits.addAll(Arrays.asList(started));
    }
}
