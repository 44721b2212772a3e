// Stand-in for the device that starts the app: the host's part of the README's start command under Robolectric.
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.provider.Settings;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.facebook.Request;

import jp.co.solnevan.mtl.cameran.android.activity.SplashActivity;
import jp.co.solnevan.mtl.cameran.android.server.LocalServer;

/**
 * Points the api_base_url property and Request.BASE_URL_PROPERTY at a LocalServer, then, with
 * airplane mode off, one back camera and mounted external storage, starts SplashActivity and
 * follows each activity it starts for up to five screens, saving a PNG of each in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer server = LocalServer.start();
        System.setProperty("api_base_url", server.baseUrl());
        System.setProperty(Request.BASE_URL_PROPERTY, server.baseUrl() + "facebook/");
        server.setTwitter4jProperties();
    }

    @Test
    public void start() throws Exception {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        File dir = new File("target/screens");
        dir.mkdirs();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int step = 0; activity != null && step < 5; step++) {
            ShadowLooper.idleMainLooper();
            System.out.println("screen " + step + ": " + activity.getClass().getName());
            screenshot(activity, new File(dir, step + "-" + activity.getClass().getSimpleName() + ".png"));
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            System.out.println("started: " + next);
            Class<?> type = Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(type.asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
