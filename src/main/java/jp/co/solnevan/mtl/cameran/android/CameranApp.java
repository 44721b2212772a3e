package jp.co.solnevan.mtl.cameran.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

import calvizo.core.util.DisplayUtil;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.jni.JniShaderCode;
import jp.co.solnevan.mtl.cameran.android.manager.gcm.GCMManager;
import jp.co.solnevan.mtl.cameran.android.pref.AppPref;

/**
 * Process-wide values read by every screen, set once at launch.
 */
public class CameranApp extends Application {

    /** Name of the app's folder on external storage. */
    public static String APP_NAME;
    public static String APP_VERSION_NAME;
    public static boolean IS_DEBUGGABLE;
    public static float DISPLAY_DENSITY_ACT;
    public static int WINDOW_WIDTH;
    public static JniShaderCode ShaderCodes;

    /** Manifest meta-data holding the API base URL; a system property of the same name overrides it. */
    private static final String META_API_BASE_URL = "api_base_url";

    @Override
    public void onCreate() {
        super.onCreate();
        APP_NAME = getString(R.string.app_name);
        try {
            APP_VERSION_NAME = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            APP_VERSION_NAME = "";
        }
        IS_DEBUGGABLE = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        DISPLAY_DENSITY_ACT = metrics.density;
        WINDOW_WIDTH = metrics.widthPixels;
        ShaderCodes = new JniShaderCode();
        ApiConstants.BASE_URL = System.getProperty(META_API_BASE_URL, readMetaData(META_API_BASE_URL));

        new AppPref(this).addBootTimes();
        GCMManager.init(this);
    }

    public static int dipToPx(Context context, int dip) {
        return DisplayUtil.dipToPx(context, dip);
    }

    /**
     * Side of the square GL render: the thumbnail size for the thumbnail pass, else the shorter
     * side of the display.
     */
    public static int getRenderSize(Context context, boolean thumb) {
        if (thumb) {
            return dipToPx(context, 48);
        }
        return Math.min(DisplayUtil.getDisplayWidth(context), DisplayUtil.getDisplayHeight(context));
    }

    private String readMetaData(String name) {
        try {
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta == null ? null : meta.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
