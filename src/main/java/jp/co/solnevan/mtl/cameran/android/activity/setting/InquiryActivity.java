/*
 * Shows the contact form page in a WebView fitted to the screen width. The back key steps back
 * through the page history before closing the activity, and onDestroy detaches the clients, clears
 * history, form data and cache, and destroys the WebView.
 */
package jp.co.solnevan.mtl.cameran.android.activity.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.CommonActivity;

public class InquiryActivity extends CommonActivity {

    private WebView webView = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        // 画面の作成
        setContentView(R.layout.inquiry_activity_layout);
        mDefaultAnimFinishActivity = false;
        
        // WebViewの設定
        webView = (WebView) findViewById(R.id.inquiryWebView);
        /** フィッティング表示 */
        final WebSettings settings = webView.getSettings();
        // Wide viewport plus overview mode zooms the page out so its full width fits the view.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        
        // WebViewの読み込み
        webView.loadUrl("http://photoapp.example/contact/contact.html");
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // GA
        gaUtil.trackPageView("お問い合わせ画面");
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
        case KeyEvent.ACTION_DOWN:
            break;
        case KeyEvent.ACTION_UP:
            // Handled on key release; when the page has history the WebView goes back and the
            // event is consumed. Otherwise it falls through to the default handling, which closes
            // the screen.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                //戻るボタンが押された
                if( webView != null) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
            }
            break;
        default:
            break;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);
            unregisterForContextMenu(webView);
            webView.destroy();
        }
        // Nulled after destroy so the null check in dispatchKeyEvent stops any later use.
        webView = null;
        super.onDestroy();
    }
}
