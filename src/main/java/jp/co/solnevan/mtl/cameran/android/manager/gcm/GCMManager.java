/*
 * Keeps the user's push-notification opt-in flag and the GCM registration ID in a private
 * SharedPreferences file, and brings GCM registration in line with that flag. init reads both
 * values, then registers when the user accepts but no ID is stored, or unregisters when the user
 * declines but an ID remains. register checks the device and manifest first, reports an
 * unsupported setup to analytics and stops, and sends a registration request only when no ID is
 * stored. register never saves an ID itself, so the stored ID is only what was written through
 * setRegistrationId.
 */
package jp.co.solnevan.mtl.cameran.android.manager.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;
import jp.co.solnevan.mtl.cameran.android.util.GoogleAnalyticsUtil;

/**
 * GCM管理クラス
 * 
 */
public class GCMManager {

    /**
     * Name of the preference file that getPrefs opens in private mode; every getter and setter
     * here reads or writes through it.
     */
    public static final String PREFS_NAME_C2DM = "GCM";
    public static final String KEY_ACCEPT = "ACCEPT";
    public static final String KEY_REGISTRATION_ID = "REGISTRATION_ID";

    /**
     * constructor.
     */
    private GCMManager() {

    }

    /**
     * 初期化する
     */
    public static void init(Context context) {
        UserInfoManager im = UserInfoManager.getInstance(context);
        im.isCameranSignUp();

        // Four cases: accept with a null ID registers, decline with a stored ID unregisters, and
        // the other two do nothing. On a fresh install the flag defaults to true and the ID is
        // null, so register runs.
        boolean isReceiveSteteOn = getReceiveState(context);
        String regId = getRegistrationId(context);
        if (isReceiveSteteOn && regId == null) {
            register(context);
        } else if (!isReceiveSteteOn && regId != null) {
            unRegister(context);
        }

    }

    /**
     * GCM（Google Cloud Messaging）に登録処理を行う
     */
    public static void register(Context context) {

        // The opt-in flag is checked again here, so a direct call from elsewhere still does
        // nothing once the user has declined.
        if (getReceiveState(context)) {
            UserInfoManager im = UserInfoManager.getInstance(context);
            im.isCameranSignUp();

            // 端末とマニフェストを確認
            try {
                // checkDevice throws UnsupportedOperationException when the device cannot use GCM,
                // and checkManifest throws IllegalStateException when the manifest lacks the GCM
                // entries; both handlers log the device model to analytics and return without
                // registering.
                GCMRegistrar.checkDevice(context);
                GCMRegistrar.checkManifest(context);
            } catch (UnsupportedOperationException e) {
                // プッシュ非対応デバイス
                GoogleAnalyticsUtil ga = new GoogleAnalyticsUtil(context);
                ga.trackEvent("異常系", "プッシュ通知非対応", Build.MODEL, -1L);
                return;
            } catch (IllegalStateException e) {
                // プッシュについてのAndroidManifest.xmlの記述が不備
                GoogleAnalyticsUtil ga = new GoogleAnalyticsUtil(context);
                ga.trackEvent("異常系", "プッシュ通知非対応", Build.MODEL, -1L);
                return;
            }
            String regId = getRegistrationId(context);
            // TextUtils.isEmpty treats both null and "" as not registered, so an empty stored ID
            // also triggers a new request.
            if (TextUtils.isEmpty(regId)) {
                GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
            }
        }
    }

    /**
     * register の解除処理を行う
     */
    public static void unRegister(Context context) {
        // The stored ID is left in place here; removing it needs a separate call to
        // removeRegistrationId.
        GCMRegistrar.unregister(context);
    }

    /**
     * 登録IDを取得する
     */
    public static String getRegistrationId(Context context) {
        return getPrefs(context).getString(KEY_REGISTRATION_ID, null);
    }

    /**
     * 登録IDをセットする
     */
    public static void setRegistrationId(Context context, String id) {
        getPrefs(context).edit().putString(KEY_REGISTRATION_ID, id).commit();
    }

    /**
     * 登録IDを削除する
     */
    public static void removeRegistrationId(Context context) {
        getPrefs(context).edit().remove(KEY_REGISTRATION_ID).commit();
    }

    /**
     * プッシュ通知受信状態を返す<br>
     * ユーザがプッシュ通知を受信可能な状態にしているかどうか
     */
    public static boolean getReceiveState(Context context) {
        // A missing key defaults to true, so a user who never changed the setting counts as
        // accepting pushes.
        return getPrefs(context).getBoolean(KEY_ACCEPT, true);
    }

    /**
     * プッシュ通知受信状態を保持する
     */
    public static void setReceiveState(Context context, boolean accept) {
        getPrefs(context).edit().putBoolean(KEY_ACCEPT, accept).commit();
    }

    // ----------------------------------------------------------------
    // 以下、内部メソッド
    // ----------------------------------------------------------------
    /**
     * プライベートな SharedPreference を返す
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME_C2DM, Context.MODE_PRIVATE);
    }
}
