package calvizo.core;

/**
 * Utility for calvizo-core-2.x.
 */
public class R2Constants
{

    /** android log tag */
    public static final String LOG_TAG = "r2core";

    /** empty string */
    public static final String EMPTY_STRING = "";

    /**
     * Buffer size in bytes (8 KiB) for the buffered streams that read and write bitmap cache
     * files.
     */
    public static final int BUFFER_SIZE = 8192;

    /** SHA-256 Algorithm name */
    public static final String SHA256 = "SHA-256";

    /** MD5 Algorithm name */
    public static final String MD5 = "MD5";

    /** UTF-8 Character set name */
    public static final String UTF_8 = "UTF-8";

    /**
     * <pre>
     * a key of bundle values into which retrieves values of {@link BroadcastReceiver#onReceive(Context, Intent)}
     * </pre>
     * */
    public static final String REFERRER = "referrerString";

    public static final String REFERRER_VOS = "vos";

    public static final String REFERRER_CAMPAIGN_CODE = "campaign";

    /**
     * a preference name for calvizo library
     */
    public static final String TWITTER_PREFERENCE_NAME = "twitterPrefs";

    /**
     * a preference key of twitter access token
     */
    public static final String TWITTER_ACCESS_TOKEN = "twitterAccessToken";
    /**
     * a preference key of twitter access token secret
     */
    public static final String TWITTER_ACCESS_TOKEN_SECRET = "twitterAccessTokenSecret";

    public static final String META_TWITTER_CONSUMER_KEY = "R2_TWITTER_CONSUMER_KEY";

    public static final String META_TWITTER_CONSUMER_SECRET = "R2_TWITTER_CONSUMER_SECRET";

    /**
     * <pre>
     * CONSTRUCTOR
     * </pre>
     */
    protected R2Constants() {
    }

}
