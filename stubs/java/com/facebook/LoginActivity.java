// Stand-in for the Facebook Android SDK 3.x (sign-in service; the app used a modified copy): its requests go to the server at the system property facebook.baseURL.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web login dialog: loads the server's OAuth dialog and, when it redirects to REDIRECT_URI,
 * returns the redirect's parameters (access_token and expires_in, or error) as the result.
 */
public class LoginActivity extends Activity {

    static final String EXTRA_SCOPE = "scope";
    private static final String REDIRECT_URI = "fbconnect://success";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(REDIRECT_URI)) {
                    return false;
                }
                Uri uri = Uri.parse(url);
                Intent data = new Intent();
                for (String name : uri.getQueryParameterNames()) {
                    data.putExtra(name, uri.getQueryParameter(name));
                }
                setResult(RESULT_OK, data);
                finish();
                return true;
            }
        });
        webView.loadUrl(Request.baseUrl() + "dialog/oauth?response_type=token&redirect_uri="
                + Uri.encode(REDIRECT_URI) + "&scope=" + Uri.encode(getIntent().getStringExtra(EXTRA_SCOPE)));
    }
}
