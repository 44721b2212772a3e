/*
 * Drives a chained photo-sharing flow for Twitter and Facebook. The stages are a Cameran signup
 * that stores a token, an OAuth step per network, a server-side network login, a photo upload, and
 * a final post. Each stage runs in an async task or auth call, and its callback field starts the
 * next one: share → apiRequestSnsLogin → login callback → apiRequestPostFile → photo callback →
 * apiRequestSnsShare → send callback. Signup and OAuth success only notify the listener, so the
 * caller must call share again. Message and photo path must be set before sharing, because later
 * callbacks read those fields.
 */
package jp.co.solnevan.mtl.cameran.android.manager;

import android.app.Activity;

import com.facebook.Session;

import java.util.Locale;

import jp.co.solnevan.mtl.cameran.android.activity.callback.AsyncTaskCallback;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.dto.SnsRequestShareDto;
import jp.co.solnevan.mtl.cameran.android.dto.SnsResponseShareDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestLogInDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestLogInFacebookDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestLogInTwitterDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestSharePhotoDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseLoginDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseSharePhotoDto;
import jp.co.solnevan.mtl.cameran.android.manager.sns.AbstractSnsManager;
import jp.co.solnevan.mtl.cameran.android.manager.sns.FacebookManager;
import jp.co.solnevan.mtl.cameran.android.manager.sns.TwitterManager;
import jp.co.solnevan.mtl.cameran.android.task.api.ApiRequestLoginFacebookTask;
import jp.co.solnevan.mtl.cameran.android.task.api.ApiRequestLoginTwitterTask;
import jp.co.solnevan.mtl.cameran.android.task.api.ApiRequestSharePhotoTask;
import jp.co.solnevan.mtl.cameran.android.task.api.ApiRequestSignupTask;
import jp.co.solnevan.mtl.cameran.android.task.sns.SnsRequestShareTask;
import jp.co.solnevan.mtl.cameran.android.util.Logger;

public class SnsManager {
    private static final String TAG = SnsManager.class.getSimpleName();

    /**
     * Used only to check whether the activity is finishing before Twitter authorization starts,
     * and to build the two network managers.
     */
    private Activity mActivity;
    private TwitterManager mTwitter;
    private FacebookManager mFacebook;
    /**
     * Shared store for the Cameran token, sign-up state and per-network tokens and profile data;
     * every request DTO is filled from it.
     */
    private UserInfoManager mInfoManager;
    /**
     * Single listener for every stage's outcome; may be null, and every callback checks it because
     * destroy clears it while tasks can still finish.
     */
    private SnsCallback snsCallback;
    /**
     * Read by the login callbacks and apiRequestSnsShare when they run, not when share is called,
     * so changing it mid-flow changes what gets posted.
     */
    private String message;
    /**
     * Sent to the upload API for Twitter and passed to every share task; like message, it is read
     * at callback time.
     */
    private String photoFilepath;

    private SnsRequestShareTask snsTask;
    /**
     * Each task field keeps only the most recently started task of its kind, which is what destroy
     * cancels.
     */
    private ApiRequestSignupTask loginCameranTask;
    private ApiRequestLoginTwitterTask loginTwTask;
    private ApiRequestLoginFacebookTask loginFbTask;
    private ApiRequestSharePhotoTask sharePhotoTwTask;
    private ApiRequestSharePhotoTask sharePhotoFbTask;
    private SnsRequestShareTask shareTwTask;
    private SnsRequestShareTask shareFbTask;

    /**
     * One success or error method per stage and network; errText is a fixed tag, sometimes
     * followed by a colon and the service's message.
     */
    public interface SnsCallback {
        public void onCameranSignupSuccess();

        public void onCameranSignupError(String errText);

        public void onTwitterAuthCancel();

        public void onTwitterAuthSuccess();

        public void onTwitterAuthError(String errText);

        public void onTwitterLoginError(String errText);

        public void onTwitterSharePhotoError(String errText);

        public void onTwitterShareSuccess();

        public void onTwitterShareOAuthError(String errText);

        public void onTwitterShareError(String errText);

        public void onFacebookAuthCancel();

        public void onFacebookAuthSuccess();

        public void onFacebookAuthError(String errText);

        public void onFacebookAuthPermissionError(String errText);

