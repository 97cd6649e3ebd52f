/*
 * Reads two optional integers, interpolator and type, from a transition object; missing or
 * non-numeric values become 0 through optInt.
 */
package com.alvavex.svenbenny.mibkit.model;

import org.json.JSONObject;

public class TransitionSpec {
    private final int interpolatorType;
    private final int transitionType;

    public TransitionSpec(JSONObject json) {
        interpolatorType = json.optInt("interpolator");
        transitionType = json.optInt("type");
    }

    public int getInterpolatorType() {
        return interpolatorType;
    }

    public int getTransitionType() {
        return transitionType;
    }
}
