/*
 * Runs a Twitter OAuth sign-in inside a full-screen translucent dialog that hosts a WebView.
 * onCreate builds the views and starts PreTask, which gets a request token in the background and
 * loads its authorization page. When the WebView is sent to a URL that begins with mUrl, the
 * oauth_verifier query parameter goes to PostTask, which trades it for an access token and stores
 * the token through UserInfoManager. GetTwitterUserInfo then reads the account's id, names and
 * profile image URL with that token, stores them, dismisses the dialog and reports success to the
 * AuthCallback. The twitter4j instance in mTwitter keeps the request token between PreTask and
 * PostTask, so both must use the same instance.
 */
package jp.co.solnevan.mtl.cameran.android.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;
import jp.co.solnevan.mtl.cameran.android.manager.sns.AbstractSnsManager;
import jp.co.solnevan.mtl.cameran.android.util.Logger;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * TWitter用のダイアログ 接続処理を行う
 */
public class TwitterDialog extends Dialog implements DialogInterface.OnCancelListener {
    private static final String TAG = TwitterDialog.class.getSimpleName();
    /**
     * Query parameter on the callback URL that carries the verifier PostTask needs; when it is
     * absent (for example when sign-in is refused), the verifier is null and PostTask reports
     * "PostTask:null".
     */
    private static final String OAUTH_VERIFIER = "oauth_verifier";

    static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Callback URL. It is sent to Twitter as the OAuth callback in PreTask and used as a prefix to
     * recognise the redirect back from the login page.
     */
    private String mUrl;
    private ProgressDialog mSpinner;
    private WebView mWebView;
    private FrameLayout mContent;
    private ImageView mCrossImage;
    /**
     * Starts as an instance without user tokens. GetTwitterUserInfo later replaces it with one
     * configured with the access token.
     */
    private Twitter mTwitter;
    private AbstractSnsManager.AuthCallback authCallback;
    private UserInfoManager infoManager;

    public static final String TOKEN = "token";
    public static final String TOKEN_SECRET = "token_secret";
    public static final String SCREEN_NAME = "screen_name";
    public static final String USER_ID = "user_id";

    /**
     * Registers the dialog as its own cancel listener so that Back or an outside touch reaches
     * authCallback.onCancel.
     */
    public TwitterDialog(Context context, String url, AbstractSnsManager.AuthCallback callback) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        super.setOnCancelListener(this);
        mUrl = url;
        authCallback = callback;
        infoManager = UserInfoManager.getInstance(getContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared spinner. The tasks and onPageStarted show it; each task's onPostExecute and
        // onPageFinished hide it.
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");

        // Window features must be requested before any content is added, which here happens at
        // addContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContent = new FrameLayout(getContext());

        // The close button is created before the web view because its drawable width sets the web
        // view padding.
        createCrossImage();

        // Half the button width becomes the padding on every side. A 40 px wide close drawable
        // pads the page by 20 px, so the button at the top-left corner overlaps the page edge by
        // half its size.
        int crossWidth = mCrossImage.getDrawable().getIntrinsicWidth();
        setUpWebView(crossWidth / 2);

        // Added after the web view container, so the button draws on top of the page.
        mContent.addView(mCrossImage, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addContentView(mContent, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Default twitter4j instance; the consumer credentials come from twitter4j's default
        // configuration, not from this class.
        mTwitter = new TwitterFactory().getInstance();
        PreTask preTask = new PreTask();
        preTask.execute();
    }

    /**
     * キャンセルボタンの生成
     */
    private void createCrossImage() {
        mCrossImage = new ImageView(getContext());
        mCrossImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // dismiss() does not fire the OnCancelListener, so the cancel is reported here
                // explicitly.
                authCallback.onCancel();
                dismiss();
            }
        });
        mCrossImage.setImageResource(R.drawable.btn_dialog_close);
        // Stays hidden until the first page finishes loading in onPageFinished.
        mCrossImage.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView(int margin) {
        LinearLayout webViewContainer = new LinearLayout(getContext());
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new TwWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setLayoutParams(FILL);
        mWebView.setVisibility(View.INVISIBLE);

        // パスワード・フォームデータを保存しない
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);

