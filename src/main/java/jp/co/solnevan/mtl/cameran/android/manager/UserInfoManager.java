/*
 * Keeps per-install user state in the private "account" SharedPreferences file: a Cameran token,
 * an install UUID, wallpaper and badge counters, camera and menu toggles, notice data, a language
 * choice and Twitter and Facebook credentials. Callers get one shared instance through
 * getInstance, which binds it to a Context. Every accessor then goes through getPrefs, and every
 * write uses commit(), which writes synchronously. The constructor makes sure a UUID is stored
 * before any accessor runs, reusing one kept in a text file on external storage or generating a
 * new one. The Facebook validity check also clears expired credentials as a side effect.
 */
package jp.co.solnevan.mtl.cameran.android.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.util.UUID;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.util.Logger;
import jp.co.solnevan.mtl.cameran.android.util.StorageUtil;

import calvizo.core.util.StringUtil;

/**
 * UserInfo
 * キャメランに関連するユーザー情報を管理します
 */
public class UserInfoManager {

    /** ローカルDB：アカウント用ファイル名 */
    public static final String PREFS_NAME_ACCOUNT = "account";
    /** ローカルDB：キャメランアカウント用トークン */
    private static final String KEY_CAMERAN_TOKEN = "cameran_token";
    /** ローカルDB：アプリケーション固有のuuid */
    private static final String KEY_UUID = "uuid";
    /** ローカルDB：壁紙作成された回数 */
    private static final String KEY_WALLPAPERS_COUNT = "wallpapers_count";
    /** ローカルDB：バッジ件数 */
    private static final String KEY_BADGE_COUNT = "badge_count";
    /** ローカルDB：カメラ設定:背面か前面カメラか */
    public static final String KEY_CAMERA_SETTING_IN = "camera_setting_in";
    /** ローカルDB：カメラ設定:フラッシュモード */
    public static final String KEY_CAMERA_SETTING_FLASH = "camera_setting_flash";
    /** ローカルDB：カメラ設定:セルフタイマー */
    public static final String KEY_CAMERA_SETTING_TIMER = "camera_setting_timer";
    /** ローカルDB：カメラ設定:撮影回数 */
    public static final String KEY_CAMERA_SETTING_SHOT = "camera_setting_shot";
    /** ローカルDB：カメラ設定:振って撮影 */
    public static final String KEY_CAMERA_MENU_SHAKE = "camera_menu_shake";
    /** ローカルDB：カメラ設定:グリッド切り替え */
    public static final String KEY_CAMERA_MENU_GRID = "camera_menu_grid";
    /** ローカルDB：プッシュ通知 切り替え */
    public static final String KEY_SETTING_MENU_PUSH = "setting_menu_push";
    /** ローカルDB：壁紙自動保存 切り替え */
    public static final String KEY_SETTING_MENU_SAVE = "setting_menu_save";

    /** ローカルDB：お知らせ件数 */
    private static final String KEY_NOTICE_COUNT = "notice_count";
    /** ローカルDB：お知らせ既読件数 */
    private static final String KEY_NOTICE_READ_COUNT = "notice_read_count";
    /** ローカルDB：お知らせ内容一覧 */
    private static final String KEY_NOTICE_LIST = "notice_list";
    /** ローカルDB：お知らせ状態一覧 */
    private static final String KEY_NOTICE_STATE_LIST = "notice_state_list";

    /** ローカルDB：twitter access_token */
    public static final String KEY_TWITTER_ACCESS_TOKEN = "tw_token";
    /** ローカルDB：twitter access_secret */
    private static final String KEY_TWITTER_TOKEN_SECRET = "tw_token_secret";
    /** ローカルDB：twitter screen name */
    private static final String KEY_TWITTER_SCREEN_NAME = "tw_screen_name";
    /** ローカルDB：twitter user name */
    private static final String KEY_TWITTER_USER_NAME = "tw_user_name";
    /** ローカルDB：twitter user img */
    private static final String KEY_TWITTER_USER_IMG = "tw_user_img";
    /** ローカルDB：twitter id */
    private static final String KEY_TWITTER_ID = "tw_id";
    /** ローカルDB：facebook access_token */
    public static final String KEY_FB_TOKEN = "fb_token";
    /** ローカルDB：facebook token 期限 */
    private static final String KEY_FB_TOKEN_EXPIRE = "fb_token_expire";
    /** ローカルDB：facebook screen name */
    private static final String KEY_FB_SCREEN_NAME = "fb_screen_name";
    /** ローカルDB：facebook id */
    private static final String KEY_FB_ID = "fb_user_id";
    /** ローカルDB：facebook user img */
    private static final String KEY_FB_USER_IMG = "fb_user_img";
    /** ローカルDB：言語設定 */
    private static final String KEY_LOCALE_LANGUAGE = "locale_language";

