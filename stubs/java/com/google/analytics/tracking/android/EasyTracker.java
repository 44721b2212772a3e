// Stand-in for the Google Analytics v2 client (not served): keeps hits in memory.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {

    private static final EasyTracker sInstance = new EasyTracker();

    private final Tracker mTracker = new Tracker();

    public static EasyTracker getInstance() {
        return sInstance;
    }

    public void setContext(Context context) {
    }

    public Tracker getTracker() {
        return mTracker;
    }
}
