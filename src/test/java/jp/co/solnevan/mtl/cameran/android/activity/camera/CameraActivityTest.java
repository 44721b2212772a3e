/*
 * Robolectric tests of CameraActivity's ways into the filter screen: a shot from the shadow
 * camera, a gallery pick or a shared image passed through CameraCropActivity, the phone's camera
 * app when no camera opens, and an error dialog for an unreadable file. setUp empties the shadow
 * camera list and fixes the settings: saving on, back camera, one shot, no timer and no
 * anti-shake. Each test then changes only what it needs and adds cameras with addCamera before it
 * builds the activity.
 */
package jp.co.solnevan.mtl.cameran.android.activity.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * The filter screen is matched by this class name string against the started intent's
     * component.
     */
    private static final String FILTER_ACTIVITY = "jp.co.solnevan.mtl.cameran.android.activity.filter.FilterActivity";

    private UserInfoManager settings;

    @Before
    public void setUp() {
        // ShadowCamera keeps its camera list in static state, so cameras added by an earlier test
        // are cleared first.
        ShadowCamera.clearCameraInfo();
        settings = UserInfoManager.getInstance(RuntimeEnvironment.getApplication());
        settings.setSettingMenuSave(true);
        settings.setCameraSettingFrontCamera(false);
        settings.setCameraSettingShot(1);
        settings.setCameraSettingTimer(0);
        settings.setCameraMenuShake(false);
    }

    /**
     * Registers a camera with the given facing under id; the activity sees only cameras added this
     * way.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Reads the file straight from the URI's path, so this works only for file URIs.
     */
    private static Bitmap decode(Uri uri) {
        return BitmapFactory.decodeFile(uri.getPath());
    }

    /** The camera's pictures are grey with a red left quarter. */
    private static boolean isRed(int color) {
        // Checks red above 200 and blue below 60. Grey fails either way: a light grey has blue
        // above 60, and a darker grey has red at 200 or less.
        return ((color >> 16) & 0xff) > 200 && (color & 0xff) < 60;
    }

    /**
     * Clicks the shutter, then runs the main looper so that the posted picture handling and the
     * start of the next screen take place. Returns null if nothing was started.
     */
    private static Intent shoot(CameraActivity activity) {
        activity.findViewById(R.id.camera_btn_shutter).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shutterSavesSquareJpegAndOpensFilterScreen() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();

        Intent filter = shoot(activity);

        assertEquals(FILTER_ACTIVITY, filter.getComponent().getClassName());
        File file = new File(filter.getData().getPath());
        // With saving on, the photo goes to the app directory under a name that does not start
        // with a dot.
        assertEquals(new File(CropTestUtil.appDir(), file.getName()), file);
        assertFalse(file.getName().startsWith("."));
        Bitmap photo = decode(filter.getData());
        // 800x600 picture: its centre 600x600, turned a quarter clockwise (left side up).
        assertEquals(600, photo.getWidth());
        assertEquals(600, photo.getHeight());
        // Red covers x 0..200 of the 800-wide picture, so the 600 crop (x 100..700) has red in its
        // left 100 columns; turned clockwise, those become the top 100 rows, so (300, 20) is red
        // and (20, 300) is not.
        assertTrue(isRed(photo.getPixel(300, 20)));
        assertFalse(isRed(photo.getPixel(20, 300)));
        // The camera screen finishes once it has handed the photo on.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shutterWaitingForASteadyHandFiresWhenAntiShakeIsTurnedOff() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // With anti-shake on and a gyroscope added, the shutter waits for a steady hand and
        // nothing starts, as the assert below checks.
        settings.setCameraMenuShake(true);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertNull(shoot(activity));

        // The popup is read by reflection because the shake switch lives in its content view, not
        // in the activity's layout.
        View menu = ((PopupWindow) ReflectionHelpers.getField(activity, "menuPopupWindow")).getContentView();
        ((CompoundButton) menu.findViewById(R.id.shake_sliderswitch).findViewById(R.id.slide_button)).setChecked(true);
        // The shot fires some time after the switch is turned off, so the test polls up to 20
        // times 100 ms, running the main looper each time.
        Intent filter = null;
        for (int wait = 0; wait < 20 && filter == null; wait++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            filter = shadowOf(activity).getNextStartedActivity();
        }
        // If nothing was started within about 2 seconds, filter is still null and this line fails
        // the test.
        assertEquals(FILTER_ACTIVITY, filter.getComponent().getClassName());
    }

    @Test
    public void frontCameraPhotoIsTurnedTheOtherWayAndHiddenWhenNotSaved() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // With saving off, the photo file is expected to be hidden by a leading dot.
        settings.setSettingMenuSave(false);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The switch button flips to the front camera and stores that choice in the settings.
        activity.findViewById(R.id.camera_change_imageview).performClick();
        assertTrue(settings.getCameraSettingFrontCamera());

        Intent filter = shoot(activity);

        assertTrue(new File(filter.getData().getPath()).getName().startsWith("."));
        Bitmap photo = decode(filter.getData());
        // The front camera turns the photo the other way, so the red side ends up at the bottom:
        // (300, 580) is red and (300, 20) is not.
        assertTrue(isRed(photo.getPixel(300, 580)));
        assertFalse(isRed(photo.getPixel(300, 20)));
    }

    @Test
    public void galleryPickGoesThroughCropToFilterScreen() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // The gallery result returns this 400x200 JPEG written to the cache directory.
        Uri picked = Uri.fromFile(CropTestUtil.writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg"), 400, 200));
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();

        activity.findViewById(R.id.camera_library_imageview).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the pick result to the camera screen as an activity result with the picked URI
        // as data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(picked, crop.getData());
        // The crop screen is built from the intent the camera screen sent, then its done button is
        // clicked, and its result code and intent go back to the camera screen.
        CameraCropActivity cropActivity = Robolectric.buildActivity(CameraCropActivity.class, crop).setup().get();
        cropActivity.findViewById(android.R.id.button2).performClick();
        shadowOf(activity).receiveResult(crop, shadowOf(cropActivity).getResultCode(), shadowOf(cropActivity).getResultIntent());

        Intent filter = shadowOf(activity).getNextStartedActivity();
        assertEquals(FILTER_ACTIVITY, filter.getComponent().getClassName());
        // The filter screen must open the crop's EXTRA_OUTPUT file, and that file must be square.
        assertEquals(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), filter.getData());
        assertEquals(decode(filter.getData()).getWidth(), decode(filter.getData()).getHeight());
    }

    @Test
    public void versionUpNoticeShowsOnce() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The version-up notice appears on the first start.
        assertEquals(activity.getString(R.string.msg_versionup_notif_camera),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ShadowAlertDialog.reset();
        // A second start with the same stored state must show no dialog, so the notice is
        // remembered as shown.
        Robolectric.buildActivity(CameraActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sharedImageOpensCropScreen() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // A shared content URI is not opened by the camera screen; it is passed on unchanged to
        // the crop screen.
        Uri shared = Uri.parse("content://other.app/photo/1");
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, send).setup().get();

        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(shared, crop.getData());
    }

    @Test
    public void cameraThatFailsToOpenOffersThePhoneCamera() throws Exception {
        // No camera is added, so opening one fails and the source selector is shown.
        settings.setSettingMenuSave(false);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        View selector = activity.findViewById(R.id.source_select_root_layout);
        assertEquals(View.VISIBLE, selector.getVisibility());

        selector.findViewWithTag("dialog_camera").performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is written at EXTRA_OUTPUT as a camera app would, and the result carries no
        // data, so the activity has to use the output URI it chose itself.
        CropTestUtil.writeJpeg(new File(output.getPath()), 300, 200);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(output, crop.getData());
        assertTrue(new File(output.getPath()).exists());
    }

    @Test
    public void unreadableImageShowsOpenErrorDialog() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
        // Text bytes with a .jpg name, so decoding the file fails.
        java.nio.file.Files.write(broken.toPath(), "not an image".getBytes("UTF-8"));
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(broken));
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, send).setup().get();
        Intent crop = shadowOf(activity).getNextStartedActivity();

        CameraCropActivity cropActivity = Robolectric.buildActivity(CameraCropActivity.class, crop).setup().get();
        // The crop screen fails while it is being set up, returns RESULT_FIRST_USER and finishes
        // at once.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(cropActivity).getResultCode());
        assertTrue(cropActivity.isFinishing());
        // Passing that code back to the camera screen must make it show the open-error message.
        shadowOf(activity).receiveResult(crop, shadowOf(cropActivity).getResultCode(), shadowOf(cropActivity).getResultIntent());

        assertEquals(activity.getString(R.string.msg_open_image_err),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
