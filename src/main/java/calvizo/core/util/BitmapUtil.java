package calvizo.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class BitmapUtil {

    protected BitmapUtil() {
    }

    /**
     * Decodes with the given options, so their outWidth and outHeight are filled; null if the data
     * is not an image.
     */
    public static Bitmap getBitmap(byte[] data, BitmapFactory.Options options) {
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Decodes the stream with the given options; the stream is left open.
     */
    public static Bitmap getBitmap(InputStream is, BitmapFactory.Options options) {
        return BitmapFactory.decodeStream(is, null, options);
    }

    /**
     * Returns the bitmap scaled (filtered) to width x height; the source is left as it is.
     */
    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
