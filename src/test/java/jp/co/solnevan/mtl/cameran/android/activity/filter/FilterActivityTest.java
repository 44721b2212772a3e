/*
 * Exercises FilterActivity under Robolectric with a 200 by 200 JPEG whose top-left quarter is blue
 * and the rest red, written before each test. Each test builds the activity with the photo's file
 * URI and drives it through taps and slider changes, idling the main looper after each so posted
 * work runs. The chosen Renderer is read from the activity's private glRenderer field. Where the
 * blue quarter lands in a thumbnail or saved JPEG shows how the photo was turned. The tests cover
 * thumbnails and their callback order, filter modes, per-filter slider values, saving for sharing,
 * a failed save, and two GL shader draws checked through the GL shadow.
 */
package jp.co.solnevan.mtl.cameran.android.activity.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.solnevan.mtl.cameran.android.CameranApp;
import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.gl.ShadowGLES20Renderer;
import jp.co.solnevan.mtl.cameran.android.server.LocalServer;
import jp.co.solnevan.mtl.cameran.android.view.opengl.Fbo;
import jp.co.solnevan.mtl.cameran.android.view.opengl.OGLRenderer;
import jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer;
import jp.co.solnevan.mtl.cameran.android.view.opengl.listener.ImageOnCompletionListener;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageLevels;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    /**
     * Tag values of thumbnail views in the filter strip; thumb() finds views by these integers.
     */
    private static final int NORMAL = 11;
    private static final int GIFT = 12;
    private static final int CHAIN = 13;
    /** FilterActivity.SHADERS.length */
    private static final int FILTERS = 35;

    /**
     * Written by writePhoto before each test and passed to the activity as its intent data.
     */
    private File photo;

    /** A square JPEG: blue top-left quarter, red elsewhere. */
    @Before
    public void writePhoto() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(bitmap).drawRect(0, 0, 100, 100, blue);
        photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
    }

    private ActivityController<FilterActivity> controller() {
        return Robolectric.buildActivity(FilterActivity.class, new Intent().setData(Uri.fromFile(photo)));
    }

    private FilterActivity start() {
        // setup() runs create, start, resume and visible; idling afterwards lets the posted
        // thumbnail and main renders finish before any assertion.
        FilterActivity activity = controller().setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View thumb(Activity activity, int index) {
        return activity.findViewById(R.id.filter_content_root_layout).findViewWithTag(index);
    }

    private static void tap(View view) {
        view.performClick();
        // Idling after the click puts dialogs, popups and posted renders in place before the next
        // lookup.
        ShadowLooper.idleMainLooper();
    }

    private static Renderer filter(FilterActivity activity) {
        // getRenderer gives the filter currently applied, so a new filter or a changed mode shows
        // through it.
        return ((OGLRenderer) ReflectionHelpers.getField(activity, "glRenderer")).getRenderer();
    }

    /** The photo's blue quarter is at quarter (x, y) of the bitmap, the opposite quarter is red. */
    private static void assertBlueQuarter(Bitmap bitmap, int x, int y) {
        int size = bitmap.getWidth();
        assertEquals(size, bitmap.getHeight());
        // Samples the centre of one quarter and of the diagonally opposite one: for size 200 and
        // (0, 0), blue is read at (50, 50) and red at (150, 150); for (1, 0), blue at (150, 50)
        // and red at (50, 150).
        int blue = bitmap.getPixel(size / 4 + x * size / 2, size / 4 + y * size / 2);
        int red = bitmap.getPixel(size * 3 / 4 - x * size / 2, size * 3 / 4 - y * size / 2);
        assertTrue(Color.blue(blue) > 200 && Color.red(blue) < 60);
        assertTrue(Color.red(red) > 200 && Color.blue(red) < 60);
    }

    private static View popupView(Activity activity, int id) {
        // Slider and option panels open as popup windows, so their controls are found in the
        // latest popup's content view, not in the activity.
        return shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    @Test
    public void filtersThePhotoAndSavesItForSharing() throws Exception {
        LocalServer server = LocalServer.start();
        ApiConstants.BASE_URL = server.baseUrl();
        // The number of "11" records the server holds before the activity starts is the baseline
        // for the check after saving.
        int stamps = Collections.frequency(server.stamps(), "11");
        FilterActivity activity = start();

        // a thumbnail for every filter, drawn from the photo; then the main render unlocks the screen
        for (int i = 0; i < FILTERS; i++) {
            // The NORMAL thumbnail is left out; each other one must show the blue quarter at the
            // top left, unrotated.
            if (i != NORMAL) {
                assertBlueQuarter(((BitmapDrawable) ((ImageView) thumb(activity, i)).getDrawable()).getBitmap(), 0, 0);
            }
        }
        // The normal filter is chosen, the black cover is hidden and saving is enabled, which
        // shows the main render has finished.
        assertEquals(R.string.label_shader_normal_name, filter(activity).mTitleId);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.black_image).getVisibility());
        assertTrue(activity.findViewById(R.id.save_btn).isEnabled());
        int mainSize = CameranApp.getRenderSize(activity, false);
        assertEquals(mainSize, activity.findViewById(R.id.filter_content_glsurfaceview).getWidth());

        // choose a filter with modes: its explanation comes first
        tap(thumb(activity, GIFT));
        // Choosing GIFT the first time shows an explanation dialog; dismissing it leaves GIFT as
        // the current filter.
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_filter_x3_desc), shadowOf(explanation).getMessage());
        explanation.dismiss();
        assertEquals(R.string.label_shader_gift_name, filter(activity).mTitleId);

        // a slider, rotate (a quarter turn clockwise), circle blur, frame 1
        tap(activity.findViewById(R.id.change_image_btn));
        ((SeekBar) popupView(activity, R.id.brightness_progressbar)).setProgress(150);
        ShadowLooper.idleMainLooper();
        assertEquals(75, filter(activity).mAdjustBrightness);
        // The quarter turn should move the blue top-left quarter to the top right of the saved
        // file.
        tap(activity.findViewById(R.id.rotation_image_btn));
        tap(activity.findViewById(R.id.blur_btn));
        tap(popupView(activity, R.id.blur_circle_imageview));
        tap(activity.findViewById(R.id.frame_btn));
        tap(popupView(activity, R.id.frame_1_imageview));

        // save: a 640 x 640 JPEG under the app's folder, in the gallery, then the share screen
        tap(activity.findViewById(R.id.save_btn));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("jp.co.solnevan.mtl.cameran.android.activity.share.ShareActivity", share.getComponent().getClassName());
        File saved = new File(share.getStringExtra("filepath"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), CameranApp.APP_NAME), saved.getParentFile());
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(640, jpeg.getWidth());
        // The JPEG is 640 wide while the screen render is not, so saving renders at its own output
        // size.
        assertTrue(640 != mainSize);
        // For 640 this reads blue at (480, 160) and red at (160, 480).
        assertBlueQuarter(jpeg, 1, 0);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // The last MediaStore insert carries the saved path.
        assertEquals(saved.getPath(), inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        // Polls up to 50 times at 100 ms for the "11" count to change, then expects exactly one
        // new record.
        for (int wait = 0; wait < 50 && Collections.frequency(server.stamps(), "11") == stamps; wait++) {
            Thread.sleep(100);
        }
        assertEquals(stamps + 1, Collections.frequency(server.stamps(), "11"));

        // back asks, then opens the camera
        tap(activity.findViewById(R.id.back_to_camera_btn));
        // The positive button of the confirmation opens the camera screen and finishes this one.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("jp.co.solnevan.mtl.cameran.android.activity.camera.CameraActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSaveThatFailsClosesTheProgressAndSaysSo() throws Exception {
        FilterActivity activity = start();
        // the app's folder can't be written: a file stands in its place
        File folder = new File(Environment.getExternalStorageDirectory(), CameranApp.APP_NAME);
        // Moving the folder away and creating a plain file at its path makes writing into the
        // folder fail.
        folder.renameTo(new File(folder.getParent(), "moved"));
        new FileOutputStream(folder).close();

        tap(activity.findViewById(R.id.save_btn));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.msg_camera_capture_save_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingTheChosenFilterAgainStepsItsModes() {
        FilterActivity activity = start();

        tap(thumb(activity, GIFT));
        Renderer gift = filter(activity);
        // GIFT starts in mode 1; each further tap on its thumbnail steps the same instance through
        // 1, 2, 3 and back to 1, so 2, 3, 1, 2 covers the wrap.
        assertEquals(1, gift.mRenderType);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        for (int expected : new int[] { 2, 3, 1, 2 }) {
            tap(thumb(activity, GIFT));
            assertSame(gift, filter(activity));
            assertEquals(expected, gift.mRenderType);
        }
        // Only the first selection shows the explanation; later taps leave no dialog showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // the mode is kept per filter
        tap(thumb(activity, CHAIN));
        assertEquals(1, filter(activity).mRenderType);
        tap(thumb(activity, GIFT));
        // Returning to GIFT builds a new Renderer but restores mode 2, so the mode is kept per
        // filter, not per instance.
        assertNotSame(gift, filter(activity));
        assertEquals(2, filter(activity).mRenderType);

        // a filter without modes stays as it is
        tap(thumb(activity, 0));
        Renderer sepia = filter(activity);
        tap(thumb(activity, 0));
        assertSame(sepia, filter(activity));
        assertEquals(1, sepia.mRenderType);
    }

    @Test
    public void slidersReachTheChosenFilter() {
        FilterActivity activity = start();
        OGLRenderer gl = ReflectionHelpers.getField(activity, "glRenderer");
        tap(thumb(activity, GIFT));

        tap(activity.findViewById(R.id.change_image_btn));
        ((SeekBar) popupView(activity, R.id.brightness_progressbar)).setProgress(150);
        ((SeekBar) popupView(activity, R.id.saturation_progressbar)).setProgress(0);
        ((SeekBar) popupView(activity, R.id.contrast_progressbar)).setProgress(200);
        tap(activity.findViewById(R.id.change_rgb_btn));
        ((SeekBar) popupView(activity, R.id.red_progressbar)).setProgress(50);
        ShadowLooper.idleMainLooper();

        Renderer gift = filter(activity);
        // Brightness progress 150 is stored as 75 and contrast 200 as 100, while saturation 0 and
        // red 50 are stored unchanged.
        assertEquals(75, gift.mAdjustBrightness);
        assertEquals(0, gift.mAdjustSaturation);
        assertEquals(100, gift.mAdjustContrast);
        assertEquals(50, gift.mAdjustRed);
        // The GL renderer gets floats: brightness 75 against a neutral 50 becomes 0.25, contrast
        // 100 becomes 4, saturation stays 0 and red 50 becomes 1.5 against a neutral 1.
        assertEquals(0.25f, (Float) ReflectionHelpers.getField(gl, "mBrightness"), 1e-6f);
        assertEquals(0f, (Float) ReflectionHelpers.getField(gl, "mSaturation"), 1e-6f);
        assertEquals(4f, (Float) ReflectionHelpers.getField(gl, "mContrast"), 1e-6f);
        assertEquals(1.5f, (Float) ReflectionHelpers.getField(gl, "mRed"), 1e-6f);

        // another filter starts neutral; the first gets its values back
        tap(thumb(activity, CHAIN));
        assertEquals(50, filter(activity).mAdjustBrightness);
        assertEquals(0, filter(activity).mAdjustRed);
        assertEquals(1f, (Float) ReflectionHelpers.getField(gl, "mRed"), 1e-6f);
        tap(thumb(activity, GIFT));
        assertEquals(75, filter(activity).mAdjustBrightness);
        assertEquals(50, filter(activity).mAdjustRed);
    }

    @Test
    public void thumbnailsCompleteOutwardFromNormalBeforeTheMainRender() {
        // Only create() runs first, so the listener can be swapped before start triggers any
        // render callback.
        ActivityController<FilterActivity> controller = controller().create();
        final FilterActivity activity = controller.get();
        final List<String> calls = new ArrayList<String>();
        OGLRenderer gl = ReflectionHelpers.getField(activity, "glRenderer");
        // The proxy records each listener call's method name, with the filter title for thumbnail
        // callbacks, then forwards the call to the activity so it behaves as before.
        gl.setImageOnCompletionListener((ImageOnCompletionListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { ImageOnCompletionListener.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // A method without parameters gets null args from the proxy, so
                        // onCompletionThumbAll gets no title appended.
                        calls.add(method.getName() + (method.getName().startsWith("onCompletionThumb") && args != null
                                ? " " + activity.getString((Integer) args[0]) : ""));
                        return method.invoke(activity, args);
                    }
                }));
        controller.start().resume().visible();
        ShadowLooper.idleMainLooper();

        List<String> expected = new ArrayList<String>();
        // Thumbnails complete outward from NORMAL at 11: 10, 12, 9, 13 and so on down to 0 and up
        // to 22. After these 22 entries, index = i + 1 gives 23 to 34, so there are 34 thumbnails
        // and 11 is never among them.
        int[] order = { 10, 12, 9, 13, 8, 14, 7, 15, 6, 16, 5, 17, 4, 18, 3, 19, 2, 20, 1, 21, 0, 22 };
        for (int i = 0; i < FILTERS - 1; i++) {
            int index = i < order.length ? order[i] : i + 1;
            // Each entry of the private static SHADERS array supplies the expected title through
            // its mTitleId.
            Object item = ((Object[]) ReflectionHelpers.getStaticField(FilterActivity.class, "SHADERS"))[index];
            int titleId = (Integer) ReflectionHelpers.getField(item, "mTitleId");
            expected.add("onCompletionThumb " + activity.getString(titleId));
        }
        expected.add("onCompletionThumbAll");
        expected.add("onProcessMainImage");
        expected.add("onCompletionMainImage");
        assertEquals(expected, calls);
    }

    @Test
    public void tripleModeThumbnailsBlendTheirOverlays() throws Exception {
        ActivityController<FilterActivity> controller = controller().create();
        // mRenderers is the queue of renderers the GL renderer works through once started, so
        // changing it between create and start changes what gets drawn.
        List<Renderer> queued = ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "glRenderer"), "mRenderers");
        // Loops over a copy because the loop appends to the list it reads.
        for (Renderer simple : new ArrayList<Renderer>(queued)) {
            simple.mRenderType = 3;
            // the same filter's thumbnail drawn in full
            Renderer full = simple.getClass().newInstance();
            full.mTitleId = simple.mTitleId;
            full.mRenderType = 3;
            queued.add(full);
        }
        // Cleared so only textures recorded during this run count.
        ShadowGLES20Renderer.unit1Textures.clear();
        controller.start().resume().visible();
        ShadowLooper.idleMainLooper();

        // More than 2 * FILTERS entries and none equal to 0, the GL name that stands for no
        // texture.
        assertTrue(ShadowGLES20Renderer.unit1Textures.size() > 2 * FILTERS);
        assertFalse(ShadowGLES20Renderer.unit1Textures.contains(0));
    }

    @Test
    public void levelsDrawWithAMidtoneGamma() throws Exception {
        Bitmap red = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ShaderImageLevels levels = new ShaderImageLevels();
        levels.setProgram();
        Fbo fbo = new Fbo();
        fbo.init(2, 2, 1);
        levels.draw(0f, 1.5f, 1f, 0f, 1f, GLES20Util.loadTexture(red), GLES20Util.getVertexBuffer(), GLES20Util.getCoordBufferFromMap(1));

        int[] rgba = new int[1];
        // Reads one pixel back as RGBA bytes into a single int.
        GLES20.glReadPixels(0, 0, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(rgba));
        // A pure red input has only full and zero channels, which a gamma curve leaves in place,
        // so the pixel must come back red.
        assertEquals(0xff0000ff, rgba[0]);
    }
}
