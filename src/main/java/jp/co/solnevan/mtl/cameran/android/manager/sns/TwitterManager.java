/*
 * Implements the shared SNS manager contract for Twitter through twitter4j, with token and secret
 * held in UserInfoManager. authorize only shows a TwitterDialog that receives the callback. share
 * and logout each build a new Twitter client from the stored token and secret. A session counts as
 * valid when both values are stored, with no expiry.
 */
package jp.co.solnevan.mtl.cameran.android.manager.sns;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import jp.co.solnevan.mtl.cameran.android.dto.SnsRequestShareDto;
import jp.co.solnevan.mtl.cameran.android.dto.SnsResponseShareDto;
import jp.co.solnevan.mtl.cameran.android.view.TwitterDialog;

import calvizo.core.util.ApplicationUtil;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterManager extends AbstractSnsManager {

    private static final int MAX_LENGTH = 140;
    
    public TwitterManager(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isSessionValid() {
        return getAccessToken() != null && getAccessTokenSecret() != null;
    }

    @Override
    public void authorize(int operation, AuthCallback callback) {
        final TwitterDialog dialog = new TwitterDialog(activity, "app.example://sns_share", callback);
        dialog.show();
    }

    @Override
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        // not implement
    }

    @Override
    public String getAccessToken() {
        return infoManager.getTwitterToken();
    }

    @Override
    public String getAccessTokenSecret() {
        return infoManager.getTwitterTokenSecret();
    }

    @Override
    public long getTokenExpire() {
        // Twitter tokens have no expiry here; isSessionValid does not call this method.
        return 0;
    }

    @Override
    public SnsResponseShareDto share(final SnsRequestShareDto requestDto, final String filePath) {
        Twitter twitter = createTwitter();
        SnsResponseShareDto dto = new SnsResponseShareDto(0, null);
        try {
            // The tweet text is the message, one space, then the URL, so message "Hi" and url "u"
            // post "Hi u"; a null field becomes "null" through string concatenation. filePath is
            // not used.
            twitter.updateStatus(requestDto.message + " " + requestDto.url);
            dto.status = 1;
        } catch (TwitterException e) {
            dto.message = e.getMessage();
            if (ApplicationUtil.isDebuggable(activity)) {
                e.printStackTrace();
            }
            // HTTP 401 maps to status 4; any other TwitterException leaves status 0 with the
            // exception message.
            if (e.getStatusCode() == 401) {
                dto.status = 4;
            }
        }
        return dto;
    }

    @Override
    public int getMaxBodyLength() {
        return MAX_LENGTH;
    }

    @Override
    public void getUserInfo() {
        throw new IllegalArgumentException("Stub!");
    }

    @Override
    public void logout() {
        // createInstance is called before CookieManager is used, then the WebView session cookies
        // are removed.
        CookieSyncManager.createInstance(activity);
        CookieManager mCookieManager = CookieManager.getInstance();
        mCookieManager.removeSessionCookie();

        // A client built from the stored credentials has its token cleared and is shut down, and
        // then the stored Twitter data is cleared.
        Twitter mTwitter = createTwitter();
        mTwitter.setOAuthAccessToken(null);
        mTwitter.shutdown();

        infoManager.twitterClear();
    }

    /**
     * create twitter factory
     * 
     * @return
     */
    private Twitter createTwitter() {
        // The stored token and secret are read again on each call, so a client always reflects the
        // current UserInfoManager values.
        final Configuration config = new ConfigurationBuilder()
                .setOAuthAccessToken(getAccessToken()).setOAuthAccessTokenSecret(getAccessTokenSecret())
                .build();
        return new TwitterFactory(config).getInstance();
    }

    
}
