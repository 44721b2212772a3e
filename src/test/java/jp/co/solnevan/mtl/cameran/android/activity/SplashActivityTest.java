/*
 * Robolectric tests of SplashActivity start-up under the two external storage states, each set
 * through ShadowEnvironment before the activity is built. With storage mounted, the splash must
 * start CameraActivity, finish itself, leave CameranApp.APP_NAME equal to the app_name string and
 * record one boot. With storage unmounted, it must show the unmount message and start nothing.
 */
package jp.co.solnevan.mtl.cameran.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import jp.co.solnevan.mtl.cameran.android.CameranApp;
import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.camera.CameraActivity;
import jp.co.solnevan.mtl.cameran.android.pref.AppPref;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void startOpensCameraScreen() {
        // The state has to be set before setup(), because the check runs while the activity is
        // being created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Once the splash has started, APP_NAME is expected to hold the app_name resource string.
        assertEquals(splash.getString(R.string.app_name), CameranApp.APP_NAME);
        // Each test starts with empty preferences, so this first launch must count as boot 1.
        assertEquals(1, new AppPref(splash).getBootTimes());
    }

    @Test
    public void unmountedStorageShowsMessageInstead() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.msg_splash_strage_unmount), shadowOf(dialog).getMessage());
        // A null next intent means that no screen was started.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
