/*
 * Wraps a Google Analytics tracker for page views and events, sending nothing from debuggable
 * builds but still logging each call. The constructor binds EasyTracker to the context and makes
 * its tracker the default. The track methods then use that tracker and check debuggability again
 * on each call.
 */
package jp.co.solnevan.mtl.cameran.android.util;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import calvizo.core.exception.R2SystemException;
import calvizo.core.util.ApplicationUtil;
import calvizo.core.util.StringUtil;

public class GoogleAnalyticsUtil {

    private static final String TAG = GoogleAnalyticsUtil.class.getSimpleName();

    private Context context;
    private Tracker mTracker;
    private GoogleAnalytics mGoogleAnalytics;

    public GoogleAnalyticsUtil(Context context) {
        this.context = context;
        // Tracker取得
        // tracker設定
        EasyTracker tracker = EasyTracker.getInstance();
        tracker.setContext(context);
        tracker = EasyTracker.getInstance();
        mTracker = tracker.getTracker();
        // analytics設定
        mGoogleAnalytics = GoogleAnalytics.getInstance(context);
        mGoogleAnalytics.setDefaultTracker(mTracker);
        // Debug時の設定
        if (ApplicationUtil.isDebuggable(context)) {
            mGoogleAnalytics.setDebug(true);
        }
    }

    public void trackPageView(String message) {
        // Messages failing isNotEmpty are dropped without being sent or logged.
        if (StringUtil.isNotEmpty(message)) {
            // Debug時には送信しない
            if (!ApplicationUtil.isDebuggable(context)) {
                mTracker.trackView(message);
            }
            Logger.d(TAG, "trackPageView message:%s", message);
        }
    }

    public void trackEvent(String category, String action, String label, long value) {
        // 必須は category と actionのみ
        if (StringUtil.isNotEmpty(category) && StringUtil.isNotEmpty(action)) {
            // Debug時には送信しない
            if (!ApplicationUtil.isDebuggable(context)) {
                mTracker.trackEvent(category, action, label, value);
            }
            Logger.d(TAG, "trackEvent category:%s action:%s label:%s value:%d", category, action, label, value);
        }
    }

    public void stopSession() {
        if (ApplicationUtil.isDebuggable(context)) {
        }
    }

    /**
     * Returns the version name with its ends trimmed and each space turned into an underscore, so
     * " 2.1 beta " becomes "2.1_beta". When the lookup throws R2SystemException, the result is an
     * empty string.
     */
    public String getAppVerName(Context context) {
        String AppVerName = "";
        try {
            AppVerName = ApplicationUtil.getVersionName(context);
        } catch (R2SystemException e) {

        }
        return AppVerName.trim().replace(" ", "_");
    }
}