        public void onFacebookLoginError(String errText);

        public void onFacebookSharePhotoError(String errText);

        public void onFacebookShareSuccess();

        public void onFacebookShareOAuthError(String errText);

        public void onFacebookShareError(String errText);
    }

    /**
     * Builds one manager per network bound to the activity and fetches the shared UserInfoManager
     * instance.
     */
    public SnsManager(Activity activity) {
        mActivity = activity;
        mTwitter = new TwitterManager(mActivity);
        mFacebook = new FacebookManager(mActivity);
        mInfoManager = UserInfoManager.getInstance(mActivity);
    }

    /**
     * fb session前処理.
     *
     * @return Session.StatusCallback
     */
    public Session.StatusCallback getFbStatusCallback() {
        // Hands out the Facebook manager's status callback so the caller can attach it to the
        // Facebook Session lifecycle.
        return mFacebook.getStatusCallback();
    }

    /**
     * Callback設定.
     *
     * @param callback Callback
     */
    public void setCallback(SnsCallback callback) {
        // Replaces any earlier listener; passing null silences all outcomes.
        snsCallback = callback;
    }

    /**
     * メッセージ設定.
     *
     * @param msg メッセージ
     */
    public void setShareMessage(String msg) {
        message = msg;
    }

    /**
     * ファイルパス設定.
     *
     * @param filepath 写真ファイルパス
     */
    public void setPhotoFilepath(String filepath) {
        photoFilepath = filepath;
    }

    /**
     * 終了処理.
     */
    public void destroy() {

        // Each running task is cancelled with interruption allowed and its reference dropped, so a
        // second destroy call does nothing more.
        if(snsTask != null) {
            snsTask.cancel(true);
            snsTask = null;
        }
        if(loginCameranTask != null) {
            loginCameranTask.cancel(true);
            loginCameranTask = null;
        }
        if(loginTwTask != null) {
            loginTwTask.cancel(true);
            loginTwTask = null;
        }
        if(loginFbTask != null) {
            loginFbTask.cancel(true);
            loginFbTask = null;
        }
        if(sharePhotoTwTask != null) {
            sharePhotoTwTask.cancel(true);
            sharePhotoTwTask = null;
        }
        if(sharePhotoFbTask != null) {
            sharePhotoFbTask.cancel(true);
            sharePhotoFbTask = null;
        }
        if(shareTwTask != null) {
            shareTwTask.cancel(true);
            shareTwTask = null;
        }
        if(shareFbTask != null) {
            shareFbTask.cancel(true);
            shareFbTask = null;
        }

        // Done last so that results arriving after destroy fall into the null checks and reach no
        // listener.
        setCallback(null);
    }

    /**
     * 登録処理
     */
    public void signup() {
        // Does nothing, and notifies nobody, when sign-up has already happened.
        if(!mInfoManager.isCameranSignUp()) {
            // 未login
            cameranSignup();
        }
    }

    /**
     * ログイン指示.
     *
     * @param snsName SNS名
     */
    public void login(String snsName) {
        // Defaults to requiring a Cameran sign-up first.
        login(snsName, true);
    }

    /**
     * ログイン指示.
     *
     * @param snsName SNS名
     * @param withCameranSignup Cameranログイン判断
     */
    public void login(String snsName, boolean withCameranSignup) {
        // With withCameranSignup false, the sign-up state is ignored and only the network token is
        // checked; for example, already signed up with a valid Twitter token means nothing starts
        // and no callback fires.
        if(withCameranSignup && !mInfoManager.isCameranSignUp()) {
            // 未login
            cameranSignup();
        } else {
            // Login済み
            if (!isNotEmptySnsToken(snsName)) {
                // 未OAuth
                startSnsOauth(snsName);
            }
        }
    }

    /**
     * 共有指示.
     *
     * @param snsName SNS名
     */
    public void share(String snsName) {
        // login状態確認
        if (mInfoManager.isCameranSignUp()) {
            // 登録済み
            if (isNotEmptySnsToken(snsName)) {
                // ログイン済み
                // SNSログイン
                apiRequestSnsLogin(snsName);
            } else {
                // 未ログイン
                login(snsName);
            }
        } else {
            // 未ログイン
            login(snsName);
        }
    }

