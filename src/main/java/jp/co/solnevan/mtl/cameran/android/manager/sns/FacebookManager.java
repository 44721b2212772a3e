/*
 * Implements the shared SNS manager contract for Facebook on the SDK's Session API. authorize
 * builds a session that caches its token in shared preferences, makes it the active session and
 * opens it for publishing; each state change goes through statusCallback to onSessionStateChange.
 * When a session opens, the private getUserInfo fetches the profile, saves ID, name, picture URL,
 * token and expiry into UserInfoManager, and then reports success to the stored AuthCallback.
 * share uploads a photo with a message on the active session and blocks until the result is in the
 * returned dto: status 1 on success, 4 for a closed session, Graph error 190 or the first attempt
 * without permission, and 0 otherwise. isSessionValid looks only at the stored token and expiry,
 * not at the live session.
 */
package jp.co.solnevan.mtl.cameran.android.manager.sns;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.model.GraphUser;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.dto.SnsRequestShareDto;
import jp.co.solnevan.mtl.cameran.android.dto.SnsResponseShareDto;
import jp.co.solnevan.mtl.cameran.android.util.GoogleAnalyticsUtil;
import jp.co.solnevan.mtl.cameran.android.util.Logger;

public class FacebookManager extends AbstractSnsManager {

    private static final String TAG = FacebookManager.class.getSimpleName();
    /**
     * The only permission requested in authorize; hasPublishPermission checks for the same string.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    private static final int MAX_LENGTH = 140;

    /**
     * Set by authorize and read by onSessionStateChange and the profile request callback; while it
     * is null, outcomes are only logged or stored.
     */
    private AuthCallback callback;
    /**
     * One listener per manager, added to each session that authorize builds and also handed out by
     * getStatusCallback.
     */
    private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(final Session session, final SessionState state, final Exception exception) {
            Logger.d(TAG, "facebookStatusCallback");
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * The first share without publish permission returns status 4 and sets this to false; every
     * later one returns status 0 with a message. Nothing in this class sets it back to true.
     */
    private boolean retryShare = true;
    
    
    public FacebookManager(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isSessionValid() {
        // Expiry is in epoch milliseconds, as saved from the session's expiration date; a stored
        // expiry of 0 or one in the past makes the session invalid even when a token exists.
        return getAccessToken() != null && getTokenExpire() > System.currentTimeMillis();
    }

    @Override
    public void authorize(int operation, AuthCallback callback) {
        Logger.d(TAG, "authorize");
        this.callback = callback;
        // A new session is built on every call and replaces the active session, so later share and
        // getUserInfo calls use this one.
        Session session = new Session.Builder(activity).setTokenCachingStrategy(
                new SharedPreferencesTokenCachingStrategy(activity)).build();
        session.addCallback(statusCallback);
        Session.setActiveSession(session);

        Session.OpenRequest openRequest = new Session.OpenRequest(activity);
        openRequest.setPermissions(PERMISSIONS);
        // SUPPRESS_SSO makes login use the web dialog instead of the installed Facebook app.
        openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
        openRequest.setRequestCode(64206);
        session.openForPublish(openRequest);
    }

    @Override
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        // 未使用
        throw new IllegalArgumentException("not implement");
    }

    public void onSessionStateChange(Session session, SessionState state, Exception exception) {
        Logger.d(TAG, "onSessionStateChange session=%s", session);
        // Exceptions are routed only when a callback is set: cancellation calls onCancel, an
        // authorization failure calls onAuthError with class name and message, and any other
        // exception is sent to analytics without calling the callback. String.valueOf turns a null
        // message into "null", so contains() cannot throw.
        if (exception != null) {
            if (callback != null) {
                final String exceptionName = exception.getClass().getSimpleName();
                if (exception instanceof FacebookOperationCanceledException) {
                    callback.onCancel();
                } else if (exception instanceof FacebookAuthorizationException) {
                    callback.onAuthError(exceptionName + ":" + exception.getMessage());
                } else {
                    if (!String.valueOf(exception.getMessage()).contains("Log in attempt aborted")) {
                        GoogleAnalyticsUtil ga = new GoogleAnalyticsUtil(activity);
                        ga.trackEvent(
                                "異常系",
                                "fbSessionState",
                                "Unknown:" + exceptionName + ":" + exception.getMessage() + ":"
                                        + Build.MODEL + ":" + Integer.parseInt(Build.VERSION.SDK)
                                        + ":" + ga.getAppVerName(activity), -1L);
                    }
                }
            }
        } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
            Logger.d(TAG, "OPENED_TOKEN_UPDATED");
            // Both a token update and a first open fetch the profile again, which also rewrites
            // the stored token and expiry.
            getUserInfo(session);
        } else if (state.isOpened()) {
            getUserInfo(session);
        } else if (state.isClosed()) {
        }
    }

    @Override
    public String getAccessToken() {
        return infoManager.getFacebookToken();
    }

    @Override
    public String getAccessTokenSecret() {
        // not use
        return null;
    }

    @Override
    public long getTokenExpire() {
        return infoManager.getFacebookTokenExpire();
    }

