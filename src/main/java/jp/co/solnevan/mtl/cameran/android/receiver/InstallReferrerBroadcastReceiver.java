/*
 * Reports the install referrer carried by a broadcast to analytics as a page view named
 * "referrer/" plus the extra's value.
 */
package jp.co.solnevan.mtl.cameran.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.solnevan.mtl.cameran.android.util.GoogleAnalyticsUtil;
import jp.co.solnevan.mtl.cameran.android.util.Logger;

public class InstallReferrerBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = InstallReferrerBroadcastReceiver.class.getSimpleName();

    private GoogleAnalyticsUtil mGoogleAnalytics;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing extra yields null, which is tracked as the text "referrer/null".
        String referrer = intent.getStringExtra("referrer");
        Logger.d(TAG, "referrer/%s", referrer);
        mGoogleAnalytics = new GoogleAnalyticsUtil(context);
        mGoogleAnalytics.trackPageView("referrer/" + referrer);
    }
}
