/*
 * Static helpers that read state through an Android Context: whether a network is up, this
 * package's version name and its debuggable flag. Each call asks the system again; nothing is
 * stored between calls.
 */
package calvizo.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import calvizo.core.exception.R2SystemException;

public class ApplicationUtil {

    protected ApplicationUtil() {
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // must come first.
        return info != null && info.isConnected();
    }

    /**
     * The manifest's versionName of this package.
     */
    public static String getVersionName(Context context) throws R2SystemException {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of our own package becomes an R2SystemException, so callers handle
            // one checked type.
            throw new R2SystemException(e);
        }
    }

    /**
     * True when the manifest sets android:debuggable.
     */
    public static boolean isDebuggable(Context context) {
        // Tests one bit, so other flags set alongside it don't affect the result.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
