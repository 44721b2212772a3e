/*
 * Estimates the status bar as 25 dp in pixels, rounded up: density 1.5 gives 38.
 */
package jp.co.solnevan.mtl.cameran.android.util;

import android.content.Context;

public class CameranDisplayUtil {
	public static int getStatusBarHeight(Context context) {
		return (int) Math.ceil(25.0f * context.getResources().getDisplayMetrics().density);
	}
}