    /**
     * ログアウト指示.
     */
    public void logout(String snsName) {
        // The constant is the receiver of equals, so a null snsName falls to the warning branch
        // instead of throwing; the other dispatchers use the same pattern.
        if (ApiConstants.Value.TWITTER.equals(snsName)) {
            // ユーザ情報無効化
            mTwitter.logout();
        } else if (ApiConstants.Value.FACEBOOK.equals(snsName)) {
            // ユーザ情報無効化
            mFacebook.logout();
        } else {
            Logger.w(TAG, "logout unknown snsName:%s", snsName);
        }
    }

    /**
     * Cameranサインアップ.
     */
    private void cameranSignup() {
        // 新規登録
        ApiRequestLogInDto params = new ApiRequestLogInDto();
        // Starts from an empty DTO; apiRequestCameranLogin fills in uuid and locale before
        // sending.
        apiRequestCameranLogin(params);
    }

    /**
     * Oauth開始.
     *
     * @param snsName SNS名
     */
    private void startSnsOauth(String snsName) {
        // Twitter authorization is skipped, and only logged, while the activity is finishing; the
        // listener is not told. Facebook authorization has no such check.
        if (ApiConstants.Value.TWITTER.equals(snsName)) {
            // 未OAuth
            if (!mActivity.isFinishing()) {
                mTwitter.authorize(-1, twAuthCallback);
            } else {
                Logger.e(TAG, "activity is finising!!!");
            }
        } else if (ApiConstants.Value.FACEBOOK.equals(snsName)) {
            mFacebook.authorize(-1, fbAuthCallback);
        } else {
            Logger.w(TAG, "startSnsOauth unknown snsName:%s", snsName);
        }
    }

    // ---------------------------------------------
    // API処理
    // ---------------------------------------------
    private void apiRequestCameranLogin(ApiRequestLogInDto params) {
        // The stored UUID identifies the device to the signup API.
        params.uuid = mInfoManager.getUUID();
        // Locale.toString() = en_US
        params.locale = Locale.getDefault().toString();
        // The result comes back through cameranLoginCallback, which stores the returned token.
        loginCameranTask = new ApiRequestSignupTask(cameranLoginCallback);
        loginCameranTask.execute(params);
    }

    private void apiRequestSnsLogin(String snsName) {
        // Twitter login sends the Cameran token plus the stored Twitter id, names and image URL;
        // these must already be in UserInfoManager, which share assumes once a valid Twitter token
        // exists.
        if (ApiConstants.Value.TWITTER.equals(snsName)) {
            ApiRequestLogInTwitterDto params = new ApiRequestLogInTwitterDto();
            params.token = mInfoManager.getCameranToken();
            params.twitterId = mInfoManager.getTwitterId();
            params.twName = mInfoManager.getTwitterUserName();
            params.twScreenName = mInfoManager.getTwitterScreenName();
            params.twImageUrl = mInfoManager.getTwitterUserImage();

            loginTwTask = new ApiRequestLoginTwitterTask(twLoginCallback);
            loginTwTask.execute(params);
        } else if (ApiConstants.Value.FACEBOOK.equals(snsName)) {
            // Facebook login additionally sends the Facebook access token itself, alongside id,
            // name and image URL.
            ApiRequestLogInFacebookDto params = new ApiRequestLogInFacebookDto();
            params.token = mInfoManager.getCameranToken();
            params.facebookId = mInfoManager.getFacebookId();
            params.facebookToken = mInfoManager.getFacebookToken();
            params.fbName = mInfoManager.getFacebookScreenName();
            params.fbImageUrl = mInfoManager.getFacebookUserImage();

            loginFbTask = new ApiRequestLoginFacebookTask(fbLoginCallback);
            loginFbTask.execute(params);
        } else {
            Logger.w(TAG, "apiRequestSnsLogin unknown snsName:%s", snsName);
        }
    }

