package jp.co.solnevan.mtl.cameran.android.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.solnevan.mtl.cameran.android.R;

/**
 * Shows the page of the "webview_url" extra; the close button ends the screen.
 */
public class WebViewActivity extends CommonActivity implements View.OnClickListener {

    public static final String EXTRA_URL = "webview_url";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);

        findViewById(R.id.close_btn).setOnClickListener(this);
        mWebView = (WebView) findViewById(R.id.webview);
        // links and redirects stay in this view instead of opening a browser
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
