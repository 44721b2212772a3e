/*
 * Runs the photo filter editing screen. It loads the photo named by the launching intent's data
 * URI into an OpenGL renderer, renders a thumbnail for each SHADERS entry into a scrollable strip,
 * then switches to the main render with the normal filter at index 11 and unlocks the controls. A
 * thumbnail tap goes to changeShader, which either swaps the renderer or cycles its render type,
 * restores that filter's cached brightness, saturation, contrast and RGB values from
 * filterPrameterMap, and plays the sliding-frame and shine animations. Seek bars in two popups
 * write into the same per-filter map and push values to the renderer, while the blur, frame and
 * rotation buttons set renderer state directly and request a redraw. Renderer callbacks report
 * progress, completion, errors and the saved bitmap; their view work is posted to mHandler, and a
 * set of flags and last-seen title/type pairs stops analytics events from repeating.
 */
package jp.co.solnevan.mtl.cameran.android.activity.filter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.solnevan.mtl.cameran.android.CameranApp;
import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.CommonActivity;
import jp.co.solnevan.mtl.cameran.android.activity.camera.CameraActivity;
import jp.co.solnevan.mtl.cameran.android.activity.share.ShareActivity;
import jp.co.solnevan.mtl.cameran.android.pref.AppPref;
import jp.co.solnevan.mtl.cameran.android.util.Logger;
import jp.co.solnevan.mtl.cameran.android.util.StorageUtil;
import jp.co.solnevan.mtl.cameran.android.view.FontFitTextView;
import jp.co.solnevan.mtl.cameran.android.view.anim.AnimationDescription;
import jp.co.solnevan.mtl.cameran.android.view.anim.SequentialAnimationsRunner;
import jp.co.solnevan.mtl.cameran.android.view.opengl.OGLRenderer;
import jp.co.solnevan.mtl.cameran.android.view.opengl.OGLSurfaceView;
import jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterBallon;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterBeauty;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterBlue;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterButterfly;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterChain;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterCool;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterDahlia;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterGift;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterGokusai;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterGoldfish1;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterGoldfish2;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterHanabi1;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterHanabi2;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterImitation;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterJellyfish;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterLight1;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterLight2;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterLight3;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterLight4;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterLomo;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterMarron;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterMonochrome;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterNormal;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterOrnament;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterPink1;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterPink2;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterRose;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterSepia;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterShower;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterToy1;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterToy2;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterUme;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterVintage;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterWarm;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterYellow;
import jp.co.solnevan.mtl.cameran.android.view.opengl.listener.ImageOnCompletionListener;
import jp.co.solnevan.mtl.cameran.android.view.opengl.listener.SurfaceViewOnClickListener;
import jp.co.solnevan.mtl.userlog.MTLUserLogger;

import calvizo.core.util.StringUtil;
import calvizo.core.util.ToastUtil;

/**
 * フィルター編集画面処理
 */
