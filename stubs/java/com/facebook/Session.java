// Stand-in for the Facebook Android SDK 3.x (sign-in service; the app used a modified copy): its requests go to the server at the system property facebook.baseURL.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A login session, kept in memory only. openForPublish starts LoginActivity for a result; that
 * result, handed back through onActivityResult, opens the session or fails it.
 */
public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private Date expirationDate;
    private List<String> permissions = Collections.emptyList();
    private OpenRequest pendingRequest;

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void openForPublish(OpenRequest request) {
        pendingRequest = request;
        Intent intent = new Intent(request.activity, LoginActivity.class);
        intent.putExtra(LoginActivity.EXTRA_SCOPE, TextUtils.join(",", request.permissions));
        request.activity.startActivityForResult(intent, request.requestCode);
    }

    /**
     * Takes LoginActivity's result: access_token and expires_in (seconds) open the session, an
     * error fails it with FacebookAuthorizationException, anything else is a cancel.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (pendingRequest == null || requestCode != pendingRequest.requestCode) {
            return false;
        }
        Exception exception = null;
        if (resultCode != Activity.RESULT_OK || data == null) {
            exception = new FacebookOperationCanceledException("User canceled log in.");
        } else if (data.getStringExtra("access_token") == null) {
            exception = new FacebookAuthorizationException(data.getStringExtra("error"));
        }
        if (exception == null) {
            accessToken = data.getStringExtra("access_token");
            expirationDate = new Date(System.currentTimeMillis()
                    + 1000L * Long.parseLong(data.getStringExtra("expires_in")));
            permissions = pendingRequest.permissions;
            state = SessionState.OPENED;
        } else {
            state = SessionState.CLOSED_LOGIN_FAILED;
        }
        pendingRequest = null;
        notifyCallbacks(exception);
        return true;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        expirationDate = null;
        permissions = Collections.emptyList();
        state = SessionState.CLOSED;
        notifyCallbacks(null);
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    private void notifyCallbacks(Exception exception) {
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, state, exception);
        }
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setTokenCachingStrategy(TokenCachingStrategy strategy) {
            return this;
        }

        /**
         * Always returns a new in-memory session in state CREATED with no token, and
         * setTokenCachingStrategy above ignores its argument; the SDK's builder keeps the strategy
         * and loads a token it cached earlier, so a session there can start with a token from a
         * previous run.
         */
        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private final Activity activity;
        private List<String> permissions = Collections.emptyList();
        private int requestCode = 0xface;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        /** Login always runs in LoginActivity here. */
        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }

        public OpenRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }
    }
}
