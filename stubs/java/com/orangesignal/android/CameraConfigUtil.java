// Stands in for the OrangeSignal camera library (not served): only what CameraActivity calls.
package com.orangesignal.android;

/**
 * Settings of the camera library.
 */
public final class CameraConfigUtil {

    private CameraConfigUtil() {
    }

    /**
     * The replacement writes no debug output, so there is nothing to turn on or off.
     */
    public static void setDebug(boolean debug) {
    }
}
