// Stand-in for the Google Analytics hit builders: screen view, event and purchase item.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    static class Hit {
        private final Map<String, String> hit = new HashMap<>();

        Hit(String type) { put("&t", type); }

        /**
         * Unlike the Google Analytics builders, every value set here is also written to the debug
         * log.
         */
        void put(String key, String value) { Log.d("HitBuilders", key + "=" + value); hit.put(key, value); }
        public Map<String, String> a() { return new HashMap<>(hit); }
    }

    public static class a_2 extends Hit {
        public a_2() { super("screenview"); }
    }

    public static class b_2 extends Hit {
        public b_2() { super("event"); }
        public b_2 a(String action) { put("&ea", action); return this; }
        public b_2 b(String category) { put("&ec", category); return this; }
        public b_2 c(String label) { put("&el", label); return this; }
    }

    public static class d_2 extends Hit {
        public d_2() { super("item"); }
        public d_2 a(String transactionId) { put("&ti", transactionId); return this; }
        public d_2 a(double price) { put("&ip", "" + price); return this; }
        public d_2 b(String currency) { put("&cu", currency); return this; }
        public d_2 a(long quantity) { put("&iq", "" + quantity); return this; }
    }
}
