/*
 * Entry screen that checks external storage before going on. If storage isn't mounted it shows an
 * alert that can't be cancelled and whose OK button closes the screen; otherwise it starts
 * CameraActivity and finishes itself so the back key doesn't return here.
 */
package jp.co.solnevan.mtl.cameran.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.camera.CameraActivity;

/**
 * Launcher: hands on to the camera screen, or says so when external storage can't be used.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity_layout);

        // Any state other than MEDIA_MOUNTED, including mounted read-only, counts as unusable.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            new AlertDialog.Builder(this).setMessage(R.string.msg_splash_strage_unmount).setCancelable(false)
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
            // Returns so the camera screen isn't started behind the alert.
            return;
        }
        startActivity(new Intent(getApplicationContext(), CameraActivity.class));
        finish();
    }
}
