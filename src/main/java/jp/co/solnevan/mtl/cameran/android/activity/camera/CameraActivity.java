/*
 * Runs the square-photo camera screen. A preview is framed into a square by covers above and below
 * it, and CameraView takes the shot. The captured Bitmap is center-cropped, rotated and saved,
 * then either handed to FilterActivity or, in continuous mode, followed by a restarted preview.
 * Pictures can also come from the phone's camera app, the gallery or an ACTION_SEND share; each of
 * these passes through CameraCropActivity before reaching FilterActivity. Flash, timer, grid,
 * anti-shake and single/continuous mode are kept in UserInfoManager. The countdown and the
 * anti-shake wait run on background threads that post back to the UI thread and read the volatile
 * mSteadyCnt that onSensorChanged maintains.
 */
package jp.co.solnevan.mtl.cameran.android.activity.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orangesignal.android.CameraConfigUtil;
import com.orangesignal.android.camera.CameraFocusRangeView;
import com.orangesignal.android.camera.CameraView;
import com.orangesignal.android.camera.DefaultPreview;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.solnevan.mtl.cameran.android.CameranApp;
import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.CommonActivity;
import jp.co.solnevan.mtl.cameran.android.activity.callback.AsyncTaskCallback;
import jp.co.solnevan.mtl.cameran.android.activity.filter.FilterActivity;
import jp.co.solnevan.mtl.cameran.android.activity.setting.InfomationActivity;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestNoticeDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseNoticeDto;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;
import jp.co.solnevan.mtl.cameran.android.pref.AppPref;
import jp.co.solnevan.mtl.cameran.android.task.api.ApiRequestNoticeTask;
import jp.co.solnevan.mtl.cameran.android.util.DeviceUtil;
import jp.co.solnevan.mtl.cameran.android.util.Logger;
import jp.co.solnevan.mtl.cameran.android.util.StorageUtil;
import jp.co.solnevan.mtl.cameran.android.view.RoundTableView;

import calvizo.core.util.ApplicationUtil;
import calvizo.core.util.DisplayUtil;
import calvizo.core.util.StringUtil;
import calvizo.core.util.ToastUtil;
import calvizo.core.view.SlideButton;
import calvizo.sds.util.NotificationUtil;

/**
 * カメラ画面Activity
 *
 */
