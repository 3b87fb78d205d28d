// Stand-in for Google Analytics (play-services-analytics), whose implementation is not served
// here: it keeps the trackers the app asks for and sends nothing over the network. Hits go to the
// log (see Tracker.send).
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * The analytics entry point: one per process, handing out trackers.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private int localDispatchPeriod = 1800;
    private boolean advertisingIdCollection = false;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null)
            sInstance = new GoogleAnalytics();

        return sInstance;
    }

    /**
     * Seconds between dispatches of queued hits. Hits are logged as they are sent, so nothing
     * waits for it.
     */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        this.localDispatchPeriod = dispatchPeriodInSeconds;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }

    /**
     * A tracker for the given property id; its hits carry the id as "&tid".
     */
    public Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker();
        tracker.set("&tid", trackingId);
        return tracker;
    }

    /**
     * Sends queued hits at once. Hits are logged as they are sent, so the queue is always empty.
     */
    public void dispatchLocalHits() {
    }
}