@SuppressWarnings("unused")
public class FilterActivity extends CommonActivity implements
		View.OnTouchListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		SurfaceViewOnClickListener, ImageOnCompletionListener,
		Animation.AnimationListener {

	/**
	 * シェーダーとシェーダーのタイトルメッセージID
	 */
	public static final RendererItem SHADERS[] = { 
		// NOTE android index 11がデフォルトになっているため、新規Filterは配列の最後に追加すること
        new RendererItem(R.string.label_shader_sepia_name, ImageFilterSepia.class.getName(), false),
	    new RendererItem(R.string.label_shader_monochro_name, ImageFilterMonochrome.class.getName(), false),
		new RendererItem(R.string.label_shader_toy2_name, ImageFilterToy2.class.getName(), false),
		new RendererItem(R.string.label_shader_toy1_name, ImageFilterToy1.class.getName(), false),
		new RendererItem(R.string.label_shader_lomo_name, ImageFilterLomo.class.getName(), false),
		new RendererItem(R.string.label_shader_beauty_name, ImageFilterBeauty.class.getName(), false),
		new RendererItem(R.string.label_shader_vintage_name, ImageFilterVintage.class.getName(), false),
		new RendererItem(R.string.label_shader_cool_name, ImageFilterCool.class.getName(), false),
		new RendererItem(R.string.label_shader_warm_name, ImageFilterWarm.class.getName(), false),
		new RendererItem(R.string.label_shader_marron_name, ImageFilterMarron.class.getName(), false),
		
		new RendererItem(R.string.label_shader_gokusai_name, ImageFilterGokusai.class.getName(), true),
		new RendererItem(R.string.label_shader_normal_name, ImageFilterNormal.class.getName(), false),
		new RendererItem(R.string.label_shader_gift_name, ImageFilterGift.class.getName(), true),
		new RendererItem(R.string.label_shader_chain_name, ImageFilterChain.class.getName(), true),
		new RendererItem(R.string.label_shader_ume_name, ImageFilterUme.class.getName(), true),
		new RendererItem(R.string.label_shader_ornament_name, ImageFilterOrnament.class.getName(), true),
		
		new RendererItem(R.string.label_shader_rose_name, ImageFilterRose.class.getName(), true),
		new RendererItem(R.string.label_shader_butterfly_name, ImageFilterButterfly.class.getName(), true),
		new RendererItem(R.string.label_shader_balloon_name, ImageFilterBallon.class.getName(), true),
		new RendererItem(R.string.label_shader_shower_name, ImageFilterShower.class.getName(), true),
		new RendererItem(R.string.label_shader_hanabi1_name, ImageFilterHanabi1.class.getName(), true),
		new RendererItem(R.string.label_shader_hanabi2_name, ImageFilterHanabi2.class.getName(), true),
		new RendererItem(R.string.label_shader_light1_name, ImageFilterLight1.class.getName(), true),
		new RendererItem(R.string.label_shader_light2_name, ImageFilterLight2.class.getName(), true),
		new RendererItem(R.string.label_shader_light3_name, ImageFilterLight3.class.getName(), true),
		new RendererItem(R.string.label_shader_light4_name, ImageFilterLight4.class.getName(), true),
		
		new RendererItem(R.string.label_shader_imitation_name, ImageFilterImitation.class.getName(), true),
		new RendererItem(R.string.label_shader_dahlia_name, ImageFilterDahlia.class.getName(), true),
		new RendererItem(R.string.label_shader_pink1_name, ImageFilterPink1.class.getName(), true),
		new RendererItem(R.string.label_shader_pink2_name, ImageFilterPink2.class.getName(), true),
		new RendererItem(R.string.label_shader_blue_name, ImageFilterBlue.class.getName(), true),
		new RendererItem(R.string.label_shader_yellow_name, ImageFilterYellow.class.getName(), true),
		new RendererItem(R.string.label_shader_goldfish1_name, ImageFilterGoldfish1.class.getName(), true),
		new RendererItem(R.string.label_shader_goldfish2_name, ImageFilterGoldfish2.class.getName(), true),
		new RendererItem(R.string.label_shader_jellyfish_name, ImageFilterJellyfish.class.getName(), true)
		// NOTE android index 11がデフォルトになっているため、新規Filterは配列の最後に追加すること
		
	};

	/**
	 * メニューを閉じるまでの時間(ms)
	 */
	private static final long DELAY_MENU_CLOSE = 3000;

	/**
	 * シェーダーのnormalのインデックス
	 */
	private static final int SHADER_NORMAL_INDEX = 11;

	// ----------------------------------------
	// member
	// ----------------------------------------
	private final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;

	private final String TAG = FilterActivity.class.getSimpleName();

	// local effect param names
	private final String KEY_RED_VALUE = "red_value";
	/**
	 * Red, green and blue are stored as raw progress, with 0 meaning unchanged; initSeekBar shows
	 * the RGB reset link whenever any of the three is non-zero.
	 */
	private final String KEY_GREEN_VALUE = "green_value";
	private final String KEY_BLUE_VALUE = "blue_value";
	/**
	 * Brightness, saturation and contrast are stored as raw seek-bar progress, with 100 as the
	 * unchanged value. The popup shows progress minus 100, and loadFilterParams halves the values
	 * before handing them to the renderer, so 100 becomes 50.
	 */
	private final String KEY_BRIGHTNESS_VALUE = "brightness_value";
	private final String KEY_SATURATION_VALUE = "saturation_value";
	private final String KEY_CONTRAST_VALUE = "contrast_value";
	/**
	 * Render type of a multi-mode filter, starting at 1 in initFilterParameters; changeShader
	 * writes the renderer's new type here after cycling it, and loadFilterParams copies it back
	 * onto a freshly created renderer.
	 */
	private final String KEY_RENDER_TYPE = "render_type";
	
	// View tag
	private final int VIEW_TAG_BACK_TO_CAMERA_BTN = 1001;
	/**
	 * Button and seek-bar tags start above 1000 because onClick treats any tag from 0 to 1000 as a
	 * SHADERS index from a thumbnail; a new tag must stay outside that range.
	 */
	private final int VIEW_TAG_SAVE_IMAGE_BTN = 1002;
	private final int VIEW_TAG_ROTATION_IMAGE_BTN = 1003;
	private final int VIEW_TAG_CHANGE_BSC_BTN = 1004;
	private final int VIEW_TAG_CHANGE_RGB_BTN = 1005;
	/**
	 * Seek-bar tags pick the branch in onProgressChanged and the analytics label in
	 * onStopTrackingTouch; they are constant expressions, which lets that switch use them as case
	 * labels.
	 */
	private final int VIEW_TAG_SEEK_BRIGHTNESS = 1006;
	private final int VIEW_TAG_SEEK_SATURATION = 1007;
	private final int VIEW_TAG_SEEK_CONTRAST = 1008;
	private final int VIEW_TAG_SEEK_RED = 1009;
	private final int VIEW_TAG_SEEK_GREEN = 1010;
	private final int VIEW_TAG_SEEK_BLUE = 1011;
	private final int VIEW_TAG_RESET_BSC = 1012;
	private final int VIEW_TAG_RESET_RGB = 1013;
	private final int VIEW_TAG_BLUR_IMAGE_BTN = 1014;
	private final int VIEW_TAG_BLUR_OFF_BTN = 1015;
	private final int VIEW_TAG_BLUR_CIRCLE_BTN = 1016;
	private final int VIEW_TAG_BLUR_LINER_BTN = 1017;

	/**
	 * Frame menu tags; onClick maps OFF, 1, 2 and 3 to the renderer's mAddFrameNo values 0 to 3
	 * and swaps the frame button image to match.
	 */
	private final int VIEW_TAG_FRAME_IMAGE_BTN = 1018;
	private final int VIEW_TAG_FRAME_OFF_BTN = 1019;
	private final int VIEW_TAG_FRAME_1_BTN = 1020;
	private final int VIEW_TAG_FRAME_2_BTN = 1021;
	private final int VIEW_TAG_FRAME_3_BTN = 1022;

	// thumbnail sizes
	private int THUMB_SIZE;
	/**
	 * Pixel sizes are computed from dp in onCreate (48, 8 and 20 dp for thumbnail size, padding
	 * and label height) and in initImageThumbView (15 dp top padding). The strip layout, the
	 * sliding frame position and the shine offsets are all derived from them, so they must stay
	 * consistent.
	 */
	private int THUMB_PADDING;
	private int THUMB_TEXT_HEIGHT;
	private int NEW_ICON_PADDING_TOP;

	/**
	 * Invisible until the first window focus scrolls it into place; its touch listener is this
	 * activity, which swallows touches while isScrollEnable is false.
	 */
	private HorizontalScrollView filterScrollView;
	// filter rows parent
	private LinearLayout footerLayout;
	
	// filter params をキャッシュ
	private SparseArray<HashMap<String, Integer>> filterPrameterMap;

	// rendererタイトルメッセージID（シェードの種類判定に使う）とサムネイルImageViewのマップ
	private SparseArray<ImageView> thumbsImageViews = new SparseArray<ImageView>();
	// フィルターのインデックスと選択状態のImageViewのマップ
	private SparseArray<ImageView> selectedImageViews = new SparseArray<ImageView>();
	// 選択時アニメーションのImageViewのマップ
	private SparseArray<ImageView> shiningImageViews = new SparseArray<ImageView>();
	// ----------------------------------------
	// Button
	// ----------------------------------------
	private ImageView backToCameraBtn;
	private ImageView saveImageBtn;
	private ImageView rotateImageBtn;
	private ImageView blurImageBtn;
	private ImageView frameImageBtn;
	private ImageView changeImageBtn;
	private ImageView changeRGBBtn;

	// other
	private final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT);

	/**
	 * Set in onCreate before the popup init methods, which inflate their layouts with it.
	 */
	private LayoutInflater inflater;
	/**
	 * Data URI of the launching intent; initGLSurfaceView hands its path to the renderer as the
	 * texture file.
	 */
	private Uri imageUri;
	/**
	 * BSC and RGB slider popups; both open at the bottom of the window above the filter strip and
	 * close when the image is tapped, through hideRGBHSVPopupWindowRunnable.
	 */
	private PopupWindow imageBSCPopupWindow;
	private PopupWindow imageRGBPopupWindow;
	private SeekBar brightnessSeekBar;
	private SeekBar saturationSeekBar;
	private SeekBar contrastSeekBar;
	private SeekBar redSeekBar;
	private SeekBar greenSeekBar;
	private SeekBar blueSeekBar;
	private TextView resetBSCText;
	private TextView resetRGBText;
	private TextView brightnessValue;
	private TextView saturationValue;
	private TextView contrastValue;
	private FrameLayout brightnessValueFrame;
	private FrameLayout saturationValueFrame;
	private FrameLayout contrastValueFrame;
	private FrameLayout redValueFrame;
	private FrameLayout greenValueFrame;
	private FrameLayout blueValueFrame;
	private TextView redValue;
	private TextView greenValue;
	private TextView blueValue;
	private OGLSurfaceView glSurfaceView;
	/**
	 * Holds the installed filter Renderer and the render mode (thumbnail, main or save); this
	 * activity is its completion listener, and the surface view draws a frame only when
	 * requestRender is called.
	 */
	private OGLRenderer glRenderer;
	/**
	 * Blur and frame menus drop down under their buttons and close after DELAY_MENU_CLOSE (3000
	 * ms) through the hide runnables, unless a choice or a second tap on the button closes them
	 * first.
	 */
	private PopupWindow imageBlurPopupWindow;
	private PopupWindow imageFramePopupWindow;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from renderer
	 * callbacks run there; it also carries the delayed menu auto-hide and the slide-end runnables.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Hidden by enableControllRunnable once a main render completes or fails.
	 */
	private ImageView blackImageView;
	/**
	 * Sized to one thumbnail in onCreate; animation() slides it from the old thumbnail to the new
	 * one and hides it afterwards.
	 */
	private ImageView waku; // フィルター選択枠
	private AppPref appPref;
	/**
	 * SHADERS index of the current selection. changeShader updates it only after the posted
	 * animations have started, so shiningAnimation still sees the previous index as its start.
	 */
	private int selectedFilterIndex;
	/**
	 * Declared true, but onCreate sets it to false before any click listener is attached.
	 * setEnableFilterScroll acts only when the requested state differs, so this flag must match
	 * whether the thumbnails currently have listeners.
	 */
	private boolean isScrollEnable = true;

	private Timer mFpsTimer;

	private Runnable mFpsRunnable;

	/**
	 * Makes the default scroll happen only on the first focus change after creation.
	 */
	private boolean isComeFromOnCreate = true;

	// 前回プログレス時のタイトルメッセージID（シェードの種類判定に使う）
	private int oldRendererTitleIdForProgress = -1;
	// 前回プログレス時のRenderType
	private int oldRendererRenderTypeForProgress = -1;
	// 前回完了時のタイトルメッセージID（シェードの種類判定に使う）
	private int oldRendererTitleIdForComplete = -1;
	// 前回完了時のRenderType
	private int oldRendererRenderTypeForComplete = -1;
	
	// フィルター加工中
	private boolean onProcessFilter = false;

	/**
	 * Overlay frame holding two shine images per thumbnail, separate from the strip items
	 * themselves.
	 */
	private FrameLayout thumbFrame;

	/**
	 * Rebuilt on each shiningAnimation call that has something to animate.
	 */
	private SequentialAnimationsRunner anim_runner;

	// アニメーショントラッカーの位置の変数
	private float oldToX = -1;

	/**
	 * Gate for analytics events from the main render callbacks. It is cleared while a seek bar is
	 * dragged, so each progress step does not log, and set again on release, reset, save and
	 * filter change.
	 */
	private boolean sendFilterGATracking = true;
	
	/**
	 * Set by rotation, blur, frame and blur-area edits so the next processing and completion
	 * events are logged regardless of the last-seen title/type; onCompletionMainImage clears it.
	 */
	private boolean sendFilterGATrackingForce = false;

	/**
	 * Set just before a reset moves the seek bars, so the onProgressChanged calls caused by
	 * setProgress clear the dedupe state; cleared on the next main-image completion.
	 */
	private boolean resetButtonPushed = false;

	// ポップアップ非表示のハンドラー
	private Runnable hideRGBHSVPopupWindowRunnable;

	// サムネイル作成完了時
	private Runnable changeMainRenderRunnable;

	// フィルター処理完了時
	private Runnable enableControllRunnable;

	/**
	 * Posted with DELAY_MENU_CLOSE when a menu opens and removed by the hide methods, so closing a
	 * menu cancels its pending timer.
	 */
	private Runnable hideBlurMenuRuunable;
	private Runnable hideFrameMenuRuunable;

	/**
	 * Read from the "filter_x3_count" preference; the first tap on a multi-mode filter clears it,
	 * persists false and shows dialog 14 once.
	 */
	private boolean firstX3FilterClick = true;

	/**
	 * Read from its preference in onCreate and written back as false after the thumbnails are
	 * built.
	 */
	private boolean showNewFilterIcon = true;

	/**
	 * 選択時アニメーションの画像
	 */
	private int[] drawables = new int[] { R.drawable.effect_ptn1,R.drawable.effect_ptn2,R.drawable.effect_ptn3,R.drawable.effect_ptn4,
									R.drawable.effect_ptn1,R.drawable.effect_ptn2,R.drawable.effect_ptn3,R.drawable.effect_ptn4};

	// ----------------------------------------
	// override Activity
	// ----------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_activity_layout);

		// setting
		appPref = new AppPref(getApplicationContext());
		// Both flags come from the "run" preference group and default to true when nothing is
		// stored yet.
		firstX3FilterClick = appPref.getBoolean("run", "filter_x3_count", true);
		showNewFilterIcon = appPref.getBoolean("run", "new_filter_icon_20130201", true);

		// thumbnail sizes
		THUMB_SIZE = CameranApp.dipToPx(getApplicationContext(), 48);
		THUMB_PADDING = CameranApp.dipToPx(getApplicationContext(), 8);
		THUMB_TEXT_HEIGHT = CameranApp.dipToPx(getApplicationContext(), 20);
		
		// inflater
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// container
		footerLayout = (LinearLayout) findViewById(R.id.filter_content_root_layout);
		// The sliding selection frame is one thumbnail square.
		waku = (ImageView) findViewById(R.id.imageWaku);
		waku.setLayoutParams(new FrameLayout.LayoutParams(THUMB_SIZE, THUMB_SIZE));
		filterScrollView = (HorizontalScrollView) findViewById(R.id.filter_content_root_scrollview);
		// Kept hidden until onWindowFocusChanged scrolls it to the default position, so the jump
		// is not visible.
		filterScrollView.setVisibility(View.INVISIBLE);
		filterScrollView.setOnTouchListener(this);
		// Strip touches are swallowed until every thumbnail is rendered and
		// changeMainRenderRunnable enables scrolling.
		isScrollEnable = false;

		blackImageView = (ImageView) findViewById(R.id.black_image);

		// 写真のUri取得
		imageUri = getImageUri(getIntent());

		// init popup window
		initBSCPopupWindow();
		initRGBPopupWindow();
		initBlurPopupWindow();
		initFramePopupWindow();

		// init
		initFilterParameters();
		// Order matters here. The popup init calls create the seek bars and reset links that
		// initSeekBar later updates, initFilterParameters must fill the per-filter map before any
		// changeShader, and initGLSurfaceView needs imageUri and queues the thumbnail renderers
		// whose callbacks fill the thumbnail views built next.
		initGLSurfaceView();
		initImageThumbView();
		initButton();
		// The runnables built here are the ones the renderer callbacks post to mHandler.
		initRunnables();
		
	}

	@Override
	protected void onStart() {
		Logger.d(TAG, "onStart");
		super.onStart();
		gaUtil.trackPageView("フィルター編集画面");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Logger.d(TAG, "onWindowFocusChanged");
		super.onWindowFocusChanged(hasFocus);
		// Only the width is read; the preview is treated as square, and the size is only logged.
		final int width = glSurfaceView.getWidth();
		final int height = width;
		Logger.i(TAG, "onWindowFocusChanged %dx%d", width, height);

		// scroll view init
		if (isComeFromOnCreate) {
			// The scroll needs a laid-out strip, so it is applied on the first window focus
			// change, and only then is the strip shown.
			filterScrollView.scrollTo(getDefaultScrollPosition(), filterScrollView.getTop());
			filterScrollView.setVisibility(View.VISIBLE);
			isComeFromOnCreate = false;
		}
	}

	@Override
	protected void onResume() {
		Logger.d(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Logger.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Logger.d(TAG, "onStop");
		dismissProgress();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Logger.d(TAG, "onDestroy");

		// Closes the slider popups without logging, then the menus, and drops any pending
		// auto-hide callbacks so they cannot run after destruction.
		hideHSVPopupWindow(false);
		hideRGBPopupWindow(false);

		hideBlurPopupWindow();
		hideFramePopupWindow();

		imageBSCPopupWindow = null;
		imageRGBPopupWindow = null;

		mHandler.removeCallbacks(hideBlurMenuRuunable);
		mHandler.removeCallbacks(hideFrameMenuRuunable);

		imageBlurPopupWindow = null;
		imageFramePopupWindow = null;

		// Releases the renderer before the activity is torn down.
		glRenderer.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Logger.d(TAG, "dispatchKeyEvent event:%s", event);
		// Every key-up is consumed, and only back shows the confirm dialog. Any other action
		// returns false without calling super, so key-down events are not dispatched further from
		// here.
		boolean dispatch = true;
		int action = event.getAction();
		if (action == KeyEvent.ACTION_UP) {
			int code = event.getKeyCode();
			if (code == KeyEvent.KEYCODE_BACK) {
				showDialog(13);
			}
		} else {
			dispatch = false;
		}
		return dispatch;
	}

	// ----------------------------------------
	// implements OnClickListener
	// ----------------------------------------
	@Override
	public void onClick(View v) {
		// Each view routed here carries an Integer tag: either a button or seek tag above 1000, or
		// a thumbnail's SHADERS index.
		int viewtag = (Integer) v.getTag();
		Logger.d(TAG, "onClick viewtag:%s", viewtag);
		if (viewtag == VIEW_TAG_BACK_TO_CAMERA_BTN) {
			// カメラ画面に戻るボタン押下
			gaUtil.trackEvent("フィルター編集画面", "再撮影ボタン", "再撮影ボタン", -1);
			showDialog(13);
		} else if (viewtag == VIEW_TAG_BLUR_IMAGE_BTN) {
			// ブラーボタン押下
			gaUtil.trackEvent("フィルター編集画面", "ぼかしボタン", "ぼかしメニューボタンタップ", -1);
			// A second tap on the blur button closes the open menu; otherwise the menu opens under
			// the button, shifted up 20 px, and its auto-hide is scheduled.
			if (imageBlurPopupWindow != null && imageBlurPopupWindow.isShowing()) {
				hideBlurPopupWindow();
			} else {
				imageBlurPopupWindow.showAsDropDown(blurImageBtn, 0, -20);
				mHandler.postDelayed(hideBlurMenuRuunable, DELAY_MENU_CLOSE);
			}
		} else if (viewtag == VIEW_TAG_BLUR_OFF_BTN
				|| viewtag == VIEW_TAG_BLUR_CIRCLE_BTN
				|| viewtag == VIEW_TAG_BLUR_LINER_BTN) {
			// ブラー種類ボタン押下
			if (viewtag == VIEW_TAG_BLUR_OFF_BTN) {
				gaUtil.trackEvent("フィルター編集画面", "ぼかしボタン", "ぼかしOFFタップ", -1);
				// Blur mode 0 is off, 1 is circular and 2 is linear; the button image shows the
				// chosen mode.
				glRenderer.setBlurMode(0);
				blurImageBtn.setImageResource(R.drawable.selector_btn_filter_blur_off);
			} else if (viewtag == VIEW_TAG_BLUR_CIRCLE_BTN) {
				gaUtil.trackEvent("フィルター編集画面", "ぼかしボタン", "円形ぼかしタップ", -1);
				glRenderer.setBlurMode(1);
				blurImageBtn.setImageResource(R.drawable.selector_btn_filter_blur_circle);
			} else if (viewtag == VIEW_TAG_BLUR_LINER_BTN) {
				gaUtil.trackEvent("フィルター編集画面", "ぼかしボタン", "線形ぼかしタップ", -1);
				glRenderer.setBlurMode(2);
				blurImageBtn.setImageResource(R.drawable.selector_btn_filter_blur_liner);
			}
			// Forces the next processing and completion events to be logged, then redraws and
			// closes the menu; the frame choices below follow the same path.
			sendFilterGATrackingForce = true;
			glSurfaceView.requestRender();
			hideBlurPopupWindow();
		} else if (viewtag == VIEW_TAG_FRAME_IMAGE_BTN) {
			gaUtil.trackEvent("フィルター編集画面", "フレームボタン", "フレームメニューボタンタップ", -1);
			if (imageFramePopupWindow != null && imageFramePopupWindow.isShowing()) {
				hideFramePopupWindow();
			} else {
				imageFramePopupWindow.showAsDropDown(frameImageBtn, 0, -20);
				mHandler.postDelayed(hideFrameMenuRuunable, DELAY_MENU_CLOSE);
			}
		} else if (viewtag == VIEW_TAG_FRAME_OFF_BTN
				|| viewtag == VIEW_TAG_FRAME_1_BTN
				|| viewtag == VIEW_TAG_FRAME_2_BTN
				|| viewtag == VIEW_TAG_FRAME_3_BTN) {
			
			if (viewtag == VIEW_TAG_FRAME_OFF_BTN) {
				gaUtil.trackEvent("フィルター編集画面", "フレームボタン", "OFF", -1);
				glRenderer.mAddFrameNo = 0;
				frameImageBtn.setImageResource(R.drawable.btn_frame_off);
			} else if (viewtag == VIEW_TAG_FRAME_1_BTN) {
				gaUtil.trackEvent("フィルター編集画面", "フレームボタン", "ON:1", -1);
				glRenderer.mAddFrameNo = 1;
				frameImageBtn.setImageResource(R.drawable.selector_btn_filter_frame_black);
			} else if (viewtag == VIEW_TAG_FRAME_2_BTN) {
				gaUtil.trackEvent("フィルター編集画面", "フレームボタン", "ON:2", -1);
				glRenderer.mAddFrameNo = 2;
				frameImageBtn.setImageResource(R.drawable.selector_btn_filter_frame_gray);
			} else if (viewtag == VIEW_TAG_FRAME_3_BTN) {
				gaUtil.trackEvent("フィルター編集画面", "フレームボタン", "ON:3", -1);
				glRenderer.mAddFrameNo = 3;
				frameImageBtn.setImageResource(R.drawable.selector_btn_filter_frame_style);
			}
			sendFilterGATrackingForce = true;
			glSurfaceView.requestRender();
			hideFramePopupWindow();

		} else if (viewtag == VIEW_TAG_SAVE_IMAGE_BTN) {
			// 保存ボタン押下
			gaUtil.trackEvent("フィルター編集画面", "保存", "保存ボタンタップ", -1);
			Logger.d(TAG, "SaveImageButton clicked");
			// Shows progress, switches to save-size rendering and redraws; the finished bitmap
			// arrives in onCompletionSaveImage.
			showProgress();
			// 保存サイズのレンダリング
			glRenderer.setRenderMode(OGLRenderer.MODE_SAVE_RENDER);
			sendFilterGATracking = true;
			glSurfaceView.requestRender();

		} else if (viewtag == VIEW_TAG_ROTATION_IMAGE_BTN) {
			// 回転ボタン押下
			gaUtil.trackEvent("フィルター編集画面", "回転ボタンタップ", "回転ボタンタップ", -1);
			Logger.d(TAG, "RotationImageButton clicked");
			changeRotation();
		} else if (viewtag == VIEW_TAG_CHANGE_BSC_BTN) {
			// BSCボタン押下
			gaUtil.trackEvent("フィルター編集画面", "HSVスライダーボタン", "HSVスライダーボタン表示", -1);
			Logger.d(TAG, "ChangeImageButton clicked");
			// The BSC and RGB buttons are hidden while a slider popup is open; tapping the image
			// closes the popups and shows the buttons again.
			hideChangeImageButton(true);
			// Anchored to the bottom of the window and lifted by the strip's height, so the popup
			// sits above the filter strip.
			imageBSCPopupWindow.showAtLocation(filterScrollView,
					Gravity.BOTTOM, 0,
					filterScrollView.getHeight());
				

		} else if (viewtag == VIEW_TAG_CHANGE_RGB_BTN) {
			// RGBボタン押下
			gaUtil.trackEvent("フィルター編集画面", "RGBスライダーボタン", "RGBスライダーボタン表示", -1);
			Logger.d(TAG, "ChangeRGBButton clicked");
			hideChangeImageButton(true);
			imageRGBPopupWindow.showAtLocation(filterScrollView,
					Gravity.BOTTOM, 0,
					filterScrollView.getHeight());
			

		} else if (viewtag == VIEW_TAG_RESET_BSC) {
			// BSCリセット押下
			gaUtil.trackEvent("フィルター編集画面", "HSVスライダーボタン", "HSVスライダーボタンリセット", -1);
			// Set before setProgress, because setProgress calls onProgressChanged for each bar
			// whose value changes, and that handler reads this flag.
			resetButtonPushed = true;
			brightnessSeekBar.setProgress(100);
			saturationSeekBar.setProgress(100);
			contrastSeekBar.setProgress(100);
			Renderer newRenderer = glRenderer.getRenderer();
			HashMap<String, Integer> filterPrameterMap_ = filterPrameterMap
					.get(newRenderer.mTitleId);
			// Also written directly, because a bar already at 100 gets no change callback.
			filterPrameterMap_.put(KEY_BRIGHTNESS_VALUE, 100);
			filterPrameterMap_.put(KEY_SATURATION_VALUE, 100);
			filterPrameterMap_.put(KEY_CONTRAST_VALUE, 100);
			brightnessValueFrame.setVisibility(View.INVISIBLE);
			saturationValueFrame.setVisibility(View.INVISIBLE);
			contrastValueFrame.setVisibility(View.INVISIBLE);
			// Hides the reset link that was just tapped.
			v.setVisibility(View.INVISIBLE);
			


		} else if (viewtag == VIEW_TAG_RESET_RGB) {
			// RGBリセット押下
			gaUtil.trackEvent("フィルター編集画面", "RGBスライダーボタン", "RGBスライダーボタンリセット", -1);
			resetButtonPushed = true;
			redSeekBar.setProgress(0);
			greenSeekBar.setProgress(0);
			blueSeekBar.setProgress(0);
			Renderer newRenderer = glRenderer.getRenderer();
			HashMap<String, Integer> filterPrameterMap_ = filterPrameterMap
					.get(newRenderer.mTitleId);
			// Same as the BSC reset, with 0 as the neutral RGB value.
			filterPrameterMap_.put(KEY_RED_VALUE, 0);
			filterPrameterMap_.put(KEY_GREEN_VALUE, 0);
			filterPrameterMap_.put(KEY_BLUE_VALUE, 0);
			redValueFrame.setVisibility(View.INVISIBLE);
			greenValueFrame.setVisibility(View.INVISIBLE);
			blueValueFrame.setVisibility(View.INVISIBLE);
			v.setVisibility(View.INVISIBLE);

		} else if (viewtag >= 0 && viewtag <= 1000) {
			// サムネイル押下（タグはSHADERSのインデックス）
			try {
				Logger.d(TAG, "ShaderChangeImage clicked");
				// With forceRender false, tapping the selected filter again either does nothing or
				// cycles its render type; requestRender true asks for a redraw.
				changeShader(viewtag, false, true);
			} catch (Exception e) {
				Logger.e(TAG, "error:%s", e.getMessage());
				// Any exception from the switch ends in a toast instead of propagating.
				ToastUtil.showToast(getApplicationContext(), "シェーダを生成できませんでした");
			}

		} else {
			Logger.w(TAG, "unknown clicked");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 100 is the share screen started after a save; cancelling there opens the
		// camera and closes this screen.
		super.onActivityResult(requestCode, resultCode, data);
		// 共有画面からキャンセルで戻った場合はカメラ画面へ
		if (requestCode == 100 && resultCode == RESULT_CANCELED) {
			startActivity(new Intent(getApplicationContext(), CameraActivity.class));
			finish();
		}
	}

	// ----------------------------------------
	// implements OnTouchListener
	// ----------------------------------------
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ScrollView not touch when false
		return !isScrollEnable;
	}

	// ----------------------------------------
	// implements OnSeekBarChangeListener
	// ----------------------------------------
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// Called for user drags and for programmatic setProgress from resets and initSeekBar; the
		// value is stored in the map of the installed renderer, looked up by its title id.
		int seekBarTag = (Integer) seekBar.getTag();
		Logger.d(TAG,
				"onProgressChanged seekBarTag:%d progress:%d fromUser:%s",
				seekBarTag, progress, fromUser);
		Renderer newRenderer = glRenderer.getRenderer();
		HashMap<String, Integer> filterPrameterMap_ = filterPrameterMap
				.get(newRenderer.mTitleId);

		// BSC labels show the offset from neutral, so progress 130 reads "30" and 70 reads "-30";
		// RGB labels show the progress as is.
		String strProgressBSC = String.valueOf(progress - 100);
		String strProgressRGB = String.valueOf(progress);
		// Horizontal offset of the value bubble: progress times 0.83 times the display density, so
		// progress 100 at density 2.0 gives 166 px. RGB bubbles use twice this offset.
		int intX = (int) (progress * 0.83 * CameranApp.DISPLAY_DENSITY_ACT);

		if (seekBarTag == VIEW_TAG_SEEK_BRIGHTNESS) {
			brightnessValue.setText(strProgressBSC);
			brightnessValueFrame.setVisibility(View.VISIBLE);
			// One shared LayoutParams instance gets new margins and is reapplied to whichever
			// bubble is moving.
			layoutParams.setMargins(intX, 0, 0, 0);
			brightnessValueFrame.setLayoutParams(layoutParams);

			filterPrameterMap_.put(KEY_BRIGHTNESS_VALUE, progress);

		} else if (seekBarTag == VIEW_TAG_SEEK_SATURATION) {
			saturationValue.setText(strProgressBSC);
			saturationValueFrame.setVisibility(View.VISIBLE);
			layoutParams.setMargins(intX, 0, 0, 0);
			saturationValueFrame.setLayoutParams(layoutParams);

			filterPrameterMap_.put(KEY_SATURATION_VALUE, progress);

		} else if (seekBarTag == VIEW_TAG_SEEK_CONTRAST) {
			contrastValue.setText(strProgressBSC);
			contrastValueFrame.setVisibility(View.VISIBLE);
			layoutParams.setMargins(intX, 0, 0, 0);
			contrastValueFrame.setLayoutParams(layoutParams);

			filterPrameterMap_.put(KEY_CONTRAST_VALUE, progress);

		} else if (seekBarTag == VIEW_TAG_SEEK_RED) {
			redValue.setText(strProgressRGB);
			redValueFrame.setVisibility(View.VISIBLE);
			layoutParams.setMargins(intX * 2, 0, 0, 0);
			redValueFrame.setLayoutParams(layoutParams);

			filterPrameterMap_.put(KEY_RED_VALUE, progress);
		} else if (seekBarTag == VIEW_TAG_SEEK_GREEN) {
			greenValue.setText(strProgressRGB);
			greenValueFrame.setVisibility(View.VISIBLE);
			layoutParams.setMargins(intX * 2, 0, 0, 0);
			greenValueFrame.setLayoutParams(layoutParams);

			filterPrameterMap_.put(KEY_GREEN_VALUE, progress);
		} else if (seekBarTag == VIEW_TAG_SEEK_BLUE) {
			blueValue.setText(strProgressRGB);
			blueValueFrame.setVisibility(View.VISIBLE);
			layoutParams.setMargins(intX * 2, 0, 0, 0);
			blueValueFrame.setLayoutParams(layoutParams);

			filterPrameterMap_.put(KEY_BLUE_VALUE, progress);
		} else {
			Logger.w(TAG, "onProgressChanged unknown tag:%d", seekBarTag);
			return;
		}

		// Re-applies the map to all six bars, which already hold these values, so this causes no
		// further progress changes; it also updates the reset links before loadFilterParams pushes
		// the values to the renderer.
		initSeekBar(filterPrameterMap_);
		loadFilterParams(newRenderer, filterPrameterMap_);

		// After a reset, logging is re-enabled and the last-seen title/type pairs are cleared so
		// the resulting render is logged once; during an ordinary drag, logging stays off.
		if (resetButtonPushed) {
			sendFilterGATracking = true;
			oldRendererTitleIdForProgress = -1;
			oldRendererRenderTypeForProgress = -1;

			oldRendererTitleIdForComplete = -1;
			oldRendererRenderTypeForComplete = -1;
		} else {
			sendFilterGATracking = false;
		}

		glSurfaceView.requestRender();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Logger.d(TAG, "onStartTrackingTouch seekBar:%s", seekBar);

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Logs which slider was adjusted, then re-enables logging and clears the last-seen pairs,
		// so the render after the drag ends produces one processing event and one completion
		// event.
		int seekBarTag = (Integer) seekBar.getTag();
		Logger.d(TAG, "onStopTrackingTouch seekBar:%d", seekBarTag);
		switch (seekBarTag) {
			// GA
			case VIEW_TAG_SEEK_RED:
				gaUtil.trackEvent("フィルター編集画面", "RGB調整", "赤", -1);
				break;
			case VIEW_TAG_SEEK_GREEN:
				gaUtil.trackEvent("フィルター編集画面", "RGB調整", "緑", -1);
				break;
			case VIEW_TAG_SEEK_BLUE:
				gaUtil.trackEvent("フィルター編集画面", "RGB調整", "青", -1);
				break;
			case VIEW_TAG_SEEK_BRIGHTNESS:
				gaUtil.trackEvent("フィルター編集画面", "HSV調整", "明るさ", -1);
				break;
			case VIEW_TAG_SEEK_SATURATION:
				gaUtil.trackEvent("フィルター編集画面", "HSV調整", "彩度", -1);
				break;
			case VIEW_TAG_SEEK_CONTRAST:
				gaUtil.trackEvent("フィルター編集画面", "HSV調整", "コントラスト", -1);
				break;
			default:
				break;
		}
		
		sendFilterGATracking = true;
		oldRendererTitleIdForProgress = -1;
		oldRendererRenderTypeForProgress = -1;

		oldRendererTitleIdForComplete = -1;
		oldRendererRenderTypeForComplete = -1;

		glSurfaceView.requestRender();

		// action
		setVisibleSeekBarValue(View.INVISIBLE);

	}

	// ----------------------------------------
	// implements SurfaceViewOnClickListener
	// ----------------------------------------
	@Override
	public void onClickSurfaceView() {
		Logger.d(TAG, "onClickSurfaceView");

		// Posted rather than run directly, so the popups are dismissed on the handler's thread.
		mHandler.post(hideRGBHSVPopupWindowRunnable);
	}

	// ----------------------------------------
	// implements ImageOnCompletionListener
	// ----------------------------------------
	@Override
	public void onCompletionThumb(final int titleId, final Bitmap bp) {

		// The bitmap is set through mHandler; titleId selects the thumbnail, and an id with no
		// thumbnail is skipped.
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				ImageView thumbView = thumbsImageViews.get(titleId);
				if (thumbView != null) {
					try {

						Logger.d(TAG,
								"onCompletionThumbnail setImageBitmap titleId:%d ",
								titleId);
						thumbView.setImageBitmap(bp);
					} catch (Exception e) {
						Logger.e(TAG, "onCompletionThumb %s", e.getMessage());
					}
				}

			}

		});

	}

	@Override
	public void onCompletionThumbAll() {

		// All thumbnails are done: the posted runnable installs the normal filter, resizes the
		// surface for the main render and unlocks the strip.
		mHandler.post(changeMainRenderRunnable);

	}

	@Override
	public void onErrorThumb(int titleId, String msg) {

		// Only non-empty messages are logged; the label joins device model, SDK level, app
		// version, filter name and the message.
		if (StringUtil.isNotEmpty(msg)) {
			gaUtil.trackEvent(
					"フィルター編集画面",
					"描画失敗（サムネイル）",
					String.format("%s:%d:%s %s:%s", Build.MODEL,
							Integer.parseInt(Build.VERSION.SDK),
							getVersionName(), getString(titleId), msg), -1);
		}

	}

	@Override
	public void onProcessMainImage(final int titleId, final int renderType) {
		// 同一のフィルター加工イベントは一回しか送らない
		if (sendFilterGATrackingForce && !onProcessFilter) {
			// Forced branch: a rotation, blur or frame change logs one processing event and
			// records this title/type, and onProcessFilter blocks another processing event until
			// completion.
			Logger.d(TAG,"aaa force:%s process:%s",sendFilterGATrackingForce,onProcessFilter);
			gaUtil.trackEvent("フィルター編集画面",
					"フィルター加工中",
					String.format("%s:type%d:", getString(titleId), renderType),
					-1);
			onProcessFilter = true;
			oldRendererTitleIdForProgress = titleId;
			oldRendererRenderTypeForProgress = renderType;
		} else if (oldRendererTitleIdForProgress != titleId
				|| oldRendererRenderTypeForProgress != renderType) {
			// In this branch the new pair is recorded every time, but it is logged only when
			// logging is on and no processing event is outstanding. During a drag,
			// sendFilterGATracking is false, so the pair is recorded silently.
			if (sendFilterGATracking && !onProcessFilter) {
				gaUtil.trackEvent("フィルター編集画面",
						"フィルター加工中",
						String.format("%s:type%d:", getString(titleId), renderType),
						-1);
			}
			onProcessFilter = true;
			oldRendererTitleIdForProgress = titleId;
			oldRendererRenderTypeForProgress = renderType;

		}

	}

	@Override
	public void onProcessMainImageGaussianBlur() {
		glSurfaceView.requestRender();
	}

	@Override
	public void onCompletionMainImage(int titleId, int renderType) {
		// A forced change logs one save event and clears the force flag. Otherwise, a completion
		// is logged only if it matches the last recorded processing pair, differs from the last
		// completed pair and logging is on.
		if (sendFilterGATrackingForce) {
			gaUtil.trackEvent("フィルター編集画面",
					"フィルター保存",
					String.format("%s:type%d:", getString(titleId), renderType),
					-1);

			sendFilterGATrackingForce = false;
			oldRendererTitleIdForComplete = titleId;
			oldRendererRenderTypeForComplete = renderType;
			onProcessFilter = false;
		} else if (oldRendererTitleIdForProgress == titleId
				&& oldRendererRenderTypeForProgress == renderType) {

			if ((oldRendererTitleIdForComplete != titleId || oldRendererRenderTypeForComplete != renderType)
					&& sendFilterGATracking) {
				gaUtil.trackEvent("フィルター編集画面",
						"フィルター保存",
						String.format("%s:type%d:", getString(titleId), renderType),
						-1);
			}

			// Recording the completed pair means a repeat render of the same filter and type
			// completes without another event.
			oldRendererTitleIdForComplete = titleId;
			oldRendererRenderTypeForComplete = renderType;
			onProcessFilter = false;

		}
		// The reset pass ends with this completion.
		if (resetButtonPushed) {
			resetButtonPushed = false;
		}
		// Re-enables the strip and buttons and hides the black cover; after the first main render
		// this is what first unlocks the buttons.
		mHandler.post(enableControllRunnable);
	}

	@Override
	public void onCompletionMainImageGaussianFadeOnce() {
	}

	@Override
	public void onCompletionSaveImage(Bitmap bp) {
		Logger.d(TAG, "onCompletionSaveImage");

		String filepath = StorageUtil.createAppDefaultFilepath();
		try {
			// On success the progress dialog shown on the save tap is dismissed in onStop; a false
			// result dismisses it here and tells the user.
			if (StorageUtil.saveJpgFileAndAddGallery(this, filepath, bp)) {
				// go to share
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), ShareActivity.class);
				intent.putExtra("filepath", filepath);
				// When the activity was launched for ACTION_IMAGE_CAPTURE, the share screen gets the
				// request and answers the caller in this screen's place. Otherwise it starts with
				// request code 100, so cancelling there leads back to the camera through
				// onActivityResult.
				if (MediaStore.ACTION_IMAGE_CAPTURE
						.equals(getIntent().getAction())) {
					intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE).putExtras(getIntent())
							.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					startActivity(intent);
					finish();
				} else {
					startActivityForResult(intent, 100);
				}

				// if ok
				Renderer newRenderer = glRenderer.getRenderer();
				gaUtil.trackEvent(
						"フィルター編集画面",
						"保存",
						String.format("保存できた:%s:type%d:",
								getString(newRenderer.mTitleId),
								newRenderer.mRenderType), -1);

				MTLUserLogger.getInstance(getApplicationContext())
						.stampAsync("11");
			} else {
				// if ng
				Logger.e(TAG, "failed to save image");
				// Failure handling is posted so the progress dialog and toast are handled on the
				// handler's thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dismissProgress();
						ToastUtil.showToast(getApplicationContext(), getString(R.string.msg_camera_capture_save_err));
					}
				});
			}
		} catch (Exception e) {
			// An exception here is logged and tracked by class name only.
			Logger.e(TAG, "onCompletionSaveImage error:%s message:%s", e
					.getClass().getName(), e.getMessage());
			gaUtil.trackEvent(
					"フィルター編集画面",
					"保存",
					String.format("エラー:%s:",
							e.getClass().getName()), -1);
		}
	}

	@Override
	public void onErrorMainImage(int titleId, int renderType, String msg) {
		if (StringUtil.isNotEmpty(msg)) {
			gaUtil.trackEvent(
					"フィルター編集画面",
					"描画失敗（メイン）",
					String.format("%s:%d:%s %s:%s", Build.MODEL,
							Integer.parseInt(Build.VERSION.SDK),
							getVersionName(), getString(titleId), msg), -1);
		}
		// Controls are re-enabled after a failed render just as after a successful one, so the
		// screen does not stay locked.
		mHandler.post(enableControllRunnable);
	}

	// ----------------------------------------
	// implements AnimationListener
	// ----------------------------------------
	@Override
	public void onAnimationEnd(Animation animation) {
		Logger.d(TAG, "onAnimationEnd");

		// Ends the slide by hiding the moving frame and showing the static frame for
		// selectedFilterIndex, which changeShader has already updated by the time the 200 ms
		// animation finishes.
		waku.setVisibility(View.INVISIBLE);
		selectedImageViews.get(selectedFilterIndex).setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		Logger.d(TAG, "onAnimationRepeat");
	}

	@Override
	public void onAnimationStart(Animation animation) {
		Logger.d(TAG, "onAnimationStart");

	}

	@Override
	public void onLeaveBlurEdit(boolean move, boolean sizeChange) {
		// Logs moves and resizes separately, then forces the next render to be logged.
		if (move) {
			gaUtil.trackEvent("フィルター編集画面",
					"ぼかし調整",
					"ぼかし移動", -1);
		}
		if (sizeChange) {
			gaUtil.trackEvent("フィルター編集画面",
					"ぼかし調整",
					"ぼかし拡縮", -1);
		}
		sendFilterGATrackingForce = true;
	}

	// ----------------------------------------
	// Dialog
	// ----------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 13 confirms going back to the camera, 14 explains multi-mode filters and 15 shows
		// the release-filter message; any other id returns the superclass result.
		Dialog dialog = super.onCreateDialog(id);

		if (13 == id) {

			// カメラ画面に戻る
			dialog = new AlertDialog.Builder(FilterActivity.this).setMessage(
					R.string.msg_camera_run).setPositiveButton(
					R.string.label_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// OK starts the camera screen and finishes this one; cancel only
							// closes the dialog.
							startActivity(new Intent(getApplicationContext(),
									CameraActivity.class));
							finish();
						}

					}).setNegativeButton(R.string.label_cancel, null).create();

		} else if (14 == id) {

			// x3フィルターの説明
			dialog = new AlertDialog.Builder(FilterActivity.this).setMessage(
					R.string.msg_filter_x3_desc).setPositiveButton(
					R.string.label_ok, null).create();

		} else if (15 == id) {
			dialog = new AlertDialog.Builder(FilterActivity.this).setMessage(
					R.string.msg_release_filter).setPositiveButton(
					R.string.label_ok, null).create();

		}

		return dialog;

	}

	// ----------------------------------------
	// public
	// ----------------------------------------
	/**
	 * ポップアップ表示状態を取得
	 * 
	 * @return いずれかのポップアップが表示中ならtrue
	 */
	public boolean isPopupWindowShow() {
		// True if any of the four popups is showing; the null checks keep this valid after
		// onDestroy clears the fields.
		return ((imageBSCPopupWindow != null && imageBSCPopupWindow.isShowing())
				|| (imageRGBPopupWindow != null && imageRGBPopupWindow
						.isShowing())
				|| (imageBlurPopupWindow != null && imageBlurPopupWindow
						.isShowing()) 
				|| (imageFramePopupWindow != null && imageFramePopupWindow
						.isShowing()) ); 
	}

	// ----------------------------------------
	// private
	// ----------------------------------------
	/**
	 * シェーダーを切り替える
	 * 
	 * @param seq SHADERSのインデックス
	 * @param forceRender 同じシェーダーでも作り直す
	 * @param requestRender 描画を要求する
	 */
	private void changeShader(int seq, boolean forceRender, boolean requestRender) throws Exception {

		// The first tap on any multi-mode filter shows the explanation dialog once and persists
		// that it was shown.
		if (SHADERS[seq].mHasOtherRenderMode && firstX3FilterClick) {
			firstX3FilterClick = false;
			appPref.setBoolean("run", "filter_x3_count", firstX3FilterClick, true);
			showDialog(14);
		}

		// get next renderer
		RendererItem newShader = SHADERS[seq];
		// The renderer is created before the same-filter check, so it is built even when the
		// branch below discards it; createRenderer returns null if reflection fails.
		Renderer newRenderer = createRenderer(newShader);

		// シェードが変更されていない場合は3Dモード等が設定されている可能性があるからレンダーを切り替えるのみ実施
		Renderer oldRenderer = glRenderer.getRenderer();

		// Same filter tapped again without force: a single-mode filter returns with no redraw or
		// animation, while a multi-mode filter cycles the installed renderer's render type and
		// stores the new type in that filter's map.
		if (oldRenderer != null && newShader.mTitleId == oldRenderer.mTitleId && !forceRender) {

			if (!newShader.mHasOtherRenderMode) {
				Logger.d(TAG, "same filter selected");
				return;
			}

			// レンダータイプを切り替え
			oldRenderer.changeRenderType();

			// 設定を保存
			HashMap<String, Integer> filterPrameterMap_ = filterPrameterMap.get(oldRenderer.mTitleId);
			filterPrameterMap_.put(KEY_RENDER_TYPE, oldRenderer.mRenderType);
		} else {
			// Switching filters replaces the renderer. The stored parameters, including render
			// type, are loaded into it before it is added, and the bars are set from the same map
			// with their bubbles hidden.
			glRenderer.removeRenderer();
			Logger.d(TAG, "changeShader key:%d", newShader.mTitleId);
			HashMap<String, Integer> filterPrameterMap_ = filterPrameterMap
					.get(newShader.mTitleId);
			loadFilterParams(newRenderer, filterPrameterMap_);
			glRenderer.addRenderer(newRenderer);
			initSeekBar(filterPrameterMap_);
			setVisibleSeekBarValue(View.INVISIBLE);
		}

		// Both branches end in main render mode, re-enable logging and redraw if asked.
		glRenderer.setRenderMode(OGLRenderer.MODE_MAIN_RENDER);
		
		sendFilterGATracking = true;
		
		if (requestRender) {
			glSurfaceView.requestRender();
		}

		// The animations are posted. shiningAnimation and animation both run before
		// selectedFilterIndex changes, so they see the previous selection and the previous slide
		// position.
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				shiningAnimation(seq);
				animation(seq);
				selectedFilterIndex = seq;
			}
		});
	}

	/**
	 * フィルター選択時のアニメーション
	 * 
	 * @param seq
	 */
	private void animation(final int seq) {

		Logger.d(TAG, "[START]animation seq:%d", seq);

		// Left edge of thumbnail seq in strip coordinates. The first item's extra left padding
		// plus each item's own left padding give 2 * THUMB_PADDING, then one item width
		// (THUMB_SIZE + 2 * THUMB_PADDING) is added per index. With 8 px padding and 48 px
		// thumbnails, seq 11 gives 16 + 64 * 11 = 720.
		float toX = THUMB_PADDING * 2 + (THUMB_SIZE + THUMB_PADDING * 2) * seq;

		// The first call, from the initial normal selection, only records the position; later
		// calls slide waku from the old position over 200 ms.
		if (oldToX != -1) {
			final long DURATION = 200;

			float fromX = oldToX;
			TranslateAnimation animation = new TranslateAnimation(fromX, toX, NEW_ICON_PADDING_TOP, NEW_ICON_PADDING_TOP);
			oldToX = toX;
			animation.setDuration(DURATION);
			animation.setAnimationListener(this);

			// 他のViewを非表示
			for (int i = 0; i < selectedImageViews.size(); i++) {
				selectedImageViews.get(i).setVisibility(View.INVISIBLE);
			}

			// With every static frame just hidden, waku alone shows the selection while it slides;
			// the target's frame reappears when the slide ends.
			waku.setVisibility(View.VISIBLE);
			// Ends the slide after DURATION for this seq, alongside onAnimationEnd, which does the
			// same for selectedFilterIndex.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					waku.clearAnimation();
					waku.setVisibility(View.INVISIBLE);
					selectedImageViews.get(seq).setVisibility(View.VISIBLE);
				}
			}, DURATION);
			waku.startAnimation(animation);

			// 移動方向と位置に応じてスクロールビューを1px往復させる
			boolean moveRight = (fromX - toX) <= 0;
			if (moveRight) {
				if (fromX > filterScrollView.getWidth()) {
					filterScrollView.scrollBy(-1, 0);
					filterScrollView.scrollBy(1, 0);
				} else {
					filterScrollView.scrollBy(1, 0);
					filterScrollView.scrollBy(-1, 0);
				}
			} else {
				if (fromX < filterScrollView.getChildAt(0).getWidth()
						- filterScrollView.getWidth()) {
					filterScrollView.scrollBy(1, 0);
					filterScrollView.scrollBy(-1, 0);
				} else {
					filterScrollView.scrollBy(-1, 0);
					filterScrollView.scrollBy(1, 0);
				}

			}
			Logger.d(TAG, "[END]animation");
		} else {
			oldToX = toX;
		}
	}

	/**
	 * フィルター選択時の光るアニメーション
	 * 
	 * @param seq
	 */
	private void shiningAnimation(final int seq) {

		// Does nothing before the first selection has set oldToX, or when the same index is chosen
		// again; start is the previous selection because selectedFilterIndex has not been updated
		// yet.
		if (oldToX != -1) {
			int start = selectedFilterIndex;
			int end = seq;
			if (start == end) {
				// 一緒なら何もしない
				return;
			}

			final float padding = THUMB_PADDING * 2;
			final float y = 10 * CameranApp.DISPLAY_DENSITY_ACT;
			anim_runner = new SequentialAnimationsRunner(this);

			// ランダムにシャッフル
			shuffleDrawables(drawables);

			// 逆方向のモーションなら逆に
			int number = (end - start >= 0) ? 1 : -1;

			// Number of thumbnails between the old and new selection; number is +1 for a move
			// right and -1 for a move left.
			int count = Math.abs(start - end);

			// 最大5個
			if (count > 5) {
				// At most five thumbnails shine, ending near the new selection: a move from 0 to
				// 20 gives start 15, and a move from 20 to 0 gives start 5, each with count 5.
				start += (count - 5) * number;
				count = 5;
			}

			// 前後にアニメーションをつけるので*2
			for (int i = 0; i < count * 2; i++) {

				// Each thumbnail owns shine slots 2k and 2k+1, so i steps one half-thumbnail at a
				// time; from start 15 moving right, i = 0..9 gives slots 30 to 39.
				final int index = start * 2 + (number * i);

				// 負のインデックスになったら終了
				if (index < 0) {
					// Stops if stepping left would run past the first slot.
					break;
				}
				// Images cycle through the shuffled eight-entry drawables array.
				shiningImageViews.get(index).setImageResource(
						drawables[i % drawables.length]);

				// アニメーション設定
				AnimationDescription animDesc = new AnimationDescription() {

					@Override
					protected Animation describe() {

						AnimationSet animationSet = new AnimationSet(true);

						// Slots are half an item width apart: THUMB_PADDING + (2 * THUMB_PADDING +
						// THUMB_SIZE) / 2 * index, so with 8 and 48 px, slot 2 sits at 8 + 32 * 2
						// = 72.
						float x = THUMB_PADDING
								+ (padding + THUMB_SIZE) / 2f * index;

						// The scale pivot is the shine's centre.
						float center_x = x + THUMB_SIZE / 2;
						float center_y = y + THUMB_SIZE / 2;
						// 移動
						TranslateAnimation translateAnimation = new TranslateAnimation(
								x, x, y, y);

						// 透明度変化
						AlphaAnimation alphaAnimation = new AlphaAnimation(1f,
								0f);

						// 拡縮アニメーション
						float _scale = 1.6f;
						// The shine grows from 1.6 to 2.2 times its size while fading from opaque
						// to transparent over one second, with acceleration.
						float scale_to = 2.2f;
						ScaleAnimation scaleAnimation = new ScaleAnimation(
								_scale, scale_to, _scale, scale_to, center_x,
								center_y);

						animationSet.addAnimation(translateAnimation);
						animationSet.addAnimation(alphaAnimation);
						animationSet.addAnimation(scaleAnimation);

						animationSet.setDuration(1000);
						animationSet.setInterpolator(new AccelerateInterpolator());

						return animationSet;
					}

					@Override
					protected void modifyAfterAnimation(View view) {

					}
				}.waitAfter((i == 0) ? 0 : 30);

				// For each slot, the runner gets a description targeting that shine view, then the
				// animation described above.
				anim_runner.add(new AnimationDescription()
						.targetViews(shiningImageViews.get(index)));

				anim_runner.add(animDesc);

			}
			// Runs the queued steps in order.
			anim_runner.start();

		}

	}

	/**
	 * アニメーション絵を入れ替え
	 * 
	 * @param arr
	 */
	private void shuffleDrawables(int[] arr) {

		// Each step swaps slot i with a random slot in 0..i-1, since (int)(Math.random() * i)
		// never reaches i. This is Sattolo's variant, which yields a single cycle, and it
		// rearranges the shared array in place, so the order carries over between calls.
		for (int i = arr.length - 1; i > 0; i--) {
			int t = (int) (Math.random() * i);
			int tmp = arr[i];
			arr[i] = arr[t];
			arr[t] = tmp;
		}
	}

	/**
	 * HSV,RGBの値表示の表示状態を設定
	 * 
	 * @param visible
	 */
	private void setVisibleSeekBarValue(int visible) {
		// Shows or hides all six value bubbles at once; callers pass INVISIBLE after a drag ends
		// or a filter changes.
		brightnessValueFrame.setVisibility(visible);
		saturationValueFrame.setVisibility(visible);
		contrastValueFrame.setVisibility(visible);
		redValueFrame.setVisibility(visible);
		greenValueFrame.setVisibility(visible);
		blueValueFrame.setVisibility(visible);
	}

	/**
	 * 画像の回転
	 */
	private void changeRotation() {

		// The renderer turns the image, and the next render is forced to be logged.
		glRenderer.changeRotation();
		sendFilterGATrackingForce = true;
		glSurfaceView.requestRender();
	}

	/**
	 * Runnableの処理代入
	 */
	private void initRunnables() {
		// ポップアップ非表示のハンドラー
		hideRGBHSVPopupWindowRunnable = new Runnable() {

			@Override
			public void run() {
				// Closes both slider popups with logging and shows the BSC and RGB buttons again.
				hideHSVPopupWindow(true);
				hideRGBPopupWindow(true);
				hideChangeImageButton(false);
			}
		};

		// サムネイル作成完了時
		changeMainRenderRunnable = new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG, "onCompletionThumbAll");

				// フィルターの設定
				try {
					// The thumbnail pass is over: switch to main rendering and install the normal
					// filter at SHADER_NORMAL_INDEX with force, so it is installed whatever
					// renderer is current.
					glRenderer.setRenderMode(OGLRenderer.MODE_MAIN_RENDER);
					changeShader(SHADER_NORMAL_INDEX, true, true);
				} catch (Exception e) {

					Logger.e(TAG, "onCompletionThumbAll:%s", e.getMessage());
				}

				// レイアウトの変更
				int frameLen = CameranApp.getRenderSize(getApplicationContext(), false);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frameLen, frameLen);
				params.gravity = Gravity.CENTER;
				glSurfaceView.setLayoutParams(params);

				// Thumbnails become clickable only now.
				setEnableFilterScroll(true);
			}
		};

		// フィルター処理完了時
		enableControllRunnable = new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG, "onCompletionMainImage");

				// Removes the black cover and unlocks the strip and buttons after a main render.
				blackImageView.setVisibility(View.INVISIBLE);
				setEnableFilterScroll(true);
				setEnableButtons(true);
			}
		};

		hideBlurMenuRuunable = new Runnable() {

			@Override
			public void run() {
				hideBlurPopupWindow();
			}
		};

		hideFrameMenuRuunable = new Runnable() {

			@Override
			public void run() {
				hideFramePopupWindow();
			}
		};

	}

	/**
	 * OGLSurfaceViewを生成
	 */
	private void initGLSurfaceView() {

		glSurfaceView = (OGLSurfaceView) findViewById(R.id.filter_content_glsurfaceview);
		glSurfaceView.setSurfaceViewOnClickListener(this);
		// The initial size comes from getRenderSize with true; changeMainRenderRunnable later
		// switches to the false variant.
		int frameLen = CameranApp.getRenderSize(getApplicationContext(), true);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frameLen, frameLen);
		params.gravity = Gravity.CENTER;
		glSurfaceView.setLayoutParams(params);
		glRenderer = new OGLRenderer(this, glSurfaceView);
		glRenderer.setImageOnCompletionListener(this);
		glRenderer.setTextureFilePath(imageUri.getPath());

		// サムネイル作成
		glRenderer.setRenderMode(OGLRenderer.MODE_THUMB_RENDER);
		// Thumbnail mode is set and every thumbnail renderer is queued before the renderer is
		// attached to the view.
		setThumbRenderAll();

		glSurfaceView.setGLRenderer(glRenderer, false);
		// Frames are drawn only on requestRender, which is why each setting change in this class
		// calls it.
		glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * サムネイル用ImageViewを生成
	 */
	private void initImageThumbView() {
		NEW_ICON_PADDING_TOP = CameranApp.dipToPx(getApplicationContext(), 15);
		// Cleared so the maps hold only the views built in this pass.
		thumbsImageViews.clear();
		selectedImageViews.clear();
		shiningImageViews.clear();

		thumbFrame = (FrameLayout) findViewById(R.id.thumbFrame);

		int j = 0;
		for (int i = 0; i < SHADERS.length; i++) {

			// parent
			LinearLayout filterItemLayout = new LinearLayout(this);
			filterItemLayout.setOrientation(LinearLayout.VERTICAL);
			filterItemLayout.setGravity(Gravity.CENTER);
			
			// Each item has THUMB_PADDING on both sides, and the last item doubles its right
			// padding.
			filterItemLayout.setPadding(THUMB_PADDING, 0, (i == SHADERS.length-1) ? THUMB_PADDING*2 : THUMB_PADDING, 0);
		
			// 上部の余白
			LinearLayout padding = new LinearLayout(getApplicationContext());
			// A spacer of NEW_ICON_PADDING_TOP above each thumbnail; animation() uses the same
			// value as waku's y.
			FrameLayout.LayoutParams padding_param = new FrameLayout.LayoutParams(1, NEW_ICON_PADDING_TOP);
					
			padding.setLayoutParams(padding_param);
			filterItemLayout.addView(padding);
							
			// thumbnail
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(THUMB_SIZE, THUMB_SIZE);
			imageView.setLayoutParams(lp);
			// Only normal gets a fixed icon; the others receive their rendered bitmap in
			// onCompletionThumb, and setThumbRenderAll never queues normal.
			if (SHADERS[i].mTitleId == R.string.label_shader_normal_name) {
				imageView.setImageResource(R.drawable.icon_filter_normal);
			}
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The tag is the SHADERS index that onClick reads; the click listener is attached
			// later by setEnableFilterScroll.
			imageView.setTag(i);

			// 3D Mode
			FrameLayout filterFrameLayout = new FrameLayout(this);
			filterFrameLayout.addView(imageView);
			// Multi-mode filters get a badge a third of the thumbnail size in the bottom-right
			// corner.
			if (SHADERS[i].mHasOtherRenderMode) {
				ImageView imageView_3d = new ImageView(this);
				imageView_3d.setImageDrawable(getResources().getDrawable(R.drawable.triple));
				FrameLayout.LayoutParams lp_3d = new FrameLayout.LayoutParams(THUMB_SIZE / 3, THUMB_SIZE / 3, Gravity.BOTTOM | Gravity.RIGHT);
				lp_3d.rightMargin = 5;
				lp_3d.bottomMargin = 5;
				imageView_3d.setLayoutParams(lp_3d);
				filterFrameLayout.addView(imageView_3d);
			}

			// フィルター選択の枠
			ImageView selectedImageView = new ImageView(this);
			selectedImageView.setLayoutParams(lp);
			selectedImageView.setImageDrawable(getResources().getDrawable(R.drawable.waku));
			// Normal starts selected, matching the initial changeShader call.
			selectedImageView.setVisibility((SHADERS[i].mTitleId == R.string.label_shader_normal_name) ? View.VISIBLE : View.INVISIBLE);
			filterFrameLayout.addView(selectedImageView);

			// text
			FontFitTextView text = new FontFitTextView(this);
			text.setText(getString(SHADERS[i].mTitleId));
			text.setSingleLine();
			text.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			text.setLayoutParams(new LinearLayout.LayoutParams(THUMB_SIZE,THUMB_TEXT_HEIGHT));
			// layout/viewcontroller
			filterItemLayout.addView(filterFrameLayout);
			filterItemLayout.addView(text);

			// map
			thumbsImageViews.put(SHADERS[i].mTitleId, imageView);
			// Thumbnails are keyed by title id for the renderer callbacks, and selection frames by
			// index for the animations.
			selectedImageViews.put(i, selectedImageView);

			FrameLayout mFrameLayout = new FrameLayout(getApplicationContext());
			mFrameLayout.addView(filterItemLayout);
			// Only the first item gets extra left padding, which is the extra THUMB_PADDING in
			// animation()'s position formula.
			if (i == 0) {
				mFrameLayout.setPadding(THUMB_PADDING, 0,0, 0);
			}

			// 選択時のアニメーションイメージ
			ImageView shine1 = new ImageView(this);
			// Two shine images per item go into thumbFrame under keys 2i and 2i+1, the second
			// shifted right by 2 * THUMB_PADDING; shiningAnimation relies on this numbering.
			FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(THUMB_SIZE, THUMB_SIZE);
			pp.gravity = Gravity.TOP;
			pp.setMargins(0, NEW_ICON_PADDING_TOP / 2, 0, 0);
			shine1.setLayoutParams(pp);
			shine1.setVisibility(View.INVISIBLE);
			thumbFrame.addView(shine1);
			shiningImageViews.put(j, shine1);

			ImageView shine2 = new ImageView(this);
			FrameLayout.LayoutParams pp2 = new FrameLayout.LayoutParams(THUMB_SIZE, THUMB_SIZE);
			pp2.gravity = Gravity.TOP;
			pp2.setMargins(THUMB_PADDING * 2, NEW_ICON_PADDING_TOP / 2, 0, 0);
			shine2.setLayoutParams(pp2);
			shine2.setVisibility(View.INVISIBLE);
			thumbFrame.addView(shine2);
			shiningImageViews.put(j + 1, shine2);

			j = j + 2;

			footerLayout.addView(mFrameLayout);
		}
		
		// NEWアイコンを表示済みとして保存
		showNewFilterIcon = false;
		// Marks the new-filter icon as shown and persists that.
		appPref.setBoolean("run", "new_filter_icon_20130201", showNewFilterIcon, true);

	}

	private void initFilterParameters() {
		// Every filter starts neutral, with BSC at 100, RGB at 0 and render type 1. The maps are
		// keyed by title id, so each filter keeps its own settings while this activity lives.
		filterPrameterMap = new SparseArray<HashMap<String, Integer>>();
		for (int i = 0; i < SHADERS.length; i++) {
			HashMap<String, Integer> filterPrameterMap_ = new HashMap<String, Integer>();
			// seek bar init value
			filterPrameterMap_.put(KEY_BRIGHTNESS_VALUE, 100);
			filterPrameterMap_.put(KEY_SATURATION_VALUE, 100);
			filterPrameterMap_.put(KEY_CONTRAST_VALUE, 100);
			filterPrameterMap_.put(KEY_RED_VALUE, 0);
			filterPrameterMap_.put(KEY_GREEN_VALUE, 0);
			filterPrameterMap_.put(KEY_BLUE_VALUE, 0);
			filterPrameterMap_.put(KEY_RENDER_TYPE, 1);

			filterPrameterMap.put(SHADERS[i].mTitleId, filterPrameterMap_);
		}
	}

	private void initButton() {
		// Each button gets its tag and this activity as click listener; the method then disables
		// them until the first main render completes or fails and enableControllRunnable enables
		// them again.
		backToCameraBtn = (ImageView) findViewById(R.id.back_to_camera_btn);
		backToCameraBtn.setTag(VIEW_TAG_BACK_TO_CAMERA_BTN);
		backToCameraBtn.setOnClickListener(this);

		saveImageBtn = (ImageView) findViewById(R.id.save_btn);
		saveImageBtn.setTag(VIEW_TAG_SAVE_IMAGE_BTN);
		saveImageBtn.setOnClickListener(this);
		
		rotateImageBtn = (ImageView) findViewById(R.id.rotation_image_btn);
		rotateImageBtn.setTag(VIEW_TAG_ROTATION_IMAGE_BTN);
		rotateImageBtn.setOnClickListener(this);

		blurImageBtn = (ImageView) findViewById(R.id.blur_btn);
		blurImageBtn.setTag(VIEW_TAG_BLUR_IMAGE_BTN);
		blurImageBtn.setOnClickListener(this);

		frameImageBtn = (ImageView) findViewById(R.id.frame_btn);
		frameImageBtn.setTag(VIEW_TAG_FRAME_IMAGE_BTN);
		frameImageBtn.setOnClickListener(this);
		
		changeRGBBtn = (ImageView) findViewById(R.id.change_rgb_btn);
		changeRGBBtn.setTag(VIEW_TAG_CHANGE_RGB_BTN);
		changeRGBBtn.setOnClickListener(this);

		changeImageBtn = (ImageView) findViewById(R.id.change_image_btn);
		changeImageBtn.setTag(VIEW_TAG_CHANGE_BSC_BTN);
		changeImageBtn.setOnClickListener(this);

		// ボタンはフィルター処理が終わったらタッチ可能にする
		setEnableButtons(false);
	}

	private void initBSCPopupWindow() {


		// Inflated without a parent; the popup supplies width and height.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.image_brightness_popup_window,
				null, false);
		LinearLayout linearLayout = (LinearLayout) root.findViewById(R.id.linear_menu);
		linearLayout.requestFocus();
		imageBSCPopupWindow = new PopupWindow(root);
		imageBSCPopupWindow.setWidth(MATCH_PARENT);
		imageBSCPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Marked outside-touchable, unlike the blur and frame menus.
		imageBSCPopupWindow.setOutsideTouchable(true);
		imageBSCPopupWindow.setAnimationStyle(R.style.AnimationSlideInOut);

		// seekbar
		brightnessSeekBar = (SeekBar) linearLayout
				.findViewById(R.id.brightness_progressbar);
		saturationSeekBar = (SeekBar) linearLayout
				.findViewById(R.id.saturation_progressbar);
		contrastSeekBar = (SeekBar) linearLayout
				.findViewById(R.id.contrast_progressbar);

		brightnessSeekBar.setOnSeekBarChangeListener(this);
		// The tags set here drive both seek callbacks.
		brightnessSeekBar.setTag(VIEW_TAG_SEEK_BRIGHTNESS);

		saturationSeekBar.setOnSeekBarChangeListener(this);
		saturationSeekBar.setTag(VIEW_TAG_SEEK_SATURATION);

		contrastSeekBar.setOnSeekBarChangeListener(this);
		contrastSeekBar.setTag(VIEW_TAG_SEEK_CONTRAST);

		resetBSCText = (TextView) linearLayout.findViewById(R.id.resetBSCTextView);
		resetBSCText.setTag(VIEW_TAG_RESET_BSC);
		// Reset link; initSeekBar shows it only when a value differs from neutral.
		resetBSCText.setOnClickListener(this);

		// textview
		brightnessValue = (TextView) linearLayout
				.findViewById(R.id.brightness_value);
		saturationValue = (TextView) linearLayout
				.findViewById(R.id.saturation_value);
		contrastValue = (TextView) linearLayout
				.findViewById(R.id.contrast_value);

		brightnessValueFrame = (FrameLayout) linearLayout
				.findViewById(R.id.brightness_frame);
		saturationValueFrame = (FrameLayout) linearLayout
				.findViewById(R.id.saturation_frame);
		contrastValueFrame = (FrameLayout) linearLayout
				.findViewById(R.id.contrast_frame);
	}

	private void initRGBPopupWindow() {
		// Same structure as the BSC popup, with the red, green and blue bars and their own reset
		// link.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.image_rgb_popup_window,
				null, false);
		LinearLayout linearLayout = (LinearLayout) root.findViewById(R.id.linear_menu);
		linearLayout.requestFocus();
		imageRGBPopupWindow = new PopupWindow(root);
		imageRGBPopupWindow.setWidth(MATCH_PARENT);
		imageRGBPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		imageRGBPopupWindow.setOutsideTouchable(true);
		imageRGBPopupWindow.setAnimationStyle(R.style.AnimationSlideInOut);

		// adjust effect rgb setting
		// seekbar
		redSeekBar = (SeekBar) linearLayout.findViewById(R.id.red_progressbar);
		greenSeekBar = (SeekBar) linearLayout
				.findViewById(R.id.green_progressbar);
		blueSeekBar = (SeekBar) linearLayout
				.findViewById(R.id.blue_progressbar);

		redSeekBar.setOnSeekBarChangeListener(this);
		redSeekBar.setTag(VIEW_TAG_SEEK_RED);

		greenSeekBar.setOnSeekBarChangeListener(this);
		greenSeekBar.setTag(VIEW_TAG_SEEK_GREEN);

		blueSeekBar.setOnSeekBarChangeListener(this);
		blueSeekBar.setTag(VIEW_TAG_SEEK_BLUE);

		resetRGBText = (TextView) linearLayout.findViewById(R.id.resetRGBTextView);
		resetRGBText.setTag(VIEW_TAG_RESET_RGB);
		resetRGBText.setOnClickListener(this);

		// textview
		redValue = (TextView) linearLayout.findViewById(R.id.red_value);
		greenValue = (TextView) linearLayout.findViewById(R.id.green_value);
		blueValue = (TextView) linearLayout.findViewById(R.id.blue_value);

		redValueFrame = (FrameLayout) linearLayout.findViewById(R.id.red_frame);
		greenValueFrame = (FrameLayout) linearLayout.findViewById(R.id.green_frame);
		blueValueFrame = (FrameLayout) linearLayout.findViewById(R.id.blue_frame);

	}

	private void initBlurPopupWindow() {
		// Each blur option is wired to onClick with its tag, which maps the options to blur modes
		// 0, 1 and 2.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.image_blur_popup_window,
				null, false);
		root.requestFocus();
		imageBlurPopupWindow = new PopupWindow(root);
		imageBlurPopupWindow
				.setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		imageBlurPopupWindow
				.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		imageBlurPopupWindow.setOutsideTouchable(false);
		imageBlurPopupWindow
				.setAnimationStyle(R.style.AnimationAlphaFadeInOut);

		TextView blur_off_text = (TextView) root
				.findViewById(R.id.blur_off_textview);
		blur_off_text.setTag(VIEW_TAG_BLUR_OFF_BTN);
		blur_off_text.setOnClickListener(this);

		ImageView blur_circle_img = (ImageView) root
				.findViewById(R.id.blur_circle_imageview);
		blur_circle_img.setTag(VIEW_TAG_BLUR_CIRCLE_BTN);
		blur_circle_img.setOnClickListener(this);

		ImageView blur_liner_img = (ImageView) root
				.findViewById(R.id.blur_liner_imageview);
		blur_liner_img.setTag(VIEW_TAG_BLUR_LINER_BTN);
		blur_liner_img.setOnClickListener(this);

	}

	private void initFramePopupWindow() {
		// Each frame option is wired to onClick with its tag, which maps the options to
		// mAddFrameNo 0 to 3.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.image_frame_popup_window,
				null, false);
		root.requestFocus();
		imageFramePopupWindow = new PopupWindow(root);
		imageFramePopupWindow.setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		imageFramePopupWindow.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		imageFramePopupWindow.setOutsideTouchable(false);
		imageFramePopupWindow.setAnimationStyle(R.style.AnimationAlphaFadeInOut);

		TextView frame_off_text = (TextView) root.findViewById(R.id.frame_off_textview);
		frame_off_text.setTag(VIEW_TAG_FRAME_OFF_BTN);
		frame_off_text.setOnClickListener(this);

		ImageView frame_1 = (ImageView) root.findViewById(R.id.frame_1_imageview);
		frame_1.setTag(VIEW_TAG_FRAME_1_BTN);
		frame_1.setOnClickListener(this);

		ImageView frame_2 = (ImageView) root.findViewById(R.id.frame_2_imageview);
		frame_2.setTag(VIEW_TAG_FRAME_2_BTN);
		frame_2.setOnClickListener(this);

		ImageView frame_3 = (ImageView) root.findViewById(R.id.frame_3_imageview);
		frame_3.setTag(VIEW_TAG_FRAME_3_BTN);
		frame_3.setOnClickListener(this);
		
	}	
	
	
	private void loadFilterParams(Renderer renderer,
			HashMap<String, Integer> map) {
		// Unboxes each stored value; every map built by initFilterParameters holds all seven keys,
		// which this relies on.
		int brightness = map.get(KEY_BRIGHTNESS_VALUE);
		int saturation = map.get(KEY_SATURATION_VALUE);
		int contrast = map.get(KEY_CONTRAST_VALUE);
		int red = map.get(KEY_RED_VALUE);
		int green = map.get(KEY_GREEN_VALUE);
		int blue = map.get(KEY_BLUE_VALUE);

		int renderType = map.get(KEY_RENDER_TYPE);

		// BSC values are halved, so neutral 100 becomes 50 and 200 becomes 100; the values go both
		// to the filter renderer and to glRenderer.
		renderer.setAdjustValue(brightness / 2, saturation / 2, contrast / 2,
				red, green, blue);
		glRenderer.setRGB(red, green, blue);
		glRenderer.setHSV(brightness / 2, saturation / 2, contrast / 2);

		// Restores the filter's saved render type on the renderer.
		renderer.mRenderType = renderType;
	}

	private void initSeekBar(HashMap<String, Integer> filterPrameters) {
		// Reads the stored values and moves all six bars to them; on a filter change this calls
		// onProgressChanged for each bar whose value differs.
		int brightness = filterPrameters.get(KEY_BRIGHTNESS_VALUE);
		int saturation = filterPrameters.get(KEY_SATURATION_VALUE);
		int contrast = filterPrameters.get(KEY_CONTRAST_VALUE);
		int red = filterPrameters.get(KEY_RED_VALUE);
		int green = filterPrameters.get(KEY_GREEN_VALUE);
		int blue = filterPrameters.get(KEY_BLUE_VALUE);

		// 値を更新
		brightnessSeekBar.setProgress(brightness);
		saturationSeekBar.setProgress(saturation);
		contrastSeekBar.setProgress(contrast);
		redSeekBar.setProgress(red);
		greenSeekBar.setProgress(green);
		blueSeekBar.setProgress(blue);

		// The BSC reset link is shown whenever any of the three values differs from 100, with a
		// grow animation only when it was hidden and a shrink animation only when it was visible.
		if (brightness == 100 && saturation == 100 && contrast == 100) {

			if (resetBSCText.getVisibility() == View.VISIBLE) {
				resetBSCText.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
								R.anim.shrink_from_top));
			}
			resetBSCText.setVisibility(View.INVISIBLE);

		} else {
			if (resetBSCText.getVisibility() != View.VISIBLE) {
				resetBSCText.setAnimation(AnimationUtils.loadAnimation(
								getApplicationContext(),
								R.anim.grow_from_bottom));
			}
			resetBSCText.setVisibility(View.VISIBLE);
		}

		// Same rule for RGB, with 0 as neutral.
		if (red == 0 && green == 0 && blue == 0) {

			if (resetRGBText.getVisibility() == View.VISIBLE) {
				resetRGBText.setAnimation(AnimationUtils.loadAnimation(
								getApplicationContext(),
								R.anim.shrink_from_top));
			}
			resetRGBText.setVisibility(View.INVISIBLE);

		} else {
			if (resetRGBText.getVisibility() != View.VISIBLE) {
				resetRGBText.setAnimation(AnimationUtils.loadAnimation(
								getApplicationContext(),
								R.anim.grow_from_bottom));
			}
			resetRGBText.setVisibility(View.VISIBLE);
		}

	}

	private void setEnableButtons(boolean enable) {
		// Toggles the back, save, rotate, RGB and BSC buttons; the blur and frame buttons are not
		// changed here.
		backToCameraBtn.setEnabled(enable);

		saveImageBtn.setEnabled(enable);
		rotateImageBtn.setEnabled(enable);
		changeRGBBtn.setEnabled(enable);
		changeImageBtn.setEnabled(enable);
	}

	private Uri getImageUri(Intent intent) {
		// Returns null for a null intent or for an intent without data.
		Uri uri = null;
		if (intent != null) {
			uri = intent.getData();
		}
		return uri;
	}

	private Renderer createRenderer(RendererItem item) {
		Renderer newRenderer = null;

		try {
			// Instantiates the filter class by name, which needs a public no-argument constructor;
			// on failure the error is logged and null is returned. Each new renderer gets its
			// title id, the key for thumbnails and parameter maps.
			newRenderer = (Renderer) Class.forName(item.mClassName)
					.newInstance();
			newRenderer.mTitleId = item.mTitleId;
			newRenderer.mSimpleThumbMode = true;
		} catch (Exception e) {
			Logger.e(TAG, "initGLThumbView name:%s not create error:%s",
					item.mClassName, e.getMessage());
		}

		return newRenderer;
	}

	private void setThumbRenderAll() {
		// normalから左右交互にサムネイルを作成
		int center = SHADER_NORMAL_INDEX;

		int left = center;
		int right = center;

		// Queues renderers outward from normal, alternating sides: 10, 12, 9, 13 and so on. With
		// 35 entries, the left side runs out after 0 and the right side continues to 34; normal
		// itself is never queued, so 34 renderers are added.
		while (left >= 0 || right <= SHADERS.length - 1) {

			left--;
			right++;

			if (left >= 0) {
				glRenderer.addRenderer(createRenderer(SHADERS[left]));
			}
			if (right <= SHADERS.length - 1) {
				glRenderer.addRenderer(createRenderer(SHADERS[right]));
			}
		}
	}

	private int getDefaultScrollPosition() {
		// THUMB_PADDING plus twelve thumbnail widths; with 8 and 48 px that is 584.
		int scrollPos = THUMB_PADDING + THUMB_SIZE * 12;

		Logger.d(TAG,
				"getDefaultScrollPosition padding:%d thumb:%d scrollpos:%d",
				THUMB_PADDING, THUMB_SIZE, scrollPos);
		return scrollPos;
	}

	private void setEnableFilterScroll(boolean enable) {

		// Acts only on a change of state: attaches or removes this activity as click listener on
		// every thumbnail and updates isScrollEnable, which onTouch also reads to block scrolling.
		if (enable != isScrollEnable) {
			for (int i = 0; i < thumbsImageViews.size(); i++) {
				int numberId = thumbsImageViews.keyAt(i);
				ImageView imageView = thumbsImageViews.get(numberId);
				imageView.setClickable(enable);
				imageView.setOnClickListener(enable ? this : null);
			}
			isScrollEnable = enable;
		}

	}

	/**
	 * ボタン制御
	 * 
	 * @param hide trueで非表示
	 */
	private void hideChangeImageButton(boolean hide) {
		// change rgb btn
		changeRGBBtn.setVisibility(hide ? View.INVISIBLE
				: View.VISIBLE);
		// change btn
		changeImageBtn.setVisibility(hide ? View.INVISIBLE
				: View.VISIBLE);
	}

	/**
	 * HSVメニュー非表示
	 */
	private void hideHSVPopupWindow(boolean gaTracking) {

		// Logs only when the popup was actually showing and the caller asked for it; onDestroy
		// passes false.
		if (imageBSCPopupWindow != null && imageBSCPopupWindow.isShowing()) {
			if (gaTracking) {
				gaUtil.trackEvent("フィルター編集画面", "HSVスライダーボタン",
						"HSVスライダーボタン非表示", -1);
			}
			imageBSCPopupWindow.dismiss();
		}

	}

	/**
	 * rgbメニュー非表示
	 */
	private void hideRGBPopupWindow(boolean gaTracking) {

		if (imageRGBPopupWindow != null && imageRGBPopupWindow.isShowing()) {
			if (gaTracking) {
				gaUtil.trackEvent("フィルター編集画面", "RGBスライダーボタン",
						"RGBスライダーボタン非表示", -1);
			}
			imageRGBPopupWindow.dismiss();
		}

	}

	/**
	 * ブラーメニュー非表示
	 */
	private void hideBlurPopupWindow() {
		if (imageBlurPopupWindow != null && imageBlurPopupWindow.isShowing()) {
			imageBlurPopupWindow.dismiss();
		}
		// The pending auto-hide is cancelled whether or not the menu was showing.
		mHandler.removeCallbacks(hideBlurMenuRuunable);
	}

	/**
	 * フレームメニュー非表示
	 */
	private void hideFramePopupWindow() {
		if (imageFramePopupWindow != null && imageFramePopupWindow.isShowing()) {
			imageFramePopupWindow.dismiss();
		}
		mHandler.removeCallbacks(hideFrameMenuRuunable);
	}

	// ----------------------------------------
	// private classes
	// ----------------------------------------
	private final class FpsTimerTask extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(mFpsRunnable);
		}
	}

	private final class FpsRunnable implements Runnable {

		@Override
		public void run() {

			String fps;
			// Keeps one digit after the decimal separator: "59.8765" is cut at index 2 and becomes
			// "59.8".
			fps = Float.toString(glRenderer.getFps());

			int cutAt;
			if ((cutAt = fps.indexOf('.')) == -1)
				cutAt = fps.indexOf(',');
			if (cutAt != -1)
				fps = fps.substring(0, Math.min(fps.length(), cutAt + 2));

			TextView tv = (TextView) findViewById(R.id.fps_text);
			tv.setText(" (" + fps + "fps)");

		}
	}

	/**
	 * Entry of SHADERS pairing a filter's label, renderer class name and whether it has extra
	 * render modes.
	 */
	private static class RendererItem {
		public int mTitleId;
		/**
		 * Fully qualified class name that createRenderer instantiates.
		 */
		public String mClassName;
		/**
		 * True for filters with more render types; they get the badge, trigger the one-time dialog
		 * and cycle their type on a repeated tap.
		 */
		public boolean mHasOtherRenderMode;

		public RendererItem(int titleId, String className, boolean hasOtherRenderMode) {
			mTitleId = titleId;
			mClassName = className;
			mHasOtherRenderMode = hasOtherRenderMode;
		}
	}
}
