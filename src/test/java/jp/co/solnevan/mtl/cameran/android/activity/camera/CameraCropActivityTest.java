/*
 * Robolectric tests of CameraCropActivity on JPEGs written by CropTestUtil, red over the left 45%
 * and blue over the rest (180 of 400 px). Each test opens the crop screen with the source as data,
 * an output file in the app directory and outputX 160. It then samples the saved or captured
 * square a few pixels on either side of where red should end. The tests cover done, a failed
 * write, pinch zoom and drag with large jumps ignored, and EXIF rotation.
 */
package jp.co.solnevan.mtl.cameran.android.activity.camera;

import static jp.co.solnevan.mtl.cameran.android.activity.camera.CropTestUtil.isBlue;
import static jp.co.solnevan.mtl.cameran.android.activity.camera.CropTestUtil.isRed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.device.MediaStoreProvider;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;

@RunWith(RobolectricTestRunner.class)
public class CameraCropActivityTest {

    private File dir;
    private Uri output;

    @Before
    public void setUp() {
        UserInfoManager.getInstance(RuntimeEnvironment.getApplication()).setSettingMenuSave(true);
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Most tests write here; the failed-write test replaces it before opening the screen.
        output = Uri.fromFile(new File(CropTestUtil.appDir(), "crop.jpg"));
    }

    private CameraCropActivity open(Uri source) {
        // outputX sets the side of the saved square, here 160 px.
        Intent intent = new Intent().setData(source).putExtra(MediaStore.EXTRA_OUTPUT, output).putExtra("outputX", 160);
        return Robolectric.buildActivity(CameraCropActivity.class, intent).setup().get();
    }

    @Test
    public void doneWritesSquareCropAndReturnsOk() throws Exception {
        // 400x200, red up to x=180: the square shows x 100..300, so red ends at 40% of it.
        CameraCropActivity activity = open(Uri.fromFile(CropTestUtil.writeJpeg(new File(dir, "a.jpg"), 400, 200)));

        activity.findViewById(android.R.id.button2).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(output, shadowOf(activity).getResultIntent().getData());
        Bitmap crop = BitmapFactory.decodeFile(output.getPath());
        assertEquals(160, crop.getWidth());
        assertEquals(160, crop.getHeight());
        // Red ends at 40% of 160, that is 64 px; pixels 56 and 72 sit 8 px on either side, which
        // leaves room for JPEG blur at the edge.
        assertTrue(isRed(crop.getPixel(56, 80)));
        assertTrue(isBlue(crop.getPixel(72, 80)));
        assertTrue(activity.isFinishing());
    }

    /** A full storage (/dev/full takes no bytes): the crop is not reported as saved. */
    @Test
    public void cropThatCannotBeWrittenIsCancelled() throws Exception {
        // /dev/full opens for writing, but every write to it fails with no space left.
        output = Uri.fromFile(new File("/dev/full"));
        CameraCropActivity activity = open(Uri.fromFile(CropTestUtil.writeJpeg(new File(dir, "a.jpg"), 400, 200)));

        activity.findViewById(android.R.id.button2).performClick();

        // The failed write must give RESULT_CANCELED instead of RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /**
     * Builds an event with one pointer per x value, all at y 200, with pointer ids 0, 1 and so on
     * in order.
     */
    private static MotionEvent event(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        // The trailing arguments are meta state, button state, x and y precision 1, device id,
        // edge flags, source and flags, all 0 except the precisions.
        return MotionEvent.obtain(now, now, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsAndDragPansTheCropButJumpsAreIgnored() throws Exception {
        CameraCropActivity activity = open(Uri.fromFile(CropTestUtil.writeJpeg(new File(dir, "a.jpg"), 400, 200)));
        View preview = activity.findViewById(R.id.preview);
        // The view has been laid out by setup(), and the drag distances below are scaled by its
        // width.
        float w = preview.getWidth();

        // Spread two fingers from 100 to 200 px apart: zoom 2 shows x 150..250, red ends at 30%.
        preview.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
        // The pointer index 1 is put into the action's index bits so that the second finger is the
        // one going down.
        preview.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        // The second finger moves from 200 to 300, so the gap between the fingers doubles from 100
        // to 200.
        preview.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 300));
        preview.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300));
        // capture renders the current crop without saving it.
        Bitmap zoomed = activity.capture();
        // Red ends at 30% of 160, that is 48 px, so pixel 40 is red and pixel 56 is blue.
        assertTrue(isRed(zoomed.getPixel(40, 80)));
        assertTrue(isBlue(zoomed.getPixel(56, 80)));

        // A jump of more than a tenth of the view, either way, leaves the crop as it is.
        preview.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100 - 0.2f * w));
        preview.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100));
        Bitmap jumped = activity.capture();
        assertTrue(isRed(jumped.getPixel(40, 80)));
        assertTrue(isBlue(jumped.getPixel(56, 80)));

        // Dragging right by 0.05 of the view moves the image point at the centre left by 0.05
        // of its width (20 px): the square shows x 130..230 and red ends at 50%.
        preview.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100 + 0.05f * w));
        // Red now ends at 50% of 160, that is 80 px, checked at 72 and 88.
        Bitmap panned = activity.capture();
        assertTrue(isRed(panned.getPixel(72, 80)));
        assertTrue(isBlue(panned.getPixel(88, 80)));
    }

    @Test
    public void galleryImageIsTurnedByItsExifOrientation() throws Exception {
        File file = CropTestUtil.writeJpeg(new File(dir, "turned.jpg"), 300, 150);
        ExifInterface exif = new ExifInterface(file.getPath());
        // The orientation tag is set to a 90-degree turn and saved into the file.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Registers MediaStoreProvider under "media" so that the content URI from scanFile can be
        // resolved.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        // The image is opened through a media content URI, not a file path, so that the
        // orientation is looked up for it.
        CameraCropActivity activity = open(MediaStore.scanFile(RuntimeEnvironment.getApplication().getContentResolver(), file));

        // Turned upright it is 150x300 with the red part on top; the square shows rows 75..225,
        // red down to row 135 (40%).
        Bitmap crop = activity.capture();
        // 40% of 160 is 64 rows, so row 40 is red and row 80 is blue.
        assertTrue(isRed(crop.getPixel(80, 40)));
        assertTrue(isBlue(crop.getPixel(80, 80)));
    }
}
