/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): send() logs the hit with the
 * tracking id and screen name instead of sending it, and sends nothing in dry run.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new TreeMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void enableExceptionReporting(boolean enable) {
        fields.put("&exr", enable ? "1" : "0");
    }

    public void send(Map<String, String> params) {
        if (analytics.isDryRun()) {
            return;
        }
        Map<String, String> hit = new TreeMap<String, String>(fields);
        hit.putAll(params);
        Log.i(GoogleAnalytics.TAG, "Sending hit: " + hit);
    }
}