    /**
     * The message and photoFilepath parameters shadow the fields; both login callbacks pass the
     * fields' current values.
     */
    private void apiRequestPostFile(String snsName, String message, String photoFilepath) {
        ApiRequestSharePhotoDto params = new ApiRequestSharePhotoDto();
        params.token = mInfoManager.getCameranToken();
        params.comment = message;
        params.photo = photoFilepath;

        // Only Twitter uploads the photo to the server; the URL in the reply is what the later
        // tweet links to.
        if (ApiConstants.Value.TWITTER.equals(snsName)) {
            params.kind = ApiConstants.Value.KIND_TWITTER;
            sharePhotoTwTask = new ApiRequestSharePhotoTask(twSharePhotoCallback);
            sharePhotoTwTask.execute(params);
        } else if (ApiConstants.Value.FACEBOOK.equals(snsName)) {
            // APIコールなし

            // post photo callback簡略化
            ApiResponseSharePhotoDto result = new ApiResponseSharePhotoDto();
            result.status = ApiConstants.Value.SUCCESS;
            fbSharePhotoCallback.onFinishTask(result);
        } else {
            Logger.w(TAG, "apiRequestPostFile unknown snsName:%s", snsName);
        }
    }

    /**
     * Message comes from the field here rather than from a parameter, and photoFilepath is handed
     * to the task constructor, not the DTO.
     */
    private void apiRequestSnsShare(String snsName, ApiResponseSharePhotoDto dto) {
        SnsRequestShareDto params = new SnsRequestShareDto();
        if (ApiConstants.Value.TWITTER.equals(snsName)) {
            params.url = dto.url;
            params.message = message;
            // The Twitter manager is the poster; the DTO carries the uploaded photo's URL and the
            // message.
            shareTwTask = new SnsRequestShareTask(mTwitter, twSendCallback, photoFilepath);
            shareTwTask.execute(params);
        } else if (ApiConstants.Value.FACEBOOK.equals(snsName)) {
            // Facebook also receives imageUrl and its token; both URLs come from the synthesized
            // photo result, which does not set them.
            params.url = dto.url;
            params.imageUrl = dto.imageUrl;
            params.facebookToken = mInfoManager.getFacebookToken();
            params.message = message;

            shareFbTask = new SnsRequestShareTask(mFacebook, fbSendCallback, photoFilepath);
            shareFbTask.execute(params);
        } else {
            Logger.w(TAG, "apiRequestSnsShare unknown snsName:%s", snsName);
        }
    }

    // ---------------------------------------------
    // utility
    // ---------------------------------------------
    private boolean isNotEmptySnsToken(String snsName) {
        // Unknown names yield false, so login then calls startSnsOauth, which just logs a second
        // warning.
        boolean result = false;
        if (ApiConstants.Value.TWITTER.equals(snsName)) {
            result = mInfoManager.hasValidTwitterToken();
        } else if (ApiConstants.Value.FACEBOOK.equals(snsName)) {
            result = mInfoManager.hasValidFacebookToken();
        } else {
            Logger.w(TAG, "isNotEmptySnsToken unknown snsName:%s", snsName);
        }
        return result;
    }

    // ---------------------------------------------
    // Callback
    // ---------------------------------------------
    /**
     * CameranLoginコールバック.
     */
    protected AsyncTaskCallback<ApiResponseLoginDto> cameranLoginCallback = new AsyncTaskCallback<ApiResponseLoginDto>() {

        @Override
        public void onFinishTask(ApiResponseLoginDto result) {
            // Success needs a non-null result whose status equals the SUCCESS constant; the token
            // is stored before the listener runs so the listener can call share at once.
            if(result != null && ApiConstants.Value.SUCCESS.equals(result.status)) {
                Logger.d(TAG, "cameran login success token:%s", result.token);
                mInfoManager.setCameranToken(result.token);
                if(snsCallback != null) {
                    snsCallback.onCameranSignupSuccess();
                }
            } else {
                // A null result, such as a failed request, and a non-success status both end up in
                // this single error path.
                Logger.w(TAG, "cameran login failed");
                if(snsCallback != null) {
                    snsCallback.onCameranSignupError("CameranSignupError");
                }
            }
        }
    };

