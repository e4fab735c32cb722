/*
 * Stand-in for Google Analytics' Tracker: it adds the tracking id and the current screen name to
 * each hit and logs it. Nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> logged = new HashMap<>(hit);
        logged.put("tid", trackingId);
        if (screenName != null) {
            logged.put("cd", screenName);
        }
        Log.i(TAG, logged.toString());
    }
}
