// Stand-in for the Fabric SDK that starts crash-reporting kits: keeps the kits it started.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {
    public static final List<Object> kits = new ArrayList<>();

    /**
     * Kits are only kept, never initialised.
     */
    public static void with(Context context, Object... started) { Collections.addAll(kits, started); Log.d("Fabric", "kits " + kits); }
}
