package calvizo.sds.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import calvizo.core.exception.R2SystemException;
import calvizo.core.util.ApplicationUtil;

/**
 * Device registration and update check, run from a screen's onStart. The device is registered
 * once under a generated id, and each check records the app version it last saw.
 */
public class NotificationUtil {

    private static final String PREFS_NAME = "calvizo_sds";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_VERSION_NAME = "version_name";

    protected NotificationUtil() {
    }

    public static void check(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // 端末登録
        if (prefs.getString(KEY_DEVICE_ID, null) == null) {
            editor.putString(KEY_DEVICE_ID, UUID.randomUUID().toString());
        }
        // 情報更新確認
        try {
            String versionName = ApplicationUtil.getVersionName(activity);
            if (versionName != null && !versionName.equals(prefs.getString(KEY_VERSION_NAME, null))) {
                editor.putString(KEY_VERSION_NAME, versionName);
            }
        } catch (R2SystemException e) {
            // version unknown: nothing to record
        }
        editor.commit();
    }
}