        webViewContainer.setPadding(margin, margin, margin, margin);
        webViewContainer.addView(mWebView);
        mContent.addView(webViewContainer);
    }

    @Override
    protected void onStop() {
        // 認証で使ったCookieを破棄する
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeAllCookie();
        super.onStop();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (authCallback != null) {
            authCallback.onCancel();
        }
    }

    /**
     * WebViewClinet 接続先でアプリ以外のWebViewの処理 認証画面までの処理
     */
    private class TwWebViewClient extends WebViewClient {
        // URLロードでのOverrideイベント
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Returning true stops the WebView from loading the callback URL itself. Other URLs
            // fall back to the default handling, which lets the WebView load them.
            boolean bRtn = true;
            // Prefix match: any URL made of mUrl followed by a query string counts as the
            // callback, and the verifier is read from that query string.
            if (url != null && url.startsWith(mUrl)) {
                Uri uri = Uri.parse(url);
                String oauthVerifier = uri.getQueryParameter(OAUTH_VERIFIER);
                PostTask postTask = new PostTask();
                postTask.execute(oauthVerifier);
            } else {
                bRtn = super.shouldOverrideUrlLoading(webView, url);
            }
            return bRtn;
        }

        // 受信エラー
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error ends the flow. Because dismiss() does not trigger onCancel, the
            // callback receives only onAuthError here.
            authCallback.onAuthError(String.format("TwitterReceivedError code:%d message:%s", errorCode, description));
            dismiss();
        }

        // ページ開始
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Callback URLs are also caught here, for loads that never pass through
            // shouldOverrideUrlLoading; their load is stopped so that it does not end in
            // onReceivedError while PostTask runs.
            mSpinner.show();
            if (url != null && url.startsWith(mUrl)) {
                view.stopLoading();
                Uri uri = Uri.parse(url);
                String oauthVerifier = uri.getQueryParameter(OAUTH_VERIFIER);
                PostTask postTask = new PostTask();
                postTask.execute(oauthVerifier);
            }
        }

        // ページ終了
        public void onPageFinished(WebView view, String url) {
            // Runs after every page load. It reveals the web view and the close button, which
            // start out invisible.
            mSpinner.dismiss();
            mContent.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setVisibility(View.VISIBLE);
            mCrossImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 接続処理１ 認証画面のURLの取得
     */
    public class PreTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSpinner.show();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String result = null;
            try {
                RequestToken requestToken = mTwitter.getOAuthRequestToken(mUrl);
                if (requestToken != null) {
                    result = requestToken.getAuthorizationURL();
                }
            } catch (TwitterException e) {
                result = "TwitterException:" + e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mSpinner.dismiss();
            // There are three outcomes: error text, which is reported and closes the dialog; an
            // authorization URL, which is loaded; or null, which is reported as "PreTask:null" and
            // also closes the dialog.
            if (result != null) {
                if (result.contains("TwitterException:")) {
                    if (authCallback != null) {
                        authCallback.onAuthError("PreTask:" + result);
                    }
                    // No login page will load, so the dialog is closed like on a load error.
                    dismiss();
                }
                else {
                    // Loading the page shows the spinner again through onPageStarted, and
                    // onPageFinished hides it.
                    mWebView.loadUrl(result);
                }
            }
            else {
                if (authCallback != null) {
                    authCallback.onAuthError("PreTask:null");
                }
                dismiss();
            }
        }
    }

    /**
     * 接続処理２ アクセストークの生成
     */
    public class PostTask extends AsyncTask<String, Void, AccessToken> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSpinner.show();
        }

        @Override
        protected AccessToken doInBackground(String... params) {
            AccessToken accessToken = null;
            if (params != null && params.length > 0 && params[0] != null) {
                try {
                    accessToken = mTwitter.getOAuthAccessToken(params[0]);
                } catch (TwitterException e) {
                    accessToken = new AccessToken("TwitterException:" + e.getMessage(), null, 0L);
                }
            }
            return accessToken;
        }

        @Override
        protected void onPostExecute(AccessToken result) {
            super.onPostExecute(result);
            mSpinner.dismiss();
            if (result != null) {
                // The prefix check separates that placeholder from a real token.
                if (result.getToken() != null && result.getToken().contains("TwitterException:")) {
                    if (authCallback != null) {
                        authCallback.onAuthError("PostTask:" + result.getToken());
                    }
                }
                else {
                    String token = result.getToken();
                    String tokenSecret = result.getTokenSecret();
                    // The token and secret are saved before the profile lookup, so they stay
                    // stored even if GetTwitterUserInfo later reports an error.
                    infoManager.setTwitterToken(token);
                    infoManager.setTwitterTokenSecret(tokenSecret);

                    GetTwitterUserInfo infoTask = new GetTwitterUserInfo(token, tokenSecret);
                    infoTask.execute();
                }
            }
            else {
                if (authCallback != null) {
                    authCallback.onAuthError("PostTask:null");
                }
            }
        }
    }

    /**
     * 接続処理3 ユーザ情報の取得 取得後コールバックをエントリークラスに返す
     */
    public class GetTwitterUserInfo extends AsyncTask<Integer, Integer, TwitterUserInfo> {
        private String token;
        private String tokenSecret;

        public GetTwitterUserInfo(String token, String tokenSecret) {
            this.token = token;
            this.tokenSecret = tokenSecret;
        }

        @Override
        protected TwitterUserInfo doInBackground(Integer... params) {
            TwitterUserInfo info;
            ConfigurationBuilder builder = new ConfigurationBuilder();
            Configuration configuration = builder.setOAuthAccessToken(token)
                    .setOAuthAccessTokenSecret(tokenSecret)
                    .build();
            mTwitter = new TwitterFactory(configuration).getInstance();

            try {
                info = new TwitterUserInfo();
                info.id = mTwitter.getId();
                info.name = mTwitter.showUser(info.id).getName();
                info.screenName = mTwitter.getScreenName();
                info.url = mTwitter.showUser(info.id).getMiniProfileImageURLHttps();
                Logger.d(TAG, "twitter debug url:%s", info.url);
            } catch (IllegalStateException e) {
                info = new TwitterUserInfo();
                info.url = "IllegalStateException:" + e.getMessage();
            } catch (TwitterException e) {
                info = new TwitterUserInfo();
                info.url = "TwitterException:" + e.getMessage();
            }
            return info;
        }

        @Override
        protected void onPostExecute(TwitterUserInfo result) {
            super.onPostExecute(result);
            if (result != null) {
                // A real profile image URL does not contain "Exception:", so that substring marks
                // the error case.
                if (result.url != null && result.url.contains("Exception:")) {
                    if (authCallback != null) {
                        authCallback.onAuthError("GetTwitterUserInfo:" + result.url);
                    }
                }
                else {
                    infoManager.setTwitterId(result.id);
                    infoManager.setTwitterScreenName(result.screenName);
                    infoManager.setTwitterUserName(result.name);
                    infoManager.setTwitterUserImage(result.url);
                    Logger.d(TAG, "ID:%d", result.id);
                    Logger.d(TAG, "ScreenName:%s", result.screenName);
                    Logger.d(TAG, "Name:%s", result.name);
                    Logger.d(TAG, "URL:%s", result.url);

                    // The dialog is dismissed before success is reported, so the callback runs
                    // with the dialog already closed.
                    dismiss();
                    if (authCallback != null) {
                        authCallback.onAuthSuccess(ApiConstants.Value.TWITTER);
                    }
                }
            }
            else {
                if (authCallback != null) {
                    authCallback.onAuthError("GetTwitterUserInfo:null");
                }
            }
        }
    }

    /**
     * TwitterUserInfo Twitterのユーザ情報クラス
     */
    public class TwitterUserInfo {
        /**
         * Plain holder passed from doInBackground to onPostExecute. url carries either the profile
         * image URL or error text.
         */
        public long id;
        public String name;
        public String screenName;
        public String url;
    }
}