    /**
     * Twitter OAuthコールバック.
     */
    protected AbstractSnsManager.AuthCallback twAuthCallback = new AbstractSnsManager.AuthCallback() {

        // The OAuth callbacks only forward to the listener; nothing in the sharing chain resumes
        // after authorization.
        @Override
        public void onCancel() {
            Logger.d(TAG, "Twitter oauth cancel");

            if(snsCallback != null) {
                snsCallback.onTwitterAuthCancel();
            }
        }

        // The snsName argument is ignored; this callback is wired only to Twitter.
        @Override
        public void onAuthSuccess(String snsName) {
            Logger.d(TAG, "Twitter oauth success");
            if(snsCallback != null) {
                snsCallback.onTwitterAuthSuccess();
            }
        }

        // The auth error message is passed to the listener unchanged, unlike the fixed tags used
        // by the API stages.
        @Override
        public void onAuthError(String message) {
            Logger.w(TAG, "Twitter oauth failed");
            if(snsCallback != null) {
                snsCallback.onTwitterAuthError(message);
            }
        }
    };

    /**
     * Twitter LOGINコールバック.
     */
    protected AsyncTaskCallback<ApiResponseDto> twLoginCallback = new AsyncTaskCallback<ApiResponseDto>() {
        @Override
        public void onFinishTask(ApiResponseDto result) {
            // On success the chain goes straight to the photo upload using the current message and
            // photo path fields.
            if(result != null && ApiConstants.Value.SUCCESS.equals(result.status)) {
                Logger.d(TAG, "Twitter login api success");
                apiRequestPostFile(ApiConstants.Value.TWITTER, message, photoFilepath);
            } else {
                Logger.w(TAG, "Twitter login api failed");
                if(snsCallback != null) {
                    snsCallback.onTwitterLoginError("TwitterLoginApiError");
                }
            }
        }

    };

    /**
     * Twitter SharePhotoコールバック.
     */
    protected AsyncTaskCallback<ApiResponseSharePhotoDto> twSharePhotoCallback = new AsyncTaskCallback<ApiResponseSharePhotoDto>() {
        @Override
        public void onFinishTask(ApiResponseSharePhotoDto result) {
            // Besides a SUCCESS status, Twitter needs a non-empty url, because the tweet links to
            // it; an empty string counts as failure.
            if(result != null && ApiConstants.Value.SUCCESS.equals(result.status)
                    && result.url != null && result.url.length() > 0
            ) {
                // PHOTO共有URLを取得した→続けてSNS共有処理へ
                Logger.d(TAG, "Twitter photo api success URL:%s", result.url);
                // The whole response is passed on, though only url is used for Twitter.
                apiRequestSnsShare(ApiConstants.Value.TWITTER, result);
            } else {
                Logger.w(TAG, "Twitter photo api failed");
                if(snsCallback != null) {
                    snsCallback.onTwitterSharePhotoError("TwitterSharePhotoError");
                }
            }
        }

    };

    /**
     * Twitter共有コールバック.
     */
    protected AsyncTaskCallback<SnsResponseShareDto> twSendCallback = new AsyncTaskCallback<SnsResponseShareDto>() {

        @Override
        public void onFinishTask(SnsResponseShareDto result) {
            if(result != null) {
                // Status 1 means posted and 4 means an OAuth failure; any other value is
                // unexpected. For example, status 2 with a null message reports
                // "TwitterShareError:null", because string concatenation renders null that way.
                if(result.status == 1) {
                    // 登録完了
                    Logger.d(TAG, "Twitter share success");

                    if(snsCallback != null) {
                        snsCallback.onTwitterShareSuccess();
                    }
                } else if(result.status == 4) {
                    // OAUTHエラー
                    Logger.d(TAG, "Twitter share failed");
                    // ユーザ情報無効化
                    mInfoManager.twitterClear();
                    // Reports only after the stored Twitter data has been cleared, so the listener
                    // sees the cleared state.
                    if(snsCallback != null) {
                        snsCallback.onTwitterShareOAuthError("TwitterShareOAuthError:" + result.message);
                    }
                } else {
                    // 予期せぬエラー
                    Logger.w(TAG, "twSendCallback unknown status:%d", result.status);
                    if(snsCallback != null) {
                        snsCallback.onTwitterShareError("TwitterShareError:" + result.message);
                    }
                }
            } else {
                // A null result has no message, so a fixed text is reported instead.
                if(snsCallback != null) {
                    snsCallback.onTwitterShareError("TwitterShareError result null");
                }
            }
        }
    };

