/*
 * Wraps Android SharedPreferences to hold app-wide flags, a counter and a string. Every accessor
 * opens its file through getPrefs, which asks the held Context for a private preferences file by
 * name. Most fixed accessors use the file named by PREFS_RUN, while getBoolean and setBoolean take
 * the file name from the caller. Reads fall back to false, zero or null when a key was never
 * written. The fixed setters write with commit, so the value is stored on disk before they return.
 */
package jp.co.solnevan.mtl.cameran.android.pref;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.solnevan.mtl.cameran.android.util.Logger;

public class AppPref
{
    private static final String TAG = AppPref.class.getSimpleName();

    /**
     * Context used by getPrefs to open preference files; it must not be null when any accessor
     * runs.
     */
    private Context mContext;

    private static final String KEY_WALLPAPER = "wallpaper";
    /**
     * Key for the flag set by setSendReview, stored in the PREFS_RUN file.
     */
    private static final String KEY_SENDED_REVIEW = "send_review";

    /** 起動回数 */
    private static final String KEY_BOOT_TIMES = "boot_times";
    /**
     * Key for a single string holding the wallpaper list; it reads as null until setWallpaperList
     * stores one.
     */
    private static final String KEY_WALLPAPER_LIST = "wallpaper_list";
    
    /**
     * Name of the preferences file used by every fixed accessor in this class; callers can also
     * pass it to getBoolean and setBoolean.
     */
    public static final String PREFS_RUN = "run";

    private static final String KEY_FIRST_CAMERA = "first_camera";
    /** 2013.02.01バージョンアップメッセージを表示されたかどうか */
    public static final String KEY_RUN_SHOW_RELEASE_MSG_FILTER = "release_msg_20130201";
    /**
     * Camera-view and menu-view version-up accessors each use their own key, so each screen has a
     * separate shown flag.
     */
    public static final String KEY_RUN_SHOW_RELEASE_MSG_CAMERA = "release_msg_camera_20130304";
    public static final String KEY_RUN_SHOW_RELEASE_MSG_MENU = "release_msg_menu_20130304";
    
    /** エフェクトのNewアイコンを表示するかのフラグ */
    public static final String KEY_RUN_SHOW_NEW_FILTER_ICON = "new_filter_icon_20130201";
    public static final String KEY_RUN_FILTER_X3_COUNT = "filter_x3_count";

    /**
     * Only stores the context; no file is opened until an accessor is called.
     */
    public AppPref(Context context)
    {
        this.mContext = context;
    }

    /**
     * Preferenceのboolean値を取得します
     * 
     * @param prefFileName
     * @param key
     * @param defValue
     * @return
     */
    public boolean getBoolean(String prefFileName, String key, boolean defValue)
    {
        // A missing key or a new file returns defValue; the value is logged before it is returned.
        boolean value = getPrefs(prefFileName).getBoolean(key, defValue);
        Logger.d(TAG, "getBoolean pref:%s key:%s value:%s", prefFileName, key, value);
        return value;
    }
    /**
     * Preferenceにboolean値を設定します
     * 
     * @param prefFileName
     * @param key
     * @param value
     */
    public void setBoolean(String prefFileName, String key, boolean value, boolean isCommit)
    {
        // The put is only staged on the editor; nothing is stored until commit or apply runs
        // below.
        SharedPreferences.Editor editor = getPrefs(prefFileName).edit().putBoolean(key, value);
        Logger.d(TAG, "setBoolean pref:%s key:%s value:%s", prefFileName, key, value);
        // commit writes synchronously and blocks the caller, while apply queues the disk write and
        // returns at once; later reads see the new value either way.
        if(isCommit) 
        {
            editor.commit();
            Logger.d(TAG, "commit");
        }
        else
        {
            editor.apply();
        }
    }

    public int getBootTimes()
    {
        // Zero until addBootTimes has run.
        return getPrefs(PREFS_RUN).getInt(KEY_BOOT_TIMES, 0);
    }

    public void addBootTimes()
    {
        // Reads the current count and writes it plus one, so a stored 4 becomes 5; commit makes
        // the new count durable before returning.
        getPrefs(PREFS_RUN).edit().putInt(KEY_BOOT_TIMES, getBootTimes() + 1).commit();
    }

    public boolean getSendReview()
    {
        // False until setSendReview has run; no method here clears it.
        return getPrefs(PREFS_RUN).getBoolean(KEY_SENDED_REVIEW, false);
    }

    public void setSendReview()
    {
        getPrefs(PREFS_RUN).edit().putBoolean(KEY_SENDED_REVIEW, true).commit();
    }

    public boolean getWallpaper()
    {
        return getPrefs(PREFS_RUN).getBoolean(KEY_WALLPAPER, false);
    }

    public void setWallpaper()
    {
        // Only ever writes true, so this flag can be set but not cleared through this class.
        getPrefs(PREFS_RUN).edit().putBoolean(KEY_WALLPAPER, true).commit();
    }

    public boolean getFirstCamera()
    {
        return getPrefs(PREFS_RUN).getBoolean(KEY_FIRST_CAMERA, false);
    }

    public void setFirstCamera()
    {
        getPrefs(PREFS_RUN).edit().putBoolean(KEY_FIRST_CAMERA, true).commit();
    }

    /**
     * カメラ画面で表示した時にバージョンアップ情報を
     * 表示済みかを返します
     * 
     * @return
     */
    public boolean showVersionupMsgByCameraView()
    {
        // Defaults to false, so a fresh install reads as not yet shown.
        return getPrefs(PREFS_RUN).getBoolean(KEY_RUN_SHOW_RELEASE_MSG_CAMERA, false);
    }

    /**
     * カメラ画面で表示した時にバージョンアップ情報を
     * 表示済みを設定します
     * 
     * @param isShow
     */
    public void setShowVersionupMsgByCameraView(boolean isShow)
    {
        // Unlike the one-way flags above, this setter takes a value, so the flag can also be reset
        // to false.
        getPrefs(PREFS_RUN).edit().putBoolean(KEY_RUN_SHOW_RELEASE_MSG_CAMERA, isShow).commit();
    }

    /**
     * メニュー画面で表示した時にバージョンアップ情報を
     * 表示済みかを返します
     * 
     * @return
     */
    public boolean showVersionupMsgByMenuView()
    {
        return getPrefs(PREFS_RUN).getBoolean(KEY_RUN_SHOW_RELEASE_MSG_MENU, false);
    }

    /**
     * メニュー画面で表示した時にバージョンアップ情報を
     * 表示済みを設定します
     * 
     * @param isShow
     */
    public void setShowVersionupMsgByMenuView(boolean isShow)
    {
        getPrefs(PREFS_RUN).edit().putBoolean(KEY_RUN_SHOW_RELEASE_MSG_MENU, isShow).commit();
    }

    public String getWallpaperList()
    {
        // Null when nothing has been stored; the string is returned exactly as setWallpaperList
        // received it.
        return getPrefs(PREFS_RUN).getString(KEY_WALLPAPER_LIST, null);
    }

    public void setWallpaperList(String templateList)
    {
        // Passing null removes the key, so a later getWallpaperList returns null again.
        getPrefs(PREFS_RUN).edit().putString(KEY_WALLPAPER_LIST, templateList).commit();
    }

    public SharedPreferences getPrefs(String xmlName)
    {
        // MODE_PRIVATE limits the file to this app; Android caches the instance per name, so
        // repeated calls share one object.
        return mContext.getSharedPreferences(xmlName, Context.MODE_PRIVATE);
    }
}