    @Override
    public SnsResponseShareDto share(final SnsRequestShareDto params, final String filePath) {
        Logger.d(TAG, "share message=%s url=%s path=%s filePath=%s", params.message, params.url,
                params.imageUrl, filePath);
        final Session session = Session.getActiveSession();
        // Starts as status 0 with no message; an exception thrown before the request completes
        // leaves status 0 and sets only the message.
        final SnsResponseShareDto dto = new SnsResponseShareDto(0, null);
        try {
            if (isSessionOpened(session)) {
                if (!hasPublishPermission()) {
                    if (retryShare) {
                        retryShare = false;
                        dto.status = 4;
                        return dto;
                    } else {
                        dto.message = "あなたにかわって投稿のパーミッションなし";
                        return dto;
                    }
                }
                // The callback fills the same dto that this method returns; the file path is
                // turned into an absolute File before upload.
                Request request = Request.newUploadPhotoMessageRequest(session,
                        new File(filePath).getAbsoluteFile(), params.message, new Request.Callback() {

                            @Override
                            public void onCompleted(Response response) {
                                // check session is current active session
                                if (response.getRequest().getSession() == session) {
                                    Logger.d(TAG, "share response:%s", response);
                                    if (response.getError() != null) {
                                        // Graph error code 190 maps to status 4; every other error
                                        // maps to status 0, and both keep the error text in the
                                        // message.
                                        if (response.getError().getErrorCode() == 190) {
                                            dto.status = 4;
                                        } else {
                                            dto.status = 0;
                                        }
                                        dto.message = "share:" + response.getError();
                                    } else {
                                        dto.status = 1;
                                    }
                                } else {
                                    dto.status = 0;
                                    dto.message = "share:not current session";
                                    Logger.e(TAG, "share:session is not current session");
                                }
                            }
                        });
                // executeAndWait blocks the calling thread until the callback has run, so the dto
                // is complete once this returns.
                request.executeAndWait();
            } else {
                Logger.e(TAG, "share:session is closed");
                dto.status = 4;
                dto.message = "share:session is closed";
            }
        } catch (Exception e) {
            Logger.e(TAG, "share:exception %s", e.getMessage());
            dto.message = "share:" + e.getMessage();
        }

        Logger.d(TAG, "return dto");
        return dto;
    }

    @Override
    public void getUserInfo() {
        // Uses whatever session is active; a null or closed session ends in onAuthError("Session
        // closed") if a callback is set.
        getUserInfo(Session.getActiveSession());
    }

    @Override
    public int getMaxBodyLength() {
        return MAX_LENGTH;
    }

    @Override
    public void logout() {
        Session session = Session.getActiveSession();
        if (session != null) {
            // Closes the active session and clears its cached token, then clears the Facebook data
            // kept in UserInfoManager.
            session.closeAndClearTokenInformation();
        }
        
        if (infoManager != null) {
            infoManager.facebookClear();
        }
    }

    public Session.StatusCallback getStatusCallback() {
        return statusCallback;
    }
    
    // --------------------------------------------------------------------------------------------
    // privates
    // --------------------------------------------------------------------------------------------
    
    /**
     * get user info
     * @param session
     */
    private void getUserInfo(final Session session) {
        if (isSessionOpened(session)) {
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

                @Override
                public void onCompleted(GraphUser me, Response response) {
                    Logger.d(TAG, "getUserInfo response %s", response);
                    Request req = response.getRequest();

                    // A missing request, a response from another session, or no user object all
                    // count as failure and store nothing.
                    if (req == null || req.getSession() != session || me == null) {
                        Logger.e(TAG, "getUserInfo failed");
                        if (callback != null) {
                            callback.onAuthError("getUserInfo error:" + response.getError());
                        }
                        return;
                    }
                    
                    Logger.d(TAG, "getUserInfo success id=%s name=%s accessToken=%s expireDate=%s",
                            me.getId(), me.getName(), session.getAccessToken(), session.getExpirationDate());
                    infoManager.setFacebookId(me.getId());
                    infoManager.setFacebookScreenName(me.getName());
                    // The picture URL is built from the user ID rather than read from the
                    // response.
                    infoManager.setFacebookUserImage(String.format("https://graph.facebook.com/%s/picture", me.getId()));
                    infoManager.setFacebookToken(session.getAccessToken());
                    // Stored in epoch milliseconds so isSessionValid can compare it directly with
                    // System.currentTimeMillis.
                    infoManager.setFacebookTokenExpire(session.getExpirationDate().getTime());

                    if (callback != null) {
                        // The argument passed is the ApiConstants.Value.FACEBOOK constant, not the
                        // session token.
                        callback.onAuthSuccess(ApiConstants.Value.FACEBOOK);
                    }
                }
            });
            request.executeAsync();
        } else {
            Logger.e(TAG, "fetchUserInfo failed (Session closed)");
            if (callback != null) {
                callback.onAuthError("Session closed");
            }
        }
    }
    
    /**
     * session is opened
     * @param session
     * @return
     */
    private boolean isSessionOpened(Session session) {
        return session != null && session.isOpened();
    }

    /**
     * has publish permission
     * @return
     */
    private boolean hasPublishPermission() {
        final Session session = Session.getActiveSession();
        // Reads the active session, not the one passed elsewhere; a null session gives false.
        boolean has = session != null && session.getPermissions().contains("publish_actions");
        Logger.d(TAG, "hasPublishPermission=" + has);
        return has;
    }
}