    /**
     * Context used by getPrefs for every read and write; it stays null on an instance built with
     * the no-argument constructor.
     */
    private Context mContext;
    /**
     * Shared instance created by the first getInstance call; later calls return it and ignore the
     * Context they are given.
     */
    private static UserInfoManager sInstance = null;
    
    /**
     * Leaves mContext null and skips UUID creation, so no accessor that reaches getPrefs can run
     * on an instance built this way.
     */
    public UserInfoManager(){}
    
    /**
     * Needs a non-null Context, since the UUID check below already reads preferences through it.
     */
    public UserInfoManager(Context context) {
        mContext = context;
        // uuidの発行（作成済みの場合は発行しない）
        if (StringUtil.isEmpty(getPrefs().getString(KEY_UUID, null))) {
            // Runs only when the stored UUID is missing or empty, so after the first launch the
            // value in preferences is reused and makeUUID is not called again.
            makeUUID();
        }
    }

    /**
     * Holds the application context rather than the Activity, so the static instance does not keep
     * the Activity referenced after it finishes.
     */
    public static synchronized UserInfoManager getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new UserInfoManager(activity.getApplicationContext());
        }
        return sInstance;
    }
    
    /**
     * Stores the given Context as is for the lifetime of the static instance, so a long-lived
     * Context is expected here.
     */
    public static synchronized UserInfoManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserInfoManager(context);
        }
        return sInstance;
    }

    // --------------------------------------------------
    // 認証番号
    // --------------------------------------------------
    public String getCameranToken() {
        return getPrefs().getString(KEY_CAMERAN_TOKEN, null);
    }

    public void setCameranToken(String cameranToken) {
        getPrefs().edit().putString(KEY_CAMERAN_TOKEN, cameranToken).commit();
    }

    public boolean isCameranSignUp() {
        // Only checks whether the key exists; SharedPreferences removes a key when null is put, so
        // setCameranToken(null) makes this return false.
        return getPrefs().getString(KEY_CAMERAN_TOKEN, null) != null;
    }

    // --------------------------------------------------
    // UUID
    // --------------------------------------------------
    public String getUUID() {
        return getPrefs().getString(KEY_UUID, null);
    }

    // --------------------------------------------------
    // WallpaperCount
    // --------------------------------------------------
    /**
     * 完成された壁紙数をカウントアップします
     */
    public void countUpWallpaperCount() {
        // Reads the current count and writes it back plus one; on a fresh install the first call
        // reads the default 1 and stores 2.
        getPrefs().edit().putInt(KEY_WALLPAPERS_COUNT, getWallpapersCount() + 1).commit();
    }

    /**
     * 完成された壁紙数のゲッター<br>
     * 登録時の壁紙は1枚目として
     * @return 今までアプリ内で作成された壁紙枚数
     */
    public int getWallpapersCount() {
        // Defaults to 1 rather than 0 so the wallpaper made at registration counts as the first
        // one even though no count has been stored.
        return getPrefs().getInt(KEY_WALLPAPERS_COUNT, 1);
    }

    // --------------------------------------------------
    // BadgeCount
    // --------------------------------------------------
    public void countUpBadgeCount() {
        // First call on a fresh install reads the default 0 and stores 1.
        getPrefs().edit().putInt(KEY_BADGE_COUNT, getBadgeCount() + 1).commit();
    }

    public int getBadgeCount() {
        return getPrefs().getInt(KEY_BADGE_COUNT, 0);
    }

    public void clearBadgeCount() {
        // Removes the key instead of writing 0; getBadgeCount then falls back to its default and
        // returns 0.
        getPrefs().edit().remove(KEY_BADGE_COUNT).commit();
    }

    // --------------------------------------------------
    // Camera Setting
    // --------------------------------------------------
    public boolean getCameraSettingFrontCamera() {
        // false by default, so the back camera is used until the front camera is chosen.
        return getPrefs().getBoolean(KEY_CAMERA_SETTING_IN, false);
    }

    public void setCameraSettingFrontCamera(boolean on) {
        getPrefs().edit().putBoolean(KEY_CAMERA_SETTING_IN, on).commit();
    }

    public String getCameraSettingFlashMode() {
        // Returns an empty string, not null, when no flash mode has been saved, so callers must
        // treat "" as the unset case.
        return getPrefs().getString(KEY_CAMERA_SETTING_FLASH, "");
    }

    public void setCameraSettingFlashMode(String flashMode) {
        getPrefs().edit().putString(KEY_CAMERA_SETTING_FLASH, flashMode).commit();
        // Logs the value just saved under the "debug" tag.
        Logger.d("debug", "onOpenCamera setCameraSettingFlashMode: %s", flashMode);
    }

    public int getCameraSettingTimer() {
        // Defaults to 0 when no self-timer value has been stored.
        return getPrefs().getInt(KEY_CAMERA_SETTING_TIMER, 0);
    }

    public void setCameraSettingTimer(int timer) {
        getPrefs().edit().putInt(KEY_CAMERA_SETTING_TIMER, timer).commit();
    }

    public int getCameraSettingShot() {
        // Defaults to 1 when no shot count has been stored.
        return getPrefs().getInt(KEY_CAMERA_SETTING_SHOT, 1);
    }

    public void setCameraSettingShot(int shotMode) {
        getPrefs().edit().putInt(KEY_CAMERA_SETTING_SHOT, shotMode).commit();
    }

    public boolean getCameraMenuShake() {
        return getPrefs().getBoolean(KEY_CAMERA_MENU_SHAKE, false);
    }

    public void setCameraMenuShake(boolean value) {
        getPrefs().edit().putBoolean(KEY_CAMERA_MENU_SHAKE, value).commit();
    }

    public boolean getCameraMenuGrid() {
        return getPrefs().getBoolean(KEY_CAMERA_MENU_GRID, false);
    }

    public void setCameraMenuGrid(boolean value) {
        getPrefs().edit().putBoolean(KEY_CAMERA_MENU_GRID, value).commit();
    }

    // --------------------------------------------------
    // Push設定
    // --------------------------------------------------
    public boolean getSettingMenuPush() {
        // Push notifications and wallpaper auto-save default to on, unlike the camera toggles
        // above, which default to off.
        return getPrefs().getBoolean(KEY_SETTING_MENU_PUSH, true);
    }

    public void setSettingMenuPush(boolean value) {
        getPrefs().edit().putBoolean(KEY_SETTING_MENU_PUSH, value).commit();
    }

    public boolean getSettingMenuSave() {
        return getPrefs().getBoolean(KEY_SETTING_MENU_SAVE, true);
    }

    public void setSettingMenuSave(boolean value) {
        getPrefs().edit().putBoolean(KEY_SETTING_MENU_SAVE, value).commit();
    }

    // --------------------------------------------------
    // notice 件数(発行数)
    // --------------------------------------------------
    public void setNoticeCount(int count) {
        // Overwrites the stored issued-notice count with the given value rather than adding to it.
        getPrefs().edit().putInt(KEY_NOTICE_COUNT, count).commit();
    }

    public int getNoticeCount() {
        return getPrefs().getInt(KEY_NOTICE_COUNT, 0);
    }

    // --------------------------------------------------
    // notice 件数(既読)
    // --------------------------------------------------
    public void setNoticeReadCount(int count) {
        // Overwrites the stored read-notice count; nothing here keeps it at or below the issued
        // count.
        getPrefs().edit().putInt(KEY_NOTICE_READ_COUNT, count).commit();
    }

    public int getNoticeReadCount() {
        return getPrefs().getInt(KEY_NOTICE_READ_COUNT, 0);
    }

    // --------------------------------------------------
    // notice リスト
    // --------------------------------------------------
    public String getNoticeList() {
        // Returns null when no notice list has been saved; the string is stored and returned as
        // given, with no parsing here.
        return getPrefs().getString(KEY_NOTICE_LIST, null);
    }

    public void setNoticeList(String noticeList) {
        getPrefs().edit().putString(KEY_NOTICE_LIST, noticeList).commit();
    }

    // --------------------------------------------------
    // notice状態リスト
    // --------------------------------------------------
    public String getNoticeStateList() {
        // Returns null when no state list has been saved.
        return getPrefs().getString(KEY_NOTICE_STATE_LIST, null);
    }

    public void setNoticeStateList(String noticeStateList) {
        getPrefs().edit().putString(KEY_NOTICE_STATE_LIST, noticeStateList).commit();
    }

    // --------------------------------------------------
    // notice 初期化用
    // --------------------------------------------------
    public void clearNotice() {
        // Removes the count, read count and list in three separate commits; the notice state list
        // is not removed here.
        getPrefs().edit().remove(KEY_NOTICE_COUNT).commit();
        getPrefs().edit().remove(KEY_NOTICE_READ_COUNT).commit();
        getPrefs().edit().remove(KEY_NOTICE_LIST).commit();
    }

    // --------------------------------------------------
    // 言語設定用
    // --------------------------------------------------
    public String getLocaleLanguage() {
        // null means no language has been chosen and stored.
        return getPrefs().getString(KEY_LOCALE_LANGUAGE, null);
    }

    public void setLocaleLanguage(String localeLanguage) {
        getPrefs().edit().putString(KEY_LOCALE_LANGUAGE, localeLanguage).commit();
    }

    // --------------------------------------------------
    // twitter id
    // --------------------------------------------------
    public long getTwitterId() {
        // Returns 0 when no Twitter id has been stored, which is also the value after
        // twitterClear.
        return getPrefs().getLong(KEY_TWITTER_ID, 0);
    }

    public void setTwitterId(long twId) {
        getPrefs().edit().putLong(KEY_TWITTER_ID, twId).commit();
    }

    // --------------------------------------------------
    // twitter screen name
    // --------------------------------------------------
    public String getTwitterScreenName() {
        // null when no screen name is stored or after twitterClear.
        return getPrefs().getString(KEY_TWITTER_SCREEN_NAME, null);
    }

    public void setTwitterScreenName(String twScreenName) {
        getPrefs().edit().putString(KEY_TWITTER_SCREEN_NAME, twScreenName).commit();
    }

    // --------------------------------------------------
    // twitter user name
    // --------------------------------------------------
    public String getTwitterUserName() {
        return getPrefs().getString(KEY_TWITTER_USER_NAME, null);
    }

    public void setTwitterUserName(String twName) {
        getPrefs().edit().putString(KEY_TWITTER_USER_NAME, twName).commit();
    }

    // --------------------------------------------------
    // twitter user_image
    // --------------------------------------------------
    public String getTwitterUserImage() {
        return getPrefs().getString(KEY_TWITTER_USER_IMG, null);
    }

    public void setTwitterUserImage(String twImage) {
        getPrefs().edit().putString(KEY_TWITTER_USER_IMG, twImage).commit();
    }

    // --------------------------------------------------
    // twitter token
    // --------------------------------------------------
    public String getTwitterToken() {
        // null when no access token is stored; isEmptyTwitterToken and hasValidTwitterToken both
        // depend on this key alone.
        return getPrefs().getString(KEY_TWITTER_ACCESS_TOKEN, null);
    }

    public void setTwitterToken(String twToken) {
        getPrefs().edit().putString(KEY_TWITTER_ACCESS_TOKEN, twToken).commit();
    }

    // --------------------------------------------------
    // twitter token secret
    // --------------------------------------------------
    public String getTwitterTokenSecret() {
        return getPrefs().getString(KEY_TWITTER_TOKEN_SECRET, null);
    }

    public void setTwitterTokenSecret(String twTokenSecret) {
        getPrefs().edit().putString(KEY_TWITTER_TOKEN_SECRET, twTokenSecret).commit();
    }

    public boolean isEmptyTwitterToken() {
        // Only the access token key is checked; the secret, names, image and id play no part in
        // this result.
        return getPrefs().getString(KEY_TWITTER_ACCESS_TOKEN, null) == null;
    }

    public void twitterClear() {
        // One editor collects all six Twitter removals so they are written together by a single
        // commit.
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.remove(KEY_TWITTER_ACCESS_TOKEN);
        edit.remove(KEY_TWITTER_TOKEN_SECRET);
        edit.remove(KEY_TWITTER_SCREEN_NAME);
        edit.remove(KEY_TWITTER_USER_NAME);
        edit.remove(KEY_TWITTER_USER_IMG);
        edit.remove(KEY_TWITTER_ID);
        edit.commit();
    }

    /** Twitterのtokenが正しく取得されているかを返却します */
    public boolean hasValidTwitterToken() {
        // Twitter tokens carry no stored expiry, so valid here means only that an access token is
        // present.
        return !isEmptyTwitterToken();
    }

    // --------------------------------------------------
    // facebook token
    // --------------------------------------------------
    public String getFacebookToken() {
        return getPrefs().getString(KEY_FB_TOKEN, null);
    }

    public void setFacebookToken(String fbToken) {
        getPrefs().edit().putString(KEY_FB_TOKEN, fbToken).commit();
    }

    // --------------------------------------------------
    // facebook tokenの期限
    // --------------------------------------------------
    public Long getFacebookTokenExpire() {
        // Boxes the stored long; with no expiry stored it returns 0, which is before any current
        // time, so hasValidFacebookToken treats such a token as expired.
        return getPrefs().getLong(KEY_FB_TOKEN_EXPIRE, 0);
    }

    public void setFacebookTokenExpire(long fbTokenExpire) {
        getPrefs().edit().putLong(KEY_FB_TOKEN_EXPIRE, fbTokenExpire).commit();
    }

    // --------------------------------------------------
    // facebook screenName
    // --------------------------------------------------
    public String getFacebookScreenName() {
        return getPrefs().getString(KEY_FB_SCREEN_NAME, null);
    }

    public void setFacebookScreenName(String fbScreenName) {
        getPrefs().edit().putString(KEY_FB_SCREEN_NAME, fbScreenName).commit();
    }

    // --------------------------------------------------
    // facebook id
    // --------------------------------------------------
    public String getFacebookId() {
        return getPrefs().getString(KEY_FB_ID, null);
    }

    public void setFacebookId(String fbId) {
        getPrefs().edit().putString(KEY_FB_ID, fbId).commit();
    }

    // --------------------------------------------------
    // facebook user img
    // --------------------------------------------------
    public String getFacebookUserImage() {
        return getPrefs().getString(KEY_FB_USER_IMG, null);
    }

    public void setFacebookUserImage(String fbUserImg) {
        getPrefs().edit().putString(KEY_FB_USER_IMG, fbUserImg).commit();
    }

    public void setFacebookInfo(String fbToken, long fbTokenExpere, String fbScreenName) {
        // Writes token, expiry and screen name in three separate commits; the Facebook id and
        // image stay as they were.
        getPrefs().edit().putString(KEY_FB_TOKEN, fbToken).commit();
        getPrefs().edit().putLong(KEY_FB_TOKEN_EXPIRE, fbTokenExpere).commit();
        getPrefs().edit().putString(KEY_FB_SCREEN_NAME, fbScreenName).commit();
    }

    public boolean isEmptyFacebookToken() {
        // Only the token key decides emptiness; the expiry is checked separately in
        // hasValidFacebookToken.
        return getPrefs().getString(KEY_FB_TOKEN, null) == null;
    }

    public void facebookClear() {
        // Removes all five Facebook keys in one commit; the locale and Twitter values are
        // untouched.
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.remove(KEY_FB_TOKEN);
        edit.remove(KEY_FB_TOKEN_EXPIRE);
        edit.remove(KEY_FB_ID);
        edit.remove(KEY_FB_SCREEN_NAME);
        edit.remove(KEY_FB_USER_IMG);
        edit.commit();
    }

    /** Facebookのtokenが正しく取得されているかを返却します */
    public boolean hasValidFacebookToken() {
        // Stays false when no token is stored, so a missing token returns false without clearing
        // anything.
        boolean res = false;
        if (!isEmptyFacebookToken()) {
            // The expiry is compared with System.currentTimeMillis(), so it must be stored as
            // epoch milliseconds; for example an expiry of 1000 against a current time of 2000
            // counts as expired.
            if (getFacebookTokenExpire() < System.currentTimeMillis()) {
                // An expired token wipes every stored Facebook value, so a later call finds the
                // token empty and also returns false.
                facebookClear();
            } else {
                res = true;
            }
        }
        return res;
    }

    // --------------------------------------------------
    // 各種設定
    // --------------------------------------------------
    private SharedPreferences getPrefs() {
        // Looks up the private "account" preferences file on each call instead of holding a
        // reference; fails if mContext was never set.
        return mContext.getSharedPreferences(PREFS_NAME_ACCOUNT, Context.MODE_PRIVATE);
    }

    /**
     * アプリケーション固有のUUIDを生成
     *
     */
    private void makeUUID() {
        // uuidの作成処理
        StringBuilder path = new StringBuilder();
        // Builds the path external-storage-root/app-name/conf, with the app name taken from the
        // string resource, so the file sits outside the app's private data.
        path.append(Environment.getExternalStorageDirectory().getPath()).append("/");
        path.append(mContext.getString(R.string.app_name)).append("/").append("conf");
        // A UUID found in this file is reused, so an install that finds an existing file keeps the
        // same UUID instead of getting a new one.
        String uuid = StorageUtil.readTextFile(mContext, path.toString());
        // A null result from readTextFile leads to a new random UUID, which is saved to the same
        // path for later installs to read.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            StorageUtil.saveTextFile(mContext, path.toString(), uuid);
        } else {
            Logger.d(this.getClass().getSimpleName(), "UUID作成済み");
        }
        Logger.d("UUID", uuid);
        // Saving to preferences is what lets the constructor's emptiness check skip this method on
        // later launches.
        getPrefs().edit().putString(KEY_UUID, uuid).commit();
    }
}
