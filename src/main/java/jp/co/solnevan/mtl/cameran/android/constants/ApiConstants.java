package jp.co.solnevan.mtl.cameran.android.constants;

/**
 * The app's server API: base URL and the values its responses and requests use.
 */
public class ApiConstants {

    /** Base URL of the app's server, ending with "/"; set at launch by CameranApp. */
    public static String BASE_URL;

    /** Endpoint paths, relative to BASE_URL. */
    public static final String PATH_SIGNUP = "api/signup";
    public static final String PATH_LOGIN = "api/login";
    public static final String PATH_LOGIN_FACEBOOK = "api/login/facebook";
    public static final String PATH_LOGIN_TWITTER = "api/login/twitter";
    public static final String PATH_NOTICE = "api/notice";
    public static final String PATH_PUSH_SETTING = "api/push_setting";
    public static final String PATH_SHARE_PHOTO = "api/photo";
    public static final String PATH_WALLPAPER_LIST = "api/wallpaper_list";

    public static class Value {
        public static final String SUCCESS = "0";
        public static final String ERROR_OAUTH = "401";
        public static final int API_RETRY_NUM = 3;

        public static final String FACEBOOK = "facebook";
        public static final String TWITTER = "twitter";
        public static final String KIND_TWITTER = "1";

        /** Package names of the apps a photo is handed to. */
        public static final String INSTAGRAM = "com.instagram.android";
        public static final String WEIBO = "com.sina.weibo";
        public static final String WEIBOEN = "com.weico.sinaweibo";
    }
}
