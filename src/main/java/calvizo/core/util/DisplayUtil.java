package calvizo.core.util;

import android.content.Context;

public class DisplayUtil {

    protected DisplayUtil() {
    }

    /**
     * Display width in pixels, for the current orientation.
     */
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Display height in pixels, for the current orientation.
     */
    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Converts dip to pixels, rounded to the nearest pixel.
     */
    public static int dipToPx(Context context, int dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }
}
