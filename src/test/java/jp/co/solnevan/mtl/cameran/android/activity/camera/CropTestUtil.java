/*
 * Builds test inputs for the camera screen tests. writeJpeg paints a bitmap blue, covers its left
 * 45 percent in red and saves it as a JPEG, isRed and isBlue classify pixels read back from such
 * images, and appDir gives the app's folder on external storage.
 */
package jp.co.solnevan.mtl.cameran.android.activity.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/** Test images and the app's photo folder. */
final class CropTestUtil {

    private CropTestUtil() {
    }

    static File appDir() {
        return new File(Environment.getExternalStorageDirectory(), CameranApp.APP_NAME);
    }

    /** Writes a w x h JPEG, red where x < 0.45 w and blue elsewhere. */
    static File writeJpeg(File file, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // With w = 100 the red rectangle spans x from 0 to 45, so a pixel at x = 44 reads red and
        // one at x = 46 reads blue.
        canvas.drawRect(0, 0, w * 0.45f, h, paint);
        // The parent folders are created first so the stream can open; the file must have a parent
        // directory.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    static boolean isRed(int color) {
        // Loose thresholds instead of exact equality, since JPEG compression shifts pure colours
        // slightly.
        return Color.red(color) > 200 && Color.blue(color) < 60;
    }

    static boolean isBlue(int color) {
        return Color.blue(color) > 200 && Color.red(color) < 60;
    }
}
