package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker, which is not served: hits are kept, never sent.
 */
public class Tracker {

    private final String trackingId;
    private boolean exceptionReporting;
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Only stores the flag; the library's Tracker installs a crash-reporting uncaught-exception
     * handler.
     */
    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void send(Map<String, String> params) {
        hits.add(params);
    }
}
