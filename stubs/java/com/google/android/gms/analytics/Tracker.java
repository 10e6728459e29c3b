/*
 * Stand-in for Google Analytics for Android (play-services-analytics, not served by the reachable
 * registries): only the members that the project's own code calls. Hits go to the Android log.
 */
package com.google.android.gms.analytics;

import android.util.Log;
import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) { this.trackingId = trackingId; }

    public void send(Map<String, String> params) { Log.i("GoogleAnalytics", trackingId + " " + params); }
}
