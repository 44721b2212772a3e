package jp.co.solnevan.mtl.cameran.android.util;

import android.content.Context;
import android.os.Build;

/**
 * Device facts for the support mail and the camera setup.
 */
public class DeviceUtil {

    private DeviceUtil() {
    }

    public static String getModelName() {
        return Build.MODEL;
    }

    /**
     * Kernel release, e.g. "3.4.0".
     */
    public static String getKernelVersion() {
        return System.getProperty("os.version");
    }

    /**
     * Radio firmware version; null when the device doesn't report one.
     */
    public static String getBaseBandVersion(Context context) {
        return Build.getRadioVersion();
    }

    public static String getFingerPrint() {
        return Build.FINGERPRINT;
    }

    /**
     * True on Amazon Kindle Fire models (model names "Kindle Fire..." or "KF...").
     */
    public static boolean isKindleFire() {
        return "Amazon".equals(Build.MANUFACTURER)
                && (Build.MODEL.startsWith("Kindle Fire") || Build.MODEL.startsWith("KF"));
    }
}