public class CameraActivity extends CommonActivity
        implements View.OnClickListener,
                   CameraView.CaptureCallback, CameraView.CameraStateListener, SensorEventListener,
                   RoundTableView.OnCellClickListener, CompoundButton.OnCheckedChangeListener, AsyncTaskCallback<ApiResponseNoticeDto> {
    /**
     * {@link Logger}タグ名
     */
    @SuppressWarnings("unused")
    private static final String TAG = CameraActivity.class.getSimpleName();

    /**
     * Lower bound in pixels for the crop output side. startCrop uses the larger of this and the
     * shorter display side, so a 480x854 screen still asks for a 640x640 crop.
     */
    private final int PIC_CROP_MIN = 640;
    /**
     * Passed to camera_preview.setMaxSize in init for every device except the single model matched
     * by name there, which gets CAMERA_MAX_SIZE_IS11LG instead.
     */
    private final int CAMERA_MAX_SIZE = 1080;
    private final int CAMERA_MAX_SIZE_IS11LG = 640;
    /**
     * Rotation in degrees applied to each captured frame: onImageCapture uses it once (90) for the
     * back camera and three times (270) for the front camera.
     */
    private final int CAMERA_ANGLE = 90;

    /** 「端末撮影」のキー */
    private static final String VIEWTAG_DIALOG_CAMERA = "dialog_camera";
    /** 「ギャラリー」のキー */
    private static final String VIEWTAG_DIALOG_GALLERY = "dialog_gallery";

    /** 選択画像ソース（ギャラリー） */
    private static final int PICK_PICUTER = 1;
    /** 選択画像ソース（端末カメラ） */
    private static final int PICK_PICTURE_OTHER_APP = 2;
    /** 選択画像ソース（クロップ） */
    private static final int CROP_IMAGE = 0;

    /** フラッシュ・タイマー選択ポップアップのクローズ遅延時間 */
    private static final long DELAY_POPUP_CLOSE = 3000L;

    /** カウントダウンタイマー画像OFF */
    private static final int TIMER_MODE_OFF = 0;
    /** カウントダウンタイマー_2秒 */
    private static final int TIMER_MODE_2SEC = 2;
    /** カウントダウンタイマー_5秒 */
    private static final int TIMER_MODE_5SEC = 5;
    /** カウントダウンタイマー_10秒 */
    private static final int TIMER_MODE_10SEC = 10;

    /**
     * カウントダウンタイマー_数字画像
     */
    private static final int[] TIMER_IMAGE_ID;
    static {
        // Eleven slots so that a countdown value in seconds, 1 to 10, indexes the array directly.
        // Slot 0 stays 0 and is never read, because startTimerShutter leaves its loop once the
        // remaining time reaches zero, before it would look up a digit 0.
        TIMER_IMAGE_ID = new int[11];
        TIMER_IMAGE_ID[1] = R.drawable.cnt_number01;
        TIMER_IMAGE_ID[2] = R.drawable.cnt_number02;
        TIMER_IMAGE_ID[3] = R.drawable.cnt_number03;
        TIMER_IMAGE_ID[4] = R.drawable.cnt_number04;
        TIMER_IMAGE_ID[5] = R.drawable.cnt_number05;
        TIMER_IMAGE_ID[6] = R.drawable.cnt_number06;
        TIMER_IMAGE_ID[7] = R.drawable.cnt_number07;
        TIMER_IMAGE_ID[8] = R.drawable.cnt_number08;
        TIMER_IMAGE_ID[9] = R.drawable.cnt_number09;
        TIMER_IMAGE_ID[10] = R.drawable.cnt_number10;
    }

    /** 単写モード */
    private final static int SINGLE_SHOT_MODE = 1;

    /** 連写モード */
    private final static int MULTI_SHOT_MODE = 2;

    /** 右左へスライド */
    private final static int RIGHT_TO_LEFT = -1;

    /** 左右、スライド */
    private final static int LEFT_TO_RIGHT = 1;

    /** 手ぶれと判定するセンサー値の閾値 */
    private final static float HI_SHAKE_VALUE = 0.25f;

    /** 手振れからじっと実際に撮影までの安定している回数 */
    private final static int ANTI_SHAKE_STABILITY_VALUE = 30;

    /**
     * CameraView that owns preview, camera switching and capture. init configures it, onStart and
     * onStop start and stop its preview, and onImageCapture restarts the preview in continuous
     * mode.
     */
    private CameraView camera_preview;
    private ImageView camera_grid_cover_imageview;

    // カメラ
    private SensorManager mManager;
    /**
     * Count of consecutive sensor events at or below HI_SHAKE_VALUE; any shaky event resets it to
     * 0. It is volatile because the anti-shake wait thread in shutter polls it while
     * onSensorChanged updates it.
     */
    private volatile int mSteadyCnt;
    /**
     * The flash and timer popups are built in onCreate and the menu popup in init. Each is closed
     * by its hide method, either directly or through a runnable posted with DELAY_POPUP_CLOSE when
     * it opens.
     */
    private PopupWindow mFlashPopupWindow;
    private PopupWindow mTimerPopupWindow;
    private PopupWindow menuPopupWindow;
    private ImageView mTimerCountImageView;

    /**
     * True while a shutter-button swap animation is running. mShutterTouchListener then bypasses
     * the gesture detector, and startShutterButtonAnimation refuses to start a second animation.
     */
    private boolean mAnimeFlg = false;

    /**
     * Set in onWindowFocusChanged to the measured height of the top cover. It is the upper edge
     * handed to the focus range view.
     */
    private int headerHeight;
    /**
     * Not a height but a y position: display height minus the bottom cover's height, which is
     * where the bottom cover starts and so the lower edge of the square finder.
     */
    private int footerHeight;

    /**
     * First camera id found facing each way in init, or -1 when there is none. cameraChange passes
     * these ids to switchCamera.
     */
    private int frontCameraId = -1;
    private int backCameraId = -1;

    private ImageView mFlashImageView;
    /**
     * Preview with touch-to-focus turned on in init; onWindowFocusChanged gives it the overlay and
     * the finder bounds.
     */
    private DefaultPreview mPreview;
    private CameraFocusRangeView cameraOverlayView;

    private ImageView camera_preview_imageview;

    /**
     * Modes supported by the camera that is open, cached by onOpenCamera. isflashChangeValid and
     * capture read them, and both treat a null or empty list as "not supported".
     */
    private List<String> flashModes;
    private List<String> focusModes;

    @SuppressWarnings("unused")
    private int numberOfCameras;

    /**
     * Side length in pixels requested from the crop screen; set only in startCrop.
     */
    private int pictureSize;

    private LayoutInflater inflater;

    /**
     * Set once showImageSourceSelector replaces the camera with the source picker. From then on
     * visibleBadge hides every badge, whatever the count.
     */
    private boolean hiddenBadge;

    private AppPref pref;

    /**
     * Instance of the review dialog (id 9), kept so that listener can tell its clicks apart from
     * clicks in other dialogs.
     */
    private Dialog reviewDialog;

    private GestureDetector mGestureDetector;

    /**
     * Output file of the current crop. startCrop sets it, and the CROP_IMAGE branch of
     * onActivityResult checks that it exists before going to filters.
     */
    private File mFile;

    /**
     * File URI given to the phone's camera app as EXTRA_OUTPUT. It is used as the picture when
     * that app returns RESULT_OK without any data.
     */
    private Uri mImageUri;

    /**
     * Posted with DELAY_POPUP_CLOSE when the flash popup opens. hideFlashPopupWindow removes it,
     * so a timeout left from an earlier opening cannot close a popup that was reopened later.
     */
    private Runnable hideFlashRuunable;

    private Runnable hideTimerRuunable;

    private Runnable hideMenuRuunable;

    /** タイマーアニメーション */
    private Animation mFadeoutAnim;

    /**
     * 手ぶれ防止モード
     */
    private volatile boolean mAntiShakeMode;

    /**
     * スライドボタンスライダーの幅(dip)データ
     */
    private final int SLIDE_BUTTON_SLIDER_WIDTH = 40;

    /** 加速度センサ・現在の向き（重力成分）の値 */
    private float[] currentOrientationValues = { 0.0f, 0.0f, 0.0f };

    /** 加速度センサ・端末の動きの値 */
    private float[] currentAccelerationValues = { 0.0f, 0.0f, 0.0f };

    /**
     * {@link Handler}変数
     */
    private Handler mHandler = new Handler();

    /**
     * {@link ApiRequestNoticeTask} 通知数をセットする
     */
    private ApiRequestNoticeTask mNoticeTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // デバッグ出力を無効にする
        CameraConfigUtil.setDebug(false);
        // アマゾンAndroidアプリストア用の場合はログ出力を行う
        if (isAmazonAndroidStoreApp()) {
            for (int i = 0; i < 3; i++) {
                Logger.e(TAG, "AmazonAndroidアプリストア用の設定になっております。");
            }
        }
        Logger.d(TAG, "onCreate");
        // レイアウト設定
        setContentView(R.layout.camera_activity_layout);
        // Looked up before init because init calls cameraChange, which may hide this overlay when
        // it switches to the front camera.
        cameraOverlayView = (CameraFocusRangeView) findViewById(R.id.camera_overlay_view);

        // SharedPreferenceクラスの作成
        pref = new AppPref(getApplicationContext());

        UserInfoManager userInfoManager = UserInfoManager.getInstance(this);
        // ロケールが変更されている場合は、設定の言語も変更する
        String language = Locale.getDefault().getLanguage();
        // A null stored language means no language was recorded yet, so the current one is simply
        // saved. A different stored language clears the cached notices, saves the new language and
        // resets the read count through setNoticeReadCount.
        String oldLanguage = userInfoManager.getLocaleLanguage();
        if (oldLanguage == null) {
            userInfoManager.setLocaleLanguage(language);
        } else if (!oldLanguage.equals(language)) {
            // 言語が変わっている場合情報画面を初期セットアップさせる
            userInfoManager.clearNotice();
            userInfoManager.setLocaleLanguage(language);
            super.setNoticeReadCount();
        }

        // 初期化処理
        init();

        // フラッシュ/タイマーポップアップ初期化
        initFlashPopupWindow();
        initTimerPopupWindow();

        Intent intent = getIntent();
        // A share intent skips both startup dialogs. Its EXTRA_STREAM image goes straight to the
        // crop screen, and nothing happens when that extra is missing.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri uri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                startCrop(uri);
            }
        } else {
            // レビュー依頼
            if (pref.getBootTimes() != 0 && pref.getBootTimes() % 3 == 0 && !pref.getSendReview()) {
                // The review request (dialog 9) appears when the boot count is a nonzero multiple
                // of 3 and no review choice has been saved, for example at counts 3, 6 and 9.
                // Otherwise the camera version-up notice (dialog 25) is shown once, and its pref
                // flag stops it from showing again.
                showDialog(9);
            } else if (!pref.showVersionupMsgByCameraView()) {
                showDialog(25);
                pref.setShowVersionupMsgByCameraView(true);
            }
        }

        // GestureDetector生成
        mGestureDetector = new GestureDetector(this, mShutterButtonGestureListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d(TAG, "onStart");

        // 端末登録・情報更新確認
        NotificationUtil.check(this);
        //Analytics
        gaUtil.trackPageView("カメラ画面");

        // The preview starts here and stops in onStop, so it runs only while the screen is
        // visible. NotificationUtil.check and the page view are also sent on every start, not only
        // the first.
        camera_preview.startPreview(); // カメラプレビュー起動
    }

    /*
     * カメラ画面のヘッダー、フッター領域を動的に取得するためonWindowFocusChangedのタイミングで処理
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Heights are read here instead of in onCreate because views have no size until laid out.
        // On a 1080x1920 display setFinderCover makes each cover 420 px, which gives headerHeight
        // 420 and footerHeight 1920 - 420 = 1500, the bounds of the 1080-px square.
        headerHeight = findViewById(R.id.camera_cover_top_linearlayout).getHeight();
        footerHeight = DisplayUtil.getDisplayHeight(getApplicationContext()) - findViewById(R.id.camera_cover_bottom_linearlayout).getHeight();
        mPreview.setCameraFocusRangeView(cameraOverlayView, DisplayUtil.getDisplayWidth(getApplicationContext()), headerHeight, footerHeight);
        Logger.d(TAG, "onWindowFocusChanged headerHeight:%d footerHeight:%d", headerHeight, footerHeight);
    }

    @Override
    protected void onResume() {
        // Each resume refreshes both badges and reapplies the saved anti-shake setting. That
        // setting registers the sensor listener again after onStop removed it. A notice request is
        // made only when the network is connected.
        super.onResume();
        Logger.d(TAG, "onResume");
        // 通知数設定
        visibleBadge();

        // 手ブレ防止設定読み込みによる手ブレセンサの起動
        boolean isChecked = UserInfoManager.getInstance(this).getCameraMenuShake();
        setAntiShakeMode(isChecked);

        // 通知タスクの呼び出し
        if (ApplicationUtil.isNetworkConnected(getApplicationContext())) {
            startNoticeApiTask();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop");

        // Besides stopping the preview, this unregisters the shake sensor, so mSteadyCnt stops
        // changing until onResume registers it again.
        camera_preview.stopPreview(); // カメラプレビュー停止
        if (mManager != null) {
            mManager.unregisterListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");
        // 情報タスクの停止処理
        if (mNoticeTask != null) {
            // A notice task that is still running is cancelled and the reference dropped, so
            // onFinishTask is not expected after the activity is destroyed.
            if (mNoticeTask.getStatus() == AsyncTask.Status.RUNNING && mNoticeTask.isCancelled() == false) {
                mNoticeTask.cancel(true);
            }
            mNoticeTask = null;
        }

        // Each hide call also removes its popup's pending auto-hide runnable from mHandler.
        hideFlashPopupWindow();
        hideTimerPopupWindow();
        hideMenuPopupWindow();

        menuPopupWindow = null;

        cleanupView(findViewById(R.id.rootView));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three request codes arrive here. The phone camera app and the gallery both lead to
        // startCrop, and the crop result leads to startFilterActivity. Failures are logged with
        // the device model, SDK level and app version.
        Logger.d(TAG, "onActivityResult requestCode=%d resultCode=%d data=%s", requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PICTURE_OTHER_APP) {
            if (resultCode == RESULT_OK) {
                gaUtil.trackEvent("カメラ画面", "他カメラアプリ","他カメラアプリ起動",-1);
                // Some camera apps return the picture URI in data, while others only write to
                // EXTRA_OUTPUT and return no data; in that second case mImageUri, set by
                // startCameraApp, is cropped.
                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    startCrop(uri);
                } else {
                    startCrop(mImageUri);
                }
            } else {
                // A cancel from the camera app is silent. Any other non-OK code shows the error
                // dialog and is logged.
                if (resultCode != RESULT_CANCELED) {
                    showDialog(DIALOG_ERROR);
                    gaUtil.trackEvent("異常系", "他カメラアプリ起動失敗", Build.MODEL + ":" + Integer.parseInt(Build.VERSION.SDK) + ":"
                            + getVersionName(), -1);
                }
            }
        } else if (requestCode == PICK_PICUTER) {
            if (resultCode == RESULT_OK) {
                gaUtil.trackEvent("カメラ画面", "カメラロール","カメラロールから選択",-1);
                // カメラロールから選択
                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    startCrop(uri);
                } else {
                    // A gallery result without a URI has nothing to crop, so it is treated as a
                    // failure.
                    showDialog(DIALOG_ERROR);
                    gaUtil.trackEvent("異常系", "画像取得失敗", Build.MODEL + ":" + Integer.parseInt(Build.VERSION.SDK) + ":"
                            + getVersionName(), -1);
                }
            } else if (resultCode == RESULT_CANCELED) {
                gaUtil.trackEvent("カメラ画面", "カメラロール","カメラロールキャンセル",-1);
            } else {
                gaUtil.trackEvent("異常系", "ギャラリー選択失敗", Build.MODEL + ":" + Integer.parseInt(Build.VERSION.SDK) + ":"
                        + getVersionName(), -1);
            }
        } else if (requestCode == CROP_IMAGE) {
            if (resultCode == RESULT_OK) {
                // mFile is set only by startCrop on this instance. When it is null here, the
                // output path is taken from the URI that the crop screen returned.
                if (mFile == null) {
                    mFile = new File(data.getData().getPath());
                    // 変数クリアから復帰
                    gaUtil.trackEvent("異常系", "変数クリアから復帰", Build.MODEL + ":" + Integer.parseInt(Build.VERSION.SDK) + ":" + getVersionName(),
                            -1);
                }
                // Only an output file that exists on disk moves on to filters; a missing file
                // shows the error dialog.
                if (mFile != null && mFile.exists()) {
                    startFilterActivity(Uri.fromFile(mFile));
                } else {
                    // ファイル作成失敗
                    gaUtil.trackEvent("異常系", "ファイル作成失敗", Build.MODEL + ":" + Integer.parseInt(Build.VERSION.SDK) + ":" + getVersionName(),
                            -1);
                    showDialog(DIALOG_ERROR);
                }
            } else if (resultCode == RESULT_FIRST_USER) {
                // RESULT_FIRST_USER from the crop screen shows dialog 19, the image-open error.
                // Other codes, such as a cancel, do nothing.
                showDialog(19);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The shutter ids are handled by their own if, apart from the else-if chain below. Every
        // other id goes through that chain: first the flash switch, then the timer branches.
        int id = v.getId();
        UserInfoManager userInfoManager = UserInfoManager.getInstance(this);
        if (id == R.id.camera_btn_shutter || id == R.id.camera_btn_multi_shutter) {
            // 撮影ボタンの２重押し防止処理
            if (!pressShutter) {
                // pressShutter blocks a second tap while a shot is in progress. onImageCapture
                // clears it only when continuous mode goes on or saving fails, because a
                // successful single shot finishes this activity instead.
                pressShutter = true;
                setEnableShutterButton(false);
                // The stored timer value is a number of seconds: 0 shoots at once, while 2, 5 or
                // 10 start the countdown thread.
                if (userInfoManager.getCameraSettingTimer() == TIMER_MODE_OFF) {
                    // カウントダウンタイマーOFFの場合は即シャッタを切る
                    shutter();
                } else {
                    // カウントダウンタイマー
                    startTimerShutter();
                }
            }
        }
        if (id == R.id.camera_library_imageview) {
            startGallery();
        } else if (id == R.id.camera_menu_imageview) {
            gaUtil.trackEvent("カメラ画面", "メニューボタンタップ", "メニューボタンタップ", -1);

            // The menu version-up notice (dialog 24) shows on the first menu tap only; the pref
            // flag then stops it.
            if(!pref.showVersionupMsgByMenuView()){
                showDialog(24);
                pref.setShowVersionupMsgByMenuView(true);
            }

            if (menuPopupWindow != null && menuPopupWindow.isShowing()) {
                hideMenuPopupWindow();
            } else {
                View view = findViewById(R.id.camera_menu_imageview);
                // Anchored at the bottom right of the window and lifted by the menu button height
                // minus 20 px. It hides itself after 3 s unless onCheckedChanged restarts that
                // timer.
                menuPopupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.RIGHT, 0, view.getHeight() - 20);
                mHandler.postDelayed(hideMenuRuunable, DELAY_POPUP_CLOSE);
            }
        } else if (id == R.id.info_menu_table_view_cell) {
            // Info画面呼び出し///////////////////////////////////////
            gaUtil.trackEvent("カメラ画面", "Infoボタンタップ", "Infoボタンタップ", -1);

            startActivity(new Intent(getApplicationContext(), InfomationActivity.class));
        } else if (id == R.id.camera_change_imageview) {
            // フロントカメラ/リアカメラの切り替え
            cameraChange(!UserInfoManager.getInstance(this).getCameraSettingFrontCamera(), false);
        } else if (id == R.id.camera_flash_imageview) {
            // ★Flash設定
            if (mFlashPopupWindow != null && mFlashPopupWindow.isShowing()) {
                hideFlashPopupWindow();
            } else {
                // Flashボタンの位置を基準に相対位置を調整
                if (findViewById(R.id.camera_change_imageview).getVisibility() == View.VISIBLE) {
                    // フロントカメラボタンが表示されている場合
                    mFlashPopupWindow.showAsDropDown(findViewById(id), CameranApp.dipToPx(getApplicationContext(), 12), -20);
                } else {
                    // フロントカメラボタンが非表示の場合
                    mFlashPopupWindow.showAsDropDown(findViewById(id), CameranApp.dipToPx(getApplicationContext(), 30), -20);
                }
                // The popup drops down from the flash button, shifted right by 12 dip when the
                // camera switch button is visible and by 30 dip when it is not, and raised 20 px.
                // It then closes itself after DELAY_POPUP_CLOSE.
                mHandler.postDelayed(hideFlashRuunable, DELAY_POPUP_CLOSE);
            }
        } else {
            switch (id) {
            case R.id.flash_off_textview:
                // isflashChangeValid applies and saves the mode only if the camera lists it. The
                // icon changes only on success, and the popup closes either way.
                if (isflashChangeValid(Camera.Parameters.FLASH_MODE_OFF)) {
                    mFlashImageView.setImageResource(R.drawable.selector_btn_camera_flash_off);
                    gaUtil.trackEvent("カメラ画面", "Flash", "Flash OFF", -1);
                } else {
                    Logger.w(TAG, "failed to change to OFF the camera flash");
                }
                hideFlashPopupWindow();
                break;
            case R.id.flash_force_imageview:
                // ON is tried first and TORCH second. Either one shows the same "on" icon, so a
                // camera that lists only torch still gets a lit flash setting.
                if (isflashChangeValid(Camera.Parameters.FLASH_MODE_ON)) {
                    mFlashImageView.setImageResource(R.drawable.selector_btn_camera_flash_on);
                    gaUtil.trackEvent("カメラ画面", "Flash", "Flash ON", -1);
                } else if (isflashChangeValid(Camera.Parameters.FLASH_MODE_TORCH)) {
                    mFlashImageView.setImageResource(R.drawable.selector_btn_camera_flash_on);
                    gaUtil.trackEvent("カメラ画面", "Flash", "Flash ON", -1);
                } else {
                    Logger.w(TAG, "failed to change to ON the camera flash");
                }
                hideFlashPopupWindow();
                break;
            case R.id.flash_auto_imageview:
                if (isflashChangeValid(Camera.Parameters.FLASH_MODE_AUTO)) {
                    mFlashImageView.setImageResource(R.drawable.selector_btn_camera_flash_auto);
                    gaUtil.trackEvent("カメラ画面", "Flash", "Flash AUTO", -1);
                } else {
                    Logger.w(TAG, "failed to change to AUTO the camera flash");
                }
                hideFlashPopupWindow();
                break;
            default:
                break;
            }

            if (v == camera_preview_imageview) {
                // プレビュー静止画の場合
                camera_preview_imageview.setVisibility(View.GONE);
            }

            if (id == R.id.camera_timer_imageview) {
                if (mTimerPopupWindow != null && mTimerPopupWindow.isShowing()) {
                    hideTimerPopupWindow();
                } else {
                    // The offset depends on which buttons are visible: 12 dip when both the flash
                    // and switch buttons show, 30 dip when only the flash button shows, and 35 dip
                    // when the flash button is hidden.
                    if (findViewById(R.id.camera_flash_imageview).getVisibility() == View.VISIBLE) {
                        // タイマーボタンの位置を基準に相対位置を調整
                        if (findViewById(R.id.camera_change_imageview).getVisibility() == View.VISIBLE) {
                            // フロントカメラボタンが表示されている場合
                            mTimerPopupWindow.showAsDropDown(findViewById(id), CameranApp.dipToPx(getApplicationContext(), 12), -20);
                        } else {
                            // フロントカメラボタンが非表示の場合
                            mTimerPopupWindow.showAsDropDown(findViewById(id), CameranApp.dipToPx(getApplicationContext(), 30), -20);
                        }
                    } else {
                        // タイマーボタンの位置を基準に相対位置を調整
                        mTimerPopupWindow.showAsDropDown(findViewById(id), CameranApp.dipToPx(getApplicationContext(), 35), -20);
                    }
                    mHandler.postDelayed(hideTimerRuunable, DELAY_POPUP_CLOSE);
                }
            } else {
                switch (id) {
                case R.id.timer_off_textview:
                    gaUtil.trackEvent("カメラ画面", "タイマーボタンタップ", "タイマー OFF", -1);
                    // Each choice stores its seconds value, updates the timer icon and closes the
                    // popup. The next shutter tap reads the stored value.
                    userInfoManager.setCameraSettingTimer(TIMER_MODE_OFF);
                    setTimerImage((ImageView) findViewById(R.id.camera_timer_imageview), TIMER_MODE_OFF);
                    hideTimerPopupWindow();
                    break;
                case R.id.timer_2sec_textview:
                    gaUtil.trackEvent("カメラ画面", "タイマーボタンタップ", "タイマー 2秒", -1);
                    userInfoManager.setCameraSettingTimer(TIMER_MODE_2SEC);
                    setTimerImage((ImageView) findViewById(R.id.camera_timer_imageview), TIMER_MODE_2SEC);
                    hideTimerPopupWindow();
                    break;
                case R.id.timer_5sec_textview:
                    gaUtil.trackEvent("カメラ画面", "タイマーボタンタップ", "タイマー 5秒", -1);
                    userInfoManager.setCameraSettingTimer(TIMER_MODE_5SEC);
                    setTimerImage((ImageView) findViewById(R.id.camera_timer_imageview), TIMER_MODE_5SEC);
                    hideTimerPopupWindow();
                    break;
                case R.id.timer_10sec_textview:
                    gaUtil.trackEvent("カメラ画面", "タイマーボタンタップ", "タイマー 10秒", -1);
                    userInfoManager.setCameraSettingTimer(TIMER_MODE_10SEC);
                    setTimerImage((ImageView) findViewById(R.id.camera_timer_imageview), TIMER_MODE_10SEC);
                    hideTimerPopupWindow();
                    break;
                default:
                    break;
                }
            }
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any slider change while the menu is open restarts its 3-second auto-hide, so the menu
        // stays up while settings are being toggled.
        if (menuPopupWindow != null && menuPopupWindow.isShowing()) {
            mHandler.removeCallbacks(hideMenuRuunable);
            mHandler.postDelayed(hideMenuRuunable, DELAY_POPUP_CLOSE);
        }
        String tag = (String) buttonView.getTag();
        // Sliders are inverted relative to the stored settings. initMenuPopupWindow makes each one
        // checked when its feature is off, so "checked" here saves false and turns the feature
        // off, while "unchecked" turns it on.
        if ("camera_menu_shake".equals(tag)) {
            gaUtil.trackEvent("カメラ画面", "手ぶれ設定", isChecked ? "OFF" : "ON", -1);
            UserInfoManager.getInstance(this).setCameraMenuShake(!isChecked);
            // 手ぶれセンサー取得
            setAntiShakeMode(isChecked ? false : true);
        } else if ("camera_menu_grid".equals(tag)) {
            gaUtil.trackEvent("カメラ画面", "グリッド設定", isChecked ? "OFF" : "ON", -1);
            UserInfoManager.getInstance(this).setCameraMenuGrid(isChecked ? false : true);
            camera_grid_cover_imageview.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        }
        camera_grid_cover_imageview.invalidate();
    }

    @Override
    public void onCellClick(ViewGroup parent, View v, int position, long id) {
        // Rows are told apart by the tags that showImageSourceSelector gave them; an untagged view
        // does nothing.
        String tag = (String) v.getTag();
        Logger.d(TAG, "onCellClick tag=%s position=%d id=%d", tag, position, id);
        if (VIEWTAG_DIALOG_CAMERA.equals(tag)) {
            startCameraApp();
        } else if (VIEWTAG_DIALOG_GALLERY.equals(tag)) {
            // カメラロールから選択
            startGallery();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The superclass builds its dialog first. Ids handled below replace that result, and any
        // other id returns it unchanged.
        Dialog dialog = super.onCreateDialog(id);
        if (8 == id) {
            dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_system_err).setPositiveButton(R.string.label_ok, null).setCancelable(false)
                    .create();
        } else if (9 == id) {
            // The store name put into the message is chosen by isAmazonAndroidStoreApp. All three
            // buttons share listener, which matches clicks against the reviewDialog kept here.
            dialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.msg_review, isAmazonAndroidStoreApp() ? "Amazon Appstore" : "Google Play"))
                    .setPositiveButton(R.string.review_ok, listener).setNegativeButton(R.string.review_later, listener)
                    .setNeutralButton(R.string.review_no, listener).setCancelable(false).create();
            reviewDialog = dialog;
        } else if (11 == id) {
            dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_add_filter).setPositiveButton(R.string.label_ok, null).create();
        } else if (18 == id) {
            dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_camera_temp_err).setPositiveButton(R.string.label_ok, null).create();
        } else if (17 == id) {
            dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_camera_open_err).setPositiveButton(R.string.label_ok, null).create();
        } else if (19 == id) {
            dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_open_image_err).setPositiveButton(R.string.label_ok, null).create();
        } else if(25 == id) {
            // カメラ画面バージョンアップお知らせダイアログ
            dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_versionup_notif_camera)
                    .setPositiveButton(R.string.label_ok, null).create();
        } else if(24 == id) {
            // メニュー画面バージョンアップお知らせダイアログ
            dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_versionup_notif_menu)
                    .setPositiveButton(R.string.label_ok, null).create();
        }
        return dialog;
    }

    /**
     * True from a shutter tap until a continuous-mode shot or a failed save allows shooting again;
     * onClick ignores shutter taps while it is set.
     */
    private boolean pressShutter;

    @Override
    public boolean onImageCapture(Bitmap orgBitmap) {
        // Crops the centered square of the shorter side and rotates it in the same createBitmap
        // call. For a 1920x1080 frame, size is 1080 and the offsets are (420, 0), so columns 420
        // to 1499 are kept before the 90 or 270 degree turn.
        int w = orgBitmap.getWidth();
        int h = orgBitmap.getHeight();
        Logger.d(TAG, "onImageCapture width=%d height=%d", w, h);

        // 幅・高さの最小値（正方形）
        int size = Math.min(w, h);

        // 加工後Bitmap
        Bitmap bitmap = null;
        Matrix matrix = new Matrix();

        // 中央領域を切り出して回転
        if (camera_preview.getCameraHelper().isFaceCamera()) {
            matrix.setRotate(CAMERA_ANGLE * 3);
        } else {
            matrix.setRotate(CAMERA_ANGLE);
        }
        bitmap = Bitmap.createBitmap(orgBitmap, (w - size) / 2, (h - size) / 2, size, size, matrix, false);

        // 前回のキャッシュファイルを削除
        StorageUtil.deleteJpgCacheFiles(getApplicationContext());
        // 画像書き込み
        boolean originalSave = UserInfoManager.getInstance(this).getSettingMenuSave();
        // With the save setting on, the photo gets a regular path and is added to the gallery.
        // Otherwise it is written to the path from createAppDefaultFilepath(true), and an
        // exception only leaves saveResult false.
        String filepath = null;
        boolean saveResult = false;
        if (originalSave) {
            // キャッシュではなく保存してギャラリーに追加する
            filepath = StorageUtil.createAppDefaultFilepath();
            saveResult = StorageUtil.saveJpgFileAndAddGallery(getApplicationContext(), filepath, bitmap);
        } else {
            filepath = StorageUtil.createAppDefaultFilepath(true);
            try {
                saveResult = StorageUtil.saveJpgFile(getApplicationContext(), filepath, bitmap, false);
            } catch (Exception e) {
                // nop
            }
        }

        // 撮影処理終了
        setEnableShutterButton(true);
        // The shutter is re-enabled before branching. A single shot leaves for FilterActivity,
        // which finishes this screen. Continuous mode and a failed save both clear pressShutter
        // and restart the preview for the next shot.
        if (saveResult) {
            // フィルター選択
            if (UserInfoManager.getInstance(this).getCameraSettingShot() == SINGLE_SHOT_MODE) {
                startFilterActivity(Uri.fromFile(new File(filepath)));
            } else {
                gaUtil.trackEvent("カメラ画面", "連続撮影", "保存できた", -1);
                pressShutter = false;
                camera_preview.startPreview();
            }
        } else {
            ToastUtil.showToast(getApplicationContext(), getString(R.string.msg_camera_capture_save_err));
            pressShutter = false;
            camera_preview.startPreview();
        }
        return true;
    }

    @Override
    public void onOpenCamera() {
        // Runs when a camera is opened, at startup and after each switch. It caches the new
        // camera's flash and focus modes, which isflashChangeValid and capture use later.
        UserInfoManager userInfoManager = UserInfoManager.getInstance(this);

        flashModes = camera_preview.getCameraHelper().getSupportedFlashModes();
        ImageView camera_flash_imageview = (ImageView) findViewById(R.id.camera_flash_imageview);
        Logger.e(TAG, "onOpenCamera flashMode:%s", userInfoManager.getCameraSettingFlashMode());
        // A stored flash mode is reapplied as it is, and the flash button is hidden for the front
        // camera. An empty stored mode, which cameraChange leaves after a user switch, leads to
        // choosing a default: AUTO if supported, else OFF. The button is hidden when no flash
        // modes are listed.
        if (StringUtil.isNotEmpty(userInfoManager.getCameraSettingFlashMode())) {
            camera_preview.getCameraHelper().setFlashMode(userInfoManager.getCameraSettingFlashMode());
            if(userInfoManager.getCameraSettingFrontCamera() == true){
                camera_flash_imageview.setVisibility(View.GONE);
            }
        } else {
            // フラッシュサポートするかどうかを判定
            try {
                if (flashModes == null || flashModes.isEmpty() || flashModes.size() <= 0) {
                    camera_flash_imageview.setVisibility(View.GONE);
                } else {
                    // 押下処理のセット
                    camera_flash_imageview.setOnClickListener(this);
                    // Flashアイコン初期化処理
                    // 設定を参照
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                        userInfoManager.setCameraSettingFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        camera_flash_imageview.setImageResource(R.drawable.selector_btn_camera_flash_auto);
                    } else {
                        camera_flash_imageview.setImageResource(R.drawable.selector_btn_camera_flash_off);
                        userInfoManager.setCameraSettingFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    camera_flash_imageview.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // FlashMode対応失敗
                e.printStackTrace();
                camera_flash_imageview.setVisibility(View.GONE);
            }
        }

        try {
            // Auto focus is selected only when the camera lists it. A NullPointerException from
            // the helper is swallowed, and then no focus mode is set.
            focusModes = camera_preview.getCameraHelper().getSupportedFocusModes();
            // フォーカスモードセット
            if (focusModes != null && !focusModes.isEmpty()) {
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    // 可能な場合はオートフォーカスにする
                    camera_preview.getCameraHelper().setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
        } catch (NullPointerException e) {
            // do nothing
        }
    }

    @Override
    public void onStartPreview() {
    }

    @Override
    public void onReleaseCamera() {
    }

    @Override
    public void onCameraOpenError(RuntimeException e) {
        // A message containing "camera high temperature" shows dialog 18, the temporary camera
        // error. Any other failure replaces the camera with the picker for the phone camera app or
        // the gallery, and logs the message with device details.
        if (e.getMessage() != null && e.getMessage().contains("camera high temperature")) {
            // 端末熱にてエラー
            Logger.e(TAG, "端末熱にてエラー");
            showDialog(18);
        } else {
            showImageSourceSelector();

            // エラーログを出力
            if (e.getMessage() != null) {
                gaUtil.trackEvent("異常系", "カメラ起動失敗", e.getMessage() + ":" + Build.MODEL + ":" + Integer.parseInt(Build.VERSION.SDK) + ":"
                        + getVersionName(), -1);
            }
            Logger.e(TAG, "カメラ起動エラー: %s", e.getMessage());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Turns each event into a squared motion magnitude and compares it with HI_SHAKE_VALUE.
        // Only accelerometer and gyroscope events count; any other sensor returns without touching
        // mSteadyCnt.
        float sum = 0;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            /* 加速度センサより、現在の向きを取得 */
            currentOrientationValues[0] = event.values[0] * 0.1f + currentOrientationValues[0] * (1.0f - 0.1f);
            currentOrientationValues[1] = event.values[1] * 0.1f + currentOrientationValues[1] * (1.0f - 0.1f);
            currentOrientationValues[2] = event.values[2] * 0.1f + currentOrientationValues[2] * (1.0f - 0.1f);

            /*
             * 加速度センサより得られた値から重力方向を取り除き、端末の動きを算出
             */
            currentAccelerationValues[0] = event.values[0] - currentOrientationValues[0];
            currentAccelerationValues[1] = event.values[1] - currentOrientationValues[1];
            currentAccelerationValues[2] = event.values[2] - currentOrientationValues[2];
            sum = currentAccelerationValues[0] * currentAccelerationValues[0] + currentAccelerationValues[1] * currentAccelerationValues[1]
                    + currentAccelerationValues[2] * currentAccelerationValues[2];

        } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // ジャイロスコープ
            // 第1引数はx軸まわりの角速度。携帯の底辺を軸にして携帯を手前・奥に倒す動きの角速度が取得できる。
            // 角速度（回転運動における速度）はその方向を取得できる。反時計回りを正とする。単位はrad/s。
            // 第2引数はy軸まわりの角速度。縦軸上で携帯を水平に振り回す方向の角速度が取得できる。
            // 第3引数はｚ軸まわりの角速度。平面（テーブルなどの上）上で携帯を水平方向に回す動きの角速度が取得できる。
            sum = event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2];
        } else {
            return;
        }
        // The sum is a squared magnitude, so 0.25 matches a length of 0.5. A gyro reading of (0.4,
        // 0.3, 0) gives exactly 0.25, which is not above the limit and counts as steady; (0.4,
        // 0.3, 0.1) gives 0.26 and resets the counter.
        if (sum > HI_SHAKE_VALUE) {
            // カウンターリセット
            mSteadyCnt = 0;
            // 手ぶれ防止モードの場合は手ぶれ表示画像を表示
            if (mAntiShakeMode == false) {
                // The shake icon shows only in anti-shake mode, while a steady event hides it in
                // either mode.
                findViewById(R.id.camera_anti_shake_imageview).setVisibility(View.GONE);
            } else {
                findViewById(R.id.camera_anti_shake_imageview).setVisibility(View.VISIBLE);
            }
        } else {
            // カウンターカウント
            mSteadyCnt++;
            // 手ぶれ表示画像を隠す
            findViewById(R.id.camera_anti_shake_imageview).setVisibility(View.GONE);
        }
        Logger.d(this.getClass().getSimpleName(), "ShakeSumValue:" + sum);
    }

    @Override
    public void onFinishTask(ApiResponseNoticeDto result) {
        // 情報数をセットし通知バッチをセットする
        super.setNoticeCount(result);
        // バッチをリセット
        visibleBadge();
    }

    /****************** private *****************/

    private void init() {
        // Wires the views to their listeners and shows the saved settings. It creates the menu
        // popup and the auto-hide runnables, configures the preview and looks up camera ids. Near
        // the end it calls cameraChange with isFirstCall true, which applies the saved facing
        // without clearing the flash mode or logging a switch.
        UserInfoManager userInfoManager = UserInfoManager.getInstance(this);

        // 「写真管理」ボタン
        findViewById(R.id.camera_library_imageview).setOnClickListener(this);
        // メニュー
        findViewById(R.id.camera_menu_imageview).setOnClickListener(this);
        // 撮影ボタン
        findViewById(R.id.camera_btn_shutter).setOnTouchListener(mShutterTouchListener);
        // Each shutter button gets a touch listener, which feeds fling gestures to
        // mGestureDetector for mode switching, and a click listener for the shot itself.
        findViewById(R.id.camera_btn_shutter).setOnClickListener(this);
        findViewById(R.id.camera_btn_multi_shutter).setOnTouchListener(mShutterTouchListener);
        findViewById(R.id.camera_btn_multi_shutter).setOnClickListener(this);
        //連続撮影モードの場合、連続撮影ボタン表示、通常撮影ボタン非表示
        if (userInfoManager.getCameraSettingShot() == MULTI_SHOT_MODE) {
            findViewById(R.id.camera_btn_multi_shutter).setVisibility(View.VISIBLE);
            findViewById(R.id.camera_btn_shutter).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.camera_btn_multi_shutter).setVisibility(View.INVISIBLE);
            findViewById(R.id.camera_btn_shutter).setVisibility(View.VISIBLE);
        }
        // フラッシュボタン
        mFlashImageView = (ImageView) findViewById(R.id.camera_flash_imageview);
        // The icon follows the saved flash mode. TORCH shares the "on" icon, and an empty or
        // unknown mode shows "auto".
        String flashMode = userInfoManager.getCameraSettingFlashMode();
        if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            mFlashImageView.setImageResource(R.drawable.selector_btn_camera_flash_off);
        } else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
            mFlashImageView.setImageResource(R.drawable.selector_btn_camera_flash_on);
        } else if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
            mFlashImageView.setImageResource(R.drawable.selector_btn_camera_flash_on);
        } else {
            mFlashImageView.setImageResource(R.drawable.selector_btn_camera_flash_auto);
        }
        mFlashImageView.setOnClickListener(this);
        hideFlashRuunable = new Runnable() {

            @Override
            public void run() {
                hideFlashPopupWindow();
            }
        };

        // カウントダウンタイマー/カウントダウン数字アニメーション
        mTimerCountImageView = (ImageView) findViewById(R.id.camera_countdown_imageview);
        // カウントダウン数字アニメーション用の画像サイズを調整
        int countImageSize = DisplayUtil.getDisplayWidth(getApplicationContext()) / 2;
        // Countdown digits are drawn in a square half the display width on each side, for example
        // 540x540 on a 1080-wide screen.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTimerCountImageView.getLayoutParams();
        lp.height = countImageSize;
        lp.width = countImageSize;
        mTimerCountImageView.setLayoutParams(lp);
        ImageView timerImage = (ImageView) findViewById(R.id.camera_timer_imageview);
        setTimerImage(timerImage, userInfoManager.getCameraSettingTimer());
        timerImage.setOnClickListener(this);
        hideTimerRuunable = new Runnable() {

            @Override
            public void run() {
                hideTimerPopupWindow();
            }
        };

        // アニメーション
        mFadeoutAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_fadeout);

        // グリッド表示切替
        camera_grid_cover_imageview = (ImageView) findViewById(R.id.camera_grid_cover_imageview);
        // グリッド設定の有無からグリッドの表示切替を行う
        boolean isChecked = UserInfoManager.getInstance(this).getCameraMenuGrid();
        // A stored true shows the grid; false only makes it invisible here, while onCheckedChanged
        // uses GONE.
        camera_grid_cover_imageview.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);

        // inflater has to be set before initMenuPopupWindow, which inflates with it, and before
        // showImageSourceSelector.
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        initMenuPopupWindow();

        hideMenuRuunable = new Runnable() {

            @Override
            public void run() {
                hideMenuPopupWindow();
            }
        };

        camera_preview = (CameraView) findViewById(R.id.camera_preview);
        camera_preview.setSquareFrame(true);
        camera_preview.setPreviewAlignCenter(true);
        camera_preview.setCameraStateListener(this);

        mPreview = new DefaultPreview(getApplicationContext());
        mPreview.setOnTouchAutoFocus(true); // タッチでAF

        // IS11LGのみ最大サイズを小さくする
        if ("IS11LG".equals(Build.MODEL) == true) {
            // One device model, matched by its exact Build.MODEL string, gets the smaller 640
            // limit; every other device gets 1080.
            camera_preview.setMaxSize(CAMERA_MAX_SIZE_IS11LG);
        } else {
            camera_preview.setMaxSize(CAMERA_MAX_SIZE);
        }
        camera_preview.setPreview(mPreview);

        // フロントカメラとバックカメラの id 取得
        numberOfCameras = camera_preview.getCameraHelper().getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Keeps the first back camera and the first front camera; the -1 checks make later cameras
        // with the same facing ignored.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && backCameraId == -1) {
                backCameraId = i;
            }
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontCameraId == -1) {
                frontCameraId = i;
            }
        }

        // 前回のカメラ設定（前面/背面）を取得
        boolean openFrontCamera = userInfoManager.getCameraSettingFrontCamera();

        // カメラ数が複数存在している場合、フロントカメラの切り替えボタンを追加する
        if (numberOfCameras > 1) {
            // With two or more cameras, the switch button is active and the saved facing is
            // applied. With exactly one camera, and the DeviceUtil device check false, the button
            // is hidden and the facing is set to that camera's side. With no camera, or when that
            // check is true, cameraChange is not called.
            findViewById(R.id.camera_change_imageview).setOnClickListener(this);
            cameraChange(openFrontCamera, true);
        } else if (numberOfCameras == 1 && DeviceUtil.isKindleFire() == false) {
            // カメラ数が1の場合、フロントカメラの切り替えボタンを追加しない
            findViewById(R.id.camera_change_imageview).setVisibility(View.GONE);
            // For a single camera, its own facing overrides the saved setting: front-only forces
            // true, back-only forces false.
            if (backCameraId == -1 && frontCameraId != -1) {
                // フロントのみのカメラ
                openFrontCamera = true;
            } else if (backCameraId != -1 && frontCameraId == -1) {
                // バックのみのカメラ
                openFrontCamera = false;
            }
            cameraChange(openFrontCamera, true);
        }

        setFinderCover();
    }

    /**
     * ファインダーのカバーを設定する
     */
    private void setFinderCover() {
        LinearLayout camera_cover_top_linearlayout = (LinearLayout) findViewById(R.id.camera_cover_top_linearlayout);
        LinearLayout camera_cover_bottom_linearlayout = (LinearLayout) findViewById(R.id.camera_cover_bottom_linearlayout);
        // 画面の高さと幅の差を上下のカバーで等分する
        int mWidth = DisplayUtil.getDisplayWidth(getApplicationContext());
        int mHeight = DisplayUtil.getDisplayHeight(getApplicationContext());
        // The covers share the height left over once a width-sized square is set aside. On
        // 1080x1920 that is 840, so each cover is 420 px; an odd remainder loses one pixel to
        // integer division.
        int coverAllLength =  mHeight - mWidth;
        ViewGroup.LayoutParams params = camera_cover_top_linearlayout.getLayoutParams();
        params.height= coverAllLength / 2;
        camera_cover_top_linearlayout.setLayoutParams(params);
        params = camera_cover_bottom_linearlayout.getLayoutParams();
        params.height= coverAllLength / 2;
        camera_cover_bottom_linearlayout.setLayoutParams(params);
    }

    private void showImageSourceSelector() {
        // Shown when the camera cannot be opened. Two tagged rows are put in a RoundTableView, and
        // their clicks come back to onCellClick.
        ArrayList<View> tableRows = new ArrayList<View>();
        // 端末撮影
        View view = inflater.inflate(R.layout.menu_table_view_cell, null);
        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.label_camera_select_source_item_camera));
        view.setTag(VIEWTAG_DIALOG_CAMERA);
        tableRows.add(view);
        // ギャラリー/写真管理
        view = inflater.inflate(R.layout.menu_table_view_cell, null);
        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.label_camera_select_source_item_gallery));
        view.setTag(VIEWTAG_DIALOG_GALLERY);
        tableRows.add(view);

        LinearLayout source_select_layout = (LinearLayout) findViewById(R.id.source_select_layout);
        // removeAllViews makes a repeated call replace the table instead of adding a second one.
        source_select_layout.removeAllViews();
        source_select_layout.addView(new RoundTableView(getApplicationContext(), tableRows, this, 0, 0));

        // With the menu button gone there is no route to the menu, so hiddenBadge keeps
        // visibleBadge from showing any badge again.
        hiddenBadge = true;
        findViewById(R.id.camera_menu_imageview).setVisibility(View.INVISIBLE);
        findViewById(R.id.badge_textview).setVisibility(View.INVISIBLE);

        LinearLayout source_select_root_layout = (LinearLayout) findViewById(R.id.source_select_root_layout);
        source_select_root_layout.setVisibility(View.VISIBLE);
        // 背景へのタッチイベントを吸収
        source_select_root_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the overlay, so the camera controls
                // underneath never receive them.
                return true;
            }
        });
    }

    private void cameraChange(boolean changeFaceCamera, boolean isFirstCall) {
        // Switches only when the requested facing differs from the current one; a call that asks
        // for the current camera just hides the popups. On a user switch the flash mode is cleared
        // first, so onOpenCamera picks a default from the new camera's flash modes.
        Logger.d(TAG, "cameraChange isFaceCamera=%s changeFaceFamera=%s isFirstCall=%s", camera_preview.getCameraHelper().isFaceCamera(),
                changeFaceCamera, isFirstCall);

        hideFlashPopupWindow();
        hideTimerPopupWindow();

        UserInfoManager userInfoManager = UserInfoManager.getInstance(this);
        if (!isFirstCall) {
            userInfoManager.setCameraSettingFlashMode("");
        }

        if (camera_preview.getCameraHelper().isFaceCamera() && !changeFaceCamera) {
            // 現在：前面カメラ  変更後：背面カメラ
            camera_preview.switchCamera(backCameraId);
            userInfoManager.setCameraSettingFrontCamera(false);

            if( !isFirstCall ){
                gaUtil.trackEvent("カメラ画面", "カメラに切り替え", "後面カメラに切り替え", -1);
            }
        } else if (!camera_preview.getCameraHelper().isFaceCamera() && changeFaceCamera) {
            // 現在：背面カメラ 変更後：前面カメラ
            camera_preview.switchCamera(frontCameraId);
            userInfoManager.setCameraSettingFrontCamera(true);

            // Only the switch to the front camera changes the focus-range overlay, which is
            // hidden.
            cameraOverlayView.setVisibility(View.GONE);

            if( !isFirstCall ){
                gaUtil.trackEvent("カメラ画面", "カメラに切り替え", "前面カメラに切り替え", -1);
            }
        }

    }

    /**
     * Applies and saves the mode, returning true, only when the open camera lists it. With no
     * cached modes it returns false and changes nothing.
     */
    private boolean isflashChangeValid(String mode) {
        boolean result = false;
        if (flashModes != null && !flashModes.isEmpty()) {
            if (flashModes.contains(mode)) {
                camera_preview.getCameraHelper().setFlashMode(mode);
                UserInfoManager.getInstance(this).setCameraSettingFlashMode(mode);
                result = true;
            }
        }
        return result;
    }

    /**
     * Shared by the three review-dialog buttons. The identity check ignores clicks that come from
     * any other dialog.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (reviewDialog != null && reviewDialog == dialog) {
                dialog.dismiss();
                switch (which) {
                // OK
                case DialogInterface.BUTTON1: // DialogInterface.BUTTON_POSITIVE
                    // OK and "don't show again" call setSendReview, so the boot-count condition
                    // in onCreate no longer shows the dialog; "later" only counts a boot on.
                    pref.setSendReview();
                    // レビューページに遷移する
                    Uri uri = Uri.parse(getResources().getString(
                            isAmazonAndroidStoreApp() ? R.string.app_url_amazon : R.string.app_url, getPackageName()));
                    // Opens the store page at a URL built from the chosen string resource and this
                    // app's package name.
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                    break;
                // 今度
                case DialogInterface.BUTTON2: // DialogInterface.BUTTON_NEGATIVE
                    pref.addBootTimes();
                    break;
                // 次回から表示しない
                case DialogInterface.BUTTON3: // DialogInterface.BUTTON_NEUTRAL
                    pref.setSendReview();
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * Launches an app that handles ACTION_IMAGE_CAPTURE and gives it a file URI to write into; the
     * result arrives in onActivityResult under PICK_PICTURE_OTHER_APP. Any exception, such as no
     * app being found, is only logged.
     */
    private void startCameraApp() {
        // 画像書き込み
        try {
            // 前回のキャッシュファイルを削除
            StorageUtil.deleteJpgCacheFiles(getApplicationContext());
            // 画像書き込み
            String filepath = StorageUtil.createAppDefaultFilepath(!UserInfoManager.getInstance(this).getSettingMenuSave());
            // The path is a cache path when the save setting is off and a regular one when it is
            // on. Its parent directory is created first, so the file can be written there.
            File dir = new File(filepath).getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            mImageUri = Uri.fromFile(new File(filepath));
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            startActivityForResult(intent, PICK_PICTURE_OTHER_APP);
        } catch (Exception e) {
            Logger.e(TAG, "name=%s message=%s", e.getClass().getSimpleName(), e.getMessage());
            gaUtil.trackEvent("異常系", "他カメラアプリ起動失敗",
                    e.getClass().getSimpleName() + ":" + e.getMessage() + ":" + Build.MODEL + ":" + Integer.parseInt(Build.VERSION.SDK) + ":"
                            + getVersionName(), -1);
        }
    }

    private void startGallery() {
        gaUtil.trackEvent("カメラ画面","カメラロール", "カメラロールボタン",-1);
        gaUtil.trackPageView("カメラロール画面");

        // ギャラリー
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PICUTER);
    }

    private void startCrop(Uri uri) {
        // 前回のキャッシュファイルを削除
        // The phone camera's photo (mImageUri) is itself a cache file when saving is off, so it is
        // kept until it has been cropped.
        if (mImageUri == null || !mImageUri.equals(uri)) {
            StorageUtil.deleteJpgCacheFiles(getApplicationContext());
        }

        // Output goes to a cache or regular path by the same save-setting rule as startCameraApp,
        // and mFile records it for the CROP_IMAGE result.
        String filepath = StorageUtil.createAppDefaultFilepath(!UserInfoManager.getInstance(this).getSettingMenuSave());
        File dir = new File(filepath).getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Intent intent = new Intent(getApplicationContext(), CameraCropActivity.class);
        int height = DisplayUtil.getDisplayHeight(getApplicationContext());
        int width = DisplayUtil.getDisplayWidth(getApplicationContext());
        // Crop output side is the shorter display side, with a minimum of 640. For example,
        // 720x1280 gives 720 and 480x854 gives 640.
        pictureSize = Math.max(Math.min(height, width), PIC_CROP_MIN);
        mFile = new File(filepath);
        intent.setData(uri);
        // These extras use the common crop-intent keys: a 1:1 JPEG, scaled, without face
        // detection, pictureSize pixels on each side, written to mFile.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG);
        // 切り抜き画像の保存先を設定する
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
        intent.putExtra("outputX", pictureSize);
        intent.putExtra("outputY", pictureSize);
        startActivityForResult(intent, CROP_IMAGE);
    }

    private void startFilterActivity(Uri uri) {
        // The launch Intent is reused, so its extras go to FilterActivity, and so does a caller's
        // wait for a result. This activity then finishes, which means a single shot ends the
        // camera screen.
        Intent intent = getIntent();
        intent.setData(uri);
        intent.setClass(getApplicationContext(), FilterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);

        finish();
    }

    private void shutter() {
        // With anti-shake on, a background thread waits for the phone to be steady and then posts
        // capture to the UI thread. Otherwise capture runs at once.
        gaUtil.trackEvent("カメラ画面", "撮影ボタンタップ", "撮影ボタンタップ", -1);

        // 手振れ防止モードが有効の場合は手が安定するまで待機する
        if (mAntiShakeMode) {
            // Created on the calling UI thread, so the runnable posted from the wait thread runs
            // capture there.
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            // The capture waits until more than 30 consecutive steady sensor
                            // events have arrived, so at least 31 events are needed, or until
                            // anti-shake mode is turned off. The counter is polled every 100 ms.
                            // It only changes while a sensor listener is registered, which
                            // onResume does again after onStop. A closing screen ends the wait
                            // without a capture.
                            if (isFinishing()) {
                                return;
                            }
                            if (mSteadyCnt > ANTI_SHAKE_STABILITY_VALUE || !mAntiShakeMode) {
                                break;
                            }
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            capture();
                        }
                    });
                }
            }).start();
        } else {
            capture();
        }
    }

    private void capture() {
        // The capture flag is false when there are no focus modes, on the front camera, or while
        // the focus-range overlay is visible. It is true only for the back camera with focus modes
        // and the overlay hidden.
        if (focusModes == null || focusModes.isEmpty() || camera_preview.getCameraHelper().isFaceCamera()
                || cameraOverlayView.getVisibility() == View.VISIBLE) {
            camera_preview.capture(this, false);
        } else {
            camera_preview.capture(this, true);
        }
    }

    private View.OnTouchListener mShutterTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // During a swap animation, touches bypass the detector and return false, so clicks
            // still work. When onFling handles a swipe, the detector returns true, which consumes
            // the touch so that no shot fires as well.
            if (!mAnimeFlg) {
                return mGestureDetector.onTouchEvent(event);
            }

            return false;
        }
    };

    private final GestureDetector.SimpleOnGestureListener mShutterButtonGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            UserInfoManager userInfoManager = UserInfoManager.getInstance(CameraActivity.this);
            // A swipe left in continuous mode switches to single, and a swipe right in single mode
            // switches to continuous. Each needs to cover more than half of shutter_layout's
            // width: with a 600 px layout, over 300 px. Any other fling goes to the default
            // handler.
            if (e1.getX() > e2.getX()) {

                // シャッター領域の半分以下の距離かつ、“通常”の場合はフリック処理なし
                if (userInfoManager.getCameraSettingShot() == MULTI_SHOT_MODE
                        && e1.getX() - e2.getX() > findViewById(R.id.shutter_layout).getWidth() / 2) {
                    // アニメーション動作
                    startShutterButtonAnimation(RIGHT_TO_LEFT);
                    userInfoManager.setCameraSettingShot(SINGLE_SHOT_MODE);
                    gaUtil.trackEvent("カメラ画面", "連続撮影", "OFF", -1);
                    return true;
                }

            } else if (e1.getX() < e2.getX()) {

                // シャッター領域の半分以下の距離かつ、“連続”の場合はフリック処理なし
                if (userInfoManager.getCameraSettingShot() == SINGLE_SHOT_MODE
                        && e2.getX() - e1.getX() > findViewById(R.id.shutter_layout).getWidth() / 2) {
                    // アニメーション動作
                    startShutterButtonAnimation(LEFT_TO_RIGHT);
                    userInfoManager.setCameraSettingShot(MULTI_SHOT_MODE);
                    gaUtil.trackEvent("カメラ画面", "連続撮影", "ON", -1);
                    return true;
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };

    private void setTimerImage(ImageView imageView, int timer) {
        // Any value other than 2, 5 or 10 shows the "off" icon, the same as 0.
        switch (timer) {
        case TIMER_MODE_2SEC:
            imageView.setImageResource(R.drawable.selector_btn_camera_timer_2);
            break;
        case TIMER_MODE_5SEC:
            imageView.setImageResource(R.drawable.selector_btn_camera_timer_5);
            break;
        case TIMER_MODE_10SEC:
            imageView.setImageResource(R.drawable.selector_btn_camera_timer_10);
            break;
        case TIMER_MODE_OFF:
            imageView.setImageResource(R.drawable.selector_btn_camera_timer_off);
            break;
        default:
            imageView.setImageResource(R.drawable.selector_btn_camera_timer_off);
            break;
        }
    }

    /**
     * FLash設定ポップアップの初期化を行う
     */
    private void initFlashPopupWindow() {
        // The popup content is inflated once, and its three options send their clicks back to
        // onClick. It closes through an option, a second tap on the flash button, a camera switch
        // or the delayed runnable.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup popupViewGroup = (ViewGroup) inflater.inflate(R.layout.camera_flash_popup_window, null, false);
        popupViewGroup.requestFocus();
        mFlashPopupWindow = new PopupWindow(popupViewGroup);
        mFlashPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mFlashPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mFlashPopupWindow.setOutsideTouchable(false);
        mFlashPopupWindow.setAnimationStyle(R.style.AnimationAlphaFadeInOut);
        // OFF
        TextView flashOffView = (TextView) popupViewGroup.findViewById(R.id.flash_off_textview);
        flashOffView.setOnClickListener(this);
        ImageView flashForceView = (ImageView) popupViewGroup.findViewById(R.id.flash_force_imageview);
        flashForceView.setOnClickListener(this);
        ImageView flashAutoView = (ImageView) popupViewGroup.findViewById(R.id.flash_auto_imageview);
        flashAutoView.setOnClickListener(this);
    }

    /**
     * タイマー設定ポップアップの初期化を行う
     */
    private void initTimerPopupWindow() {
        // Same setup as the flash popup. Its four options send their clicks to onClick, which
        // stores the chosen seconds value.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup popupViewGroup = (ViewGroup) inflater.inflate(R.layout.timer_select_popup_window, null, false);
        popupViewGroup.requestFocus();
        mTimerPopupWindow = new PopupWindow(popupViewGroup);
        mTimerPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mTimerPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mTimerPopupWindow.setOutsideTouchable(false);
        mTimerPopupWindow.setAnimationStyle(R.style.AnimationAlphaFadeInOut);
        // OFF
        TextView timerOffView = (TextView) popupViewGroup.findViewById(R.id.timer_off_textview);
        timerOffView.setOnClickListener(this);
        TextView timer2SecView = (TextView) popupViewGroup.findViewById(R.id.timer_2sec_textview);
        timer2SecView.setOnClickListener(this);
        TextView timer5SecView = (TextView) popupViewGroup.findViewById(R.id.timer_5sec_textview);
        timer5SecView.setOnClickListener(this);
        TextView timer10SecView = (TextView) popupViewGroup.findViewById(R.id.timer_10sec_textview);
        timer10SecView.setOnClickListener(this);
    }

    private void hideFlashPopupWindow() {
        // Works whether or not the popup is showing, and always cancels its pending auto-hide
        // runnable.
        if (mFlashPopupWindow != null && mFlashPopupWindow.isShowing()) {
            mFlashPopupWindow.dismiss();
        }
        mHandler.removeCallbacks(hideFlashRuunable);
    }

    private void hideTimerPopupWindow() {
        if (mTimerPopupWindow != null && mTimerPopupWindow.isShowing()) {
            mTimerPopupWindow.dismiss();
        }
        mHandler.removeCallbacks(hideTimerRuunable);
    }

    /**
     * 連写ボタンアニメーション開始
     */
    private void startShutterButtonAnimation(int flag) {

        // Ignored while another swap is running. RIGHT_TO_LEFT animates the continuous button out
        // and ends with the single button visible; LEFT_TO_RIGHT does the reverse. The shot mode
        // itself was already saved by onFling before this call.
        if (!mAnimeFlg) {
            if (flag == RIGHT_TO_LEFT) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.multi_shutter_btn_anime);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mAnimeFlg = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        findViewById(R.id.camera_btn_multi_shutter).setVisibility(View.INVISIBLE);
                        findViewById(R.id.camera_btn_shutter).setVisibility(View.VISIBLE);
                        mAnimeFlg = false;
                    }
                });

                findViewById(R.id.camera_btn_multi_shutter).startAnimation(anim);
            } else {

                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shutter_btn_anime);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mAnimeFlg = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        findViewById(R.id.camera_btn_multi_shutter).setVisibility(View.VISIBLE);
                        findViewById(R.id.camera_btn_shutter).setVisibility(View.INVISIBLE);
                        mAnimeFlg = false;
                    }
                });
                findViewById(R.id.camera_btn_shutter).startAnimation(anim);
            }
        }
    }

    /**
     * 撮影ボタンの操作状態を設定する
     *
     * @param flag
     *            : 有効状態に設定したい場合は true, それ以外は false
     */
    protected void setEnableShutterButton(boolean flag) {
        // onClick disables both buttons when a shot starts, and onImageCapture enables them again.
        findViewById(R.id.camera_btn_multi_shutter).setEnabled(flag);
        findViewById(R.id.camera_btn_shutter).setEnabled(flag);
    }

    /**
     * 手ぶれ防止モード設定(有効/無効)
     */
    private void setAntiShakeMode(boolean flag) {
        // Enabling registers the first gyroscope, or the first accelerometer when there is no
        // gyroscope, at UI rate; with neither sensor, the mode stays off. Disabling unregisters
        // the listener, drops mManager and hides the shake icon.
        if (flag) {
            mAntiShakeMode = true;
            // 手ぶれ時の判定用にのセンサーを取得
            mManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // ジャイロスコープ節呼び出し
            List<Sensor> gyro_scope_sensors = mManager.getSensorList(Sensor.TYPE_GYROSCOPE);
            if (gyro_scope_sensors.size() > 0) {
                Sensor s = gyro_scope_sensors.get(0);
                mManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
            } else {
                // 加速度センサーの節呼び出し
                List<Sensor> accekerometer_sensors = mManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                if (accekerometer_sensors.size() > 0) {
                    Sensor s = accekerometer_sensors.get(0);
                    mManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
                } else {
                    // 手ぶれ機能対応していない機種
                    mAntiShakeMode = false;
                    mManager = null;
                }
            }
        } else {
            mAntiShakeMode = false;
            if (mManager != null) {
                mManager.unregisterListener(this);
                mManager = null;
            }
            findViewById(R.id.camera_anti_shake_imageview).setVisibility(View.GONE);
        }
    }

    /**
     * メニューのPopupWindowを設定する
     */
    private void initMenuPopupWindow() {
        // Built once in init. Unlike the flash and timer popups, it is full width and touchable
        // outside. Both sliders are set inverted from the saved settings, so "checked" means off,
        // before their listener is attached; the initial state therefore does not reach
        // onCheckedChanged.
        ViewGroup popupViewGroup = (ViewGroup) inflater.inflate(R.layout.menu_popup_window, null, false);
        menuPopupWindow = new PopupWindow(popupViewGroup);
        menuPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        menuPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        menuPopupWindow.setOutsideTouchable(true);
        menuPopupWindow.setAnimationStyle(R.style.AnimationAlphaFadeInOut);
        // 手振れ防止設定
        View view = popupViewGroup.findViewById(R.id.shake_sliderswitch);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.label_camera_menu_shake);
        SlideButton shakeSlideButton = (SlideButton) view.findViewById(R.id.slide_button);

        shakeSlideButton.setSliderWidth(DisplayUtil.dipToPx(this, SLIDE_BUTTON_SLIDER_WIDTH));

        shakeSlideButton.setChecked(!UserInfoManager.getInstance(this).getCameraMenuShake(), false);
        shakeSlideButton.setOnCheckedChangeListener(this);
        shakeSlideButton.setTag("camera_menu_shake");

        // グリッド設定
        view = popupViewGroup.findViewById(R.id.grid_sliderswitch);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.label_camera_menu_grid);
        SlideButton gridSlideButton = (SlideButton) view.findViewById(R.id.slide_button);
        gridSlideButton.setSliderWidth(DisplayUtil.dipToPx(this, SLIDE_BUTTON_SLIDER_WIDTH));
        gridSlideButton.setChecked(UserInfoManager.getInstance(this).getCameraMenuGrid() ? false : true, false);
        gridSlideButton.setOnCheckedChangeListener(this);
        gridSlideButton.setTag("camera_menu_grid");

        // Info
        view = popupViewGroup.findViewById(R.id.info_menu_table_view_cell);
        view.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.label_camera_menu_info);
        // The badge follows the same rule as visibleBadge: it shows only for a positive count
        // while hiddenBadge is false.
        int badgeCount = getBadgeCount();

        // 情報のバッジ数表示
        TextView badge_textview = (TextView) view.findViewById(R.id.badge_textview);
        if (badgeCount > 0 && hiddenBadge == false) {
            badge_textview.setText(String.valueOf(badgeCount));
            badge_textview.setVisibility(View.VISIBLE);
        } else {
            badge_textview.setVisibility(View.GONE);
        }
        // 右向き矢印
        ((ImageView) view.findViewById(R.id.arrow)).setVisibility(View.VISIBLE);

    }

    /**
     * バッジ表示
     */
    private void visibleBadge() {
        // 情報のバッジ数表示
        TextView badge_textview = (TextView) findViewById(R.id.badge_textview);
        // One count updates both the badge beside the menu button and the badge in the Info row of
        // the menu popup.
        int badgeCount = getBadgeCount();
        if (badgeCount > 0 && hiddenBadge == false) {
            badge_textview.setText(String.valueOf(badgeCount));
            badge_textview.setVisibility(View.VISIBLE);
        } else {
            badge_textview.setVisibility(View.GONE);
        }

        if (menuPopupWindow != null) {
            // Info
            View view = menuPopupWindow.getContentView().findViewById(R.id.info_menu_table_view_cell);

            // 情報のバッジ数表示
            badge_textview = (TextView) view.findViewById(R.id.badge_textview);
            if (badgeCount > 0 && hiddenBadge == false) {
                badge_textview.setText(String.valueOf(badgeCount));
                badge_textview.setVisibility(View.VISIBLE);
            } else {
                badge_textview.setVisibility(View.GONE);
            }
        }

    }

    /**
     * 表示する通知数を取得
     *
     * @return
     */
    private int getBadgeCount() {
        // バッジ数を取得(アップデート通知 + 情報数)
        int badgeCount = UserInfoManager.getInstance(this).getBadgeCount();
        // Unread notices are added to the stored badge count only when positive. With badge 1,
        // notices 5 and read 3 the result is 3; with read 6 of 5 it is just 1.
        int noticeCount = UserInfoManager.getInstance(this).getNoticeCount();
        int noticeReadCount = UserInfoManager.getInstance(this).getNoticeReadCount();
        int newNoticeCount = noticeCount - noticeReadCount;
        if (newNoticeCount > 0) {
            badgeCount = badgeCount + newNoticeCount;
        }

        return badgeCount;
    }

    /**
     * メニューPopupWindowを隠す
     */
    private void hideMenuPopupWindow() {
        // Works whether or not the menu is showing, and always cancels its pending auto-hide
        // runnable.
        if (menuPopupWindow != null && menuPopupWindow.isShowing()) {
            menuPopupWindow.dismiss();
        }
        mHandler.removeCallbacks(hideMenuRuunable);
    }

    /**
     * 通知APIを呼び出す
     */
    private void startNoticeApiTask() {
        // 引数
        ApiRequestNoticeDto params = new ApiRequestNoticeDto();
        // ロケール取得
        params.locale = Locale.getDefault().getLanguage();
        // Asks for the first page of notices in the device's current language. The task reports to
        // onFinishTask and is kept in mNoticeTask so that onDestroy can cancel it.
        params.page = 0;
        // タスクを呼び出す
        mNoticeTask = new ApiRequestNoticeTask(this);
        mNoticeTask.execute(params);
    }

    /**
     * タイマーシャッタの開始
     */
    private void startTimerShutter() {
        // Timer Start
        final int timerMode = UserInfoManager.getInstance(this).getCameraSettingTimer();
        // The countdown runs on a new thread that measures elapsed wall-clock time. It posts each
        // digit, and finally the shot, to the UI thread through mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 設定秒を数値で
                long startTime = System.currentTimeMillis();
                int countdown = timerMode;
                long remainTime;
                while (true) {
                    // For 5 s: at the start remainTime is about 5000, not above 5 x 1000, so digit
                    // 5 shows and countdown drops to 4 without sleeping. Digit 4 appears once
                    // remainTime falls to 4000 or less, and so on down to 1, after which the loop
                    // ends at 0.
                    remainTime = (timerMode * 1000) - (System.currentTimeMillis() - startTime);
                    if (remainTime <= 0) {
                        break;
                    }
                    if (remainTime <= countdown * 1000) {
                        // imageID is read before countdown is decremented, because the posted
                        // runnable runs later on the UI thread.
                        final int imageID = TIMER_IMAGE_ID[countdown];
                        countdown--;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mTimerCountImageView.setImageResource(imageID);
                                mTimerCountImageView.setVisibility(View.VISIBLE);

                                // アニメーション設定
                                mTimerCountImageView.startAnimation(mFadeoutAnim);
                                mFadeoutAnim.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        mTimerCountImageView.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        });
                        continue;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTimerCountImageView.setVisibility(View.INVISIBLE);
                        // The countdown hands over to shutter, so in anti-shake mode the capture
                        // may still wait for the phone to be steady after the timer ends.
                        shutter();
                    }
                });
            }
        }).start();
    }

}