    /**
     * Facebook OAuthコールバック.
     */
    protected AbstractSnsManager.AuthCallback fbAuthCallback = new AbstractSnsManager.AuthCallback() {

        // Mirrors the Twitter OAuth callback; onFacebookAuthPermissionError is never called from
        // here.
        @Override
        public void onCancel() {
            Logger.d(TAG, "Facebook oauth cancel");
            if(snsCallback != null) {
                snsCallback.onFacebookAuthCancel();
            }
        }

        // The snsName argument is ignored here as well.
        @Override
        public void onAuthSuccess(String snsName) {
            Logger.d(TAG, "Facebook oauth success");
            if(snsCallback != null) {
                snsCallback.onFacebookAuthSuccess();
            }
        }

        // The message is forwarded unchanged to the listener.
        @Override
        public void onAuthError(String message) {
            Logger.w(TAG, "Facebook oauth failed");
            if(snsCallback != null) {
                snsCallback.onFacebookAuthError(message);
            }
        }
    };

    /**
     * Facebook LOGINコールバック.
     */
    protected AsyncTaskCallback<ApiResponseDto> fbLoginCallback = new AsyncTaskCallback<ApiResponseDto>() {

        @Override
        public void onFinishTask(ApiResponseDto result) {
            // Same shape as the Twitter login callback, but the next step, apiRequestPostFile,
            // finishes synchronously for Facebook.
            if(result != null && ApiConstants.Value.SUCCESS.equals(result.status)) {
                Logger.d(TAG, "Facebook login api success");
                apiRequestPostFile(ApiConstants.Value.FACEBOOK, message, photoFilepath);
            } else {
                Logger.w(TAG, "Facebook login api failed");
                if(snsCallback != null) {
                    snsCallback.onFacebookLoginError("FacebookLoginApiError");
                }
            }
        }
    };

    /**
     * Facebook SharePhotoコールバック.
     */
    protected AsyncTaskCallback<ApiResponseSharePhotoDto> fbSharePhotoCallback = new AsyncTaskCallback<ApiResponseSharePhotoDto>() {

        @Override
        public void onFinishTask(ApiResponseSharePhotoDto result) {
            // Only status is checked, with no url test, because the Facebook path's result is
            // built locally and carries no URL.
            if(result != null && ApiConstants.Value.SUCCESS.equals(result.status)) {
                // 続けてSNS共有処理へ
                apiRequestSnsShare(ApiConstants.Value.FACEBOOK, result);
            } else {
                Logger.w(TAG, "Facebook photo api failed");
                if(snsCallback != null) {
                    snsCallback.onFacebookSharePhotoError("FacebookSharePhotoError");
                }
            }
        }

    };

    /**
     * Facebook共有コールバック.
     */
    protected AsyncTaskCallback<SnsResponseShareDto> fbSendCallback = new AsyncTaskCallback<SnsResponseShareDto>() {

        @Override
        public void onFinishTask(SnsResponseShareDto result) {
            if(result != null) {
                // Same status codes as the Twitter send callback: 1 posted, 4 OAuth failure.
                if(result.status == 1) {
                    // 登録完了
                    Logger.d(TAG, "Facebook share success");
                    if(snsCallback != null) {
                        snsCallback.onFacebookShareSuccess();
                    }
                } else if(result.status == 4) {
                    // OAUTHエラー
                    Logger.d(TAG, "Facebook share failed");
                    // ユーザ情報無効化
                    mInfoManager.facebookClear();
                    // Clears stored Facebook data before reporting, just as the Twitter branch
                    // clears Twitter data.
                    if(snsCallback != null) {
                        snsCallback.onFacebookShareOAuthError("FacebookShareOAuthError:" + result.message);
                    }
                } else {
                    // 予期せぬエラー
                    Logger.w(TAG, "fbSendCallback unknown status:%d", result.status);
                    // Unexpected statuses report the service message after a colon, e.g.
                    // "FacebookShareError:" followed by result.message.
                    if(snsCallback != null) {
                        snsCallback.onFacebookShareError("FacebookShareError:" + result.message);
                    }
                }
            } else {
                // A null result has no message to append, so a fixed text is used.
                if(snsCallback != null) {
                    snsCallback.onFacebookShareError("FacebookShareError result null");
                }
            }
        }
    };
}
