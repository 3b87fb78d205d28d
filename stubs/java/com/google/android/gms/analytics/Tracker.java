// Stand-in for Google Analytics (play-services-analytics), whose implementation is not served
// here: a hit is the tracker's own fields plus the hit's map, written to the log. No network.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends hits for one property. Fields set on the tracker (e.g. "&uid", the screen name "&cd")
 * go with every later hit; the hit's own fields win on a clash.
 */
public class Tracker {

    private static final String TAG = "Analytics";

    private final Map<String, String> fields = new HashMap<>();

    Tracker() {
    }

    public synchronized void set(String key, String value) {
        if (value == null)
            fields.remove(key);
        else
            fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        set("&aip", enabled ? null : "1");
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit;
        synchronized (this) {
            hit = new LinkedHashMap<>(fields);
        }
        if (params != null)
            hit.putAll(params);

        Log.i(TAG, "hit " + hit);
    }
}
