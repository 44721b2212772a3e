// Stand-in for the Google Analytics v2 client (not served): keeps hits in memory.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps every hit in the static lists below, oldest first, for tests to read (and clear).
 */
public class Tracker {

    /** Screen names given to trackView. */
    public static final List<String> PAGE_VIEWS = Collections.synchronizedList(new ArrayList<String>());

    /** Events given to trackEvent, each {category, action, label, value}. */
    public static final List<String[]> EVENTS = Collections.synchronizedList(new ArrayList<String[]>());

    public void trackView(String appScreen) {
        PAGE_VIEWS.add(appScreen);
    }

    public void trackEvent(String category, String action, String label, long value) {
        EVENTS.add(new String[] {category, action, label, String.valueOf(value)});
    }
}
