// Stand-in for the Google Analytics v2 client (not served): keeps hits in memory.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics sInstance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return sInstance;
    }

    public void setDefaultTracker(Tracker tracker) {
    }

    public void setDebug(boolean debug) {
    }
}
