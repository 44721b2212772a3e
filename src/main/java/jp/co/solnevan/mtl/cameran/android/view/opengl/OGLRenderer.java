/*
 * Edits one photo on an OpenGL ES 2.0 surface. onSurfaceCreated loads the image named by
 * setTextureFilePath at two sizes and builds the fixed filters, and each onDrawFrame then acts on
 * mRenderMode. Thumbnail mode runs every queued Renderer through the normal filter into mFboMain
 * and hands each read-back bitmap to the listener. Main mode draws only the head of the queue
 * through the colour, effect, blur and frame passes to the screen, and save mode does the same at
 * 640 pixels before redrawing in main mode. The texture path and listener need setting before
 * drawing, and the touch, rotation and blur setters use filters that exist only after
 * onSurfaceCreated.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.solnevan.mtl.cameran.android.CameranApp;
import jp.co.solnevan.mtl.cameran.android.util.BitmapUtil2;
import jp.co.solnevan.mtl.cameran.android.util.Logger;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterFrame;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterHSV;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterNormal;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterRGB;
import jp.co.solnevan.mtl.cameran.android.view.opengl.listener.ImageOnCompletionListener;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImagePassthrough;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

import static jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterGaussianSelectiveBlur.BLUR_CIRCLE;
import static jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterGaussianSelectiveBlur.BLUR_LINER;
import static jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterGaussianSelectiveBlur.BLUR_NONE;

public class OGLRenderer implements GLSurfaceView.Renderer {
	
	private static final String TAG = OGLRenderer.class.getSimpleName();
	
	private Context context;
	/**
	 * Used to request extra frames and to queue renderer cleanup onto the GL thread.
	 */
	private GLSurfaceView glView;
	
	// レンダラリスト
	private ArrayList<Renderer> mRenderers = new ArrayList<Renderer>();
	
	// シェーダリスト
	private ShaderManager shaderManager;
	
	// レンダーのサイズ
	private int renderWidth;
	/**
	 * Overwritten by each draw method before it sets the viewport and FBO, and passed to a
	 * filter's onSurfaceChanged only when that filter is being initialised.
	 */
	private int renderHeight;
	
	// シェーダーコンパイラサポート
	private final boolean[] mShaderCompilerSupported = new boolean[1];

	// メインフレームバッファ
	private final Fbo mFboMain = new Fbo();
	
	// スクリーン出力
	private final ShaderImagePassthrough mShaderOutScreen = new ShaderImagePassthrough();
	
	// フィルター
	private ImageFilterNormal filterNormal; 
	/**
	 * Built once in onSurfaceCreated; initRenderers only clears their mInitilized flags, so each
	 * one rebuilds its GL state lazily on the next pass that uses it.
	 */
	private ImageFilterRGB filterRGB;
	private ImageFilterHSV filterHSV;
	/**
	 * Reset through init() rather than a flag, and carries its own in-process state that the touch
	 * handlers and setBlurMode switch on and off.
	 */
	private BlurHelper filterBlur;
	private ImageFilterFrame filterFrame;
	
	// テクスチャファイルのパス (setTextureFilePathからセット)
	private String textureFilepath;
	
	// テクスチャバッファ
	private FloatBuffer mVertexBuffer;
	/**
	 * Both buffers are built once in onSurfaceCreated and reused by every draw to the screen.
	 */
	private FloatBuffer mCoordBuffer;
	
	// 現在回転方向 (1～4)
	private int mCurrentRotation = 1;

	
	/*
	 * RenderMode=0の場合は描画しない（mRenderersを動かしてはいけない)
	 * RenderMode=1の場合はサムネイルを描画
	 * RenderMode=2の場合は描画する
	 * RenderMode=3の場合は保存用に描画する
	 */
	public static final int MODE_NO_RENDER = 0;
	public static final int MODE_THUMB_RENDER = 1;
	public static final int MODE_MAIN_RENDER = 2;
	public static final int MODE_SAVE_RENDER = 3;
	/**
	 * The thumbnail pass sets this back to MODE_NO_RENDER when it finishes, and the save pass
	 * switches it to MODE_MAIN_RENDER.
	 */
	private int mRenderMode = 0;	// RenderModeのデフォルト
	
	/**
	 * Example: down at 1000 ms and up at 1150 ms gives 150, which is at most 200, so
	 * handleActionUp takes the tap branch.
	 */
	public static final long TOUCH_INTERVAL_DOWN_FROM_UP = 200;		// ぼかしのタッチアップをキャンセルするまでのタッチダウン->アップの最大間隔
	private long mTouchInterval = 0;		// タッチダウン イベントからの間隔[msec]計算用
	private boolean mInTouch = false;		// ぼかしモードでのタッチ状態
	public boolean mGaussianBlurOn = false;		// ぼかしモードON,OFF
	public boolean mGaussianBlurFadeOnce = false;	// ぼかしモードの設定時,一回だけFADE
	
	/**
	 * Any non-zero value is passed unchanged to filterFrame.onDrawFrame in main and save passes.
	 */
	public int mAddFrameNo = 0;		// フレーム追加 (0は追加しない)
	
	/*
	 *  ぼかし編集時のぼかし座標移動(タッチ UP DOWN)のフラグ
	 *  どちらかがTRUEの場合にぼかしの編集があったとしてログ出力用に使用する
	 */
	private boolean mBlurMoveFlag = false;
	/**
	 * Both are cleared on each down and reported together by handleActionUp through
	 * onLeaveBlurEdit.
	 */
	private boolean mBlurSizeChangeFlag = false;
	
	// 色調
	private float mRed;
	private float mGreen;
	private float mBlue;
	
	/**
	 * Neutral values are 1 for the three channels, saturation and contrast, and 0 for brightness;
	 * the main pass skips the RGB or HSV filter only when all three of its values are neutral. All
	 * fields start at 0, so both passes run until setRGB and setHSV are called.
	 */
	private float mBrightness;
	private float mSaturation;
	private float mContrast;

	// FPS計測用
	private float mFps = 0;
	private long mRenderTime = 0;

	// イメージ更新コンプリートイベント
	private ImageOnCompletionListener mImageOnCompletionListener;


	/**
	 * コンストラクタ
	 */
	public OGLRenderer(Context context, GLSurfaceView view) {
		// No GL calls are made here, because no context is current yet; textures and filters wait
		// for onSurfaceCreated on the GL thread.
		mRenderTime = SystemClock.uptimeMillis();
		this.context = context;
		this.glView = view;
	}

	//--------- 描画タイミングで呼び出し
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		try {
			Logger.d(TAG, "[START]onSurfaceCreated");
			
			// GPUにシェーダーコンパイラーの搭載をチェック
			GLES20.glGetBooleanv(GLES20.GL_SHADER_COMPILER, mShaderCompilerSupported, 0);
            // The exception is caught below and shown only in debug builds. The flag stays false,
            // so onDrawFrame then only clears to black, as it does after any set-up failure.
            if (!mShaderCompilerSupported[0]) {
            	Logger.e(TAG, "shader compiler is not supported.");
            	throw new Exception("シェーダコンパイラをサポートしておりません");
            }
            
            // Slot 0 receives the texture unit count and slot 1 the maximum texture size; both
            // values are only logged.
            int[] limits = new int[2];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, limits, 0);
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, limits, 1);
            Logger.d(TAG,"onImageCapture GL_MAX_TEXTURE_IMAGE_UNITS:%d", limits[0]);
            Logger.d(TAG,"onImageCapture GL_MAX_TEXTURE_SIZE:%d", limits[1]);
            
            Logger.d(TAG,"onImageCapture GL_VERSION:%s", GLES20.glGetString(GLES20.GL_VERSION));
            Logger.d(TAG,"onImageCapture GL_VENDOR:%s", GLES20.glGetString(GLES20.GL_VENDOR));
            Logger.d(TAG,"onImageCapture GL_RENDERER:%s", GLES20.glGetString(GLES20.GL_RENDERER));
            
            // テクスチャの作成とファイルからの画像読み込み
			shaderManager = new ShaderManager();
			// Full-size texture for main and save passes and a smaller one for thumbnails, both
			// read from textureFilepath.
			shaderManager.loadOrignalTexture(textureFilepath, CameranApp.getRenderSize(context, false));
			shaderManager.loadThumbTexture(textureFilepath, CameranApp.getRenderSize(context, true));
			
			// 各フィルター作成 このタイミングで一度だけ作成すればよい
			filterNormal = new ImageFilterNormal();
			filterRGB = new ImageFilterRGB();
			filterHSV = new ImageFilterHSV();
			filterBlur = new BlurHelper(context, shaderManager);
			filterFrame = new ImageFilterFrame();
			
			// レンダーを初期化する
			initRenderers();
			
			// スクリーン出力用シェーダー
			mShaderOutScreen.setProgram();
			
			//テクスチャバッファ
			mVertexBuffer = GLES20Util.getVertexBuffer();
			mCoordBuffer = GLES20Util.getCoordBufferFromMap(4);
			
			// 現在回転方向
			mCurrentRotation = 1;

			Logger.d(TAG, "[END]onSurfaceCreated");

		} catch (Exception e) {
			// The filters are not all set up, so frames only clear to black until the surface is
			// created again.
			mShaderCompilerSupported[0] = false;
			if (CameranApp.IS_DEBUGGABLE) {
				GLES20Util.showToast(context, "[デバッグモードのみ表示] error:"+e.getMessage() );
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		// The viewport is set per pass by the draw methods, so a size change needs no work here.
		Logger.d(TAG, "onSurfaceChanged");
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		Logger.d(TAG, "[START]onDrawFrame");
		long tStart = System.currentTimeMillis();
		
		// ON DRAW
		if (mRenderMode == MODE_NO_RENDER) {
			Logger.d(TAG, "[END]onDrawFrame skip");
		} else {

			// The flag is false after onSurfaceCreated failed part way, when some filters may
			// still be null, so only a black clear is done.
			if (!mShaderCompilerSupported[0]) {
				Logger.e(TAG, "shader compiler not supprted");
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			} else {
				
				if (mRenderMode == MODE_THUMB_RENDER) {
					int rs = CameranApp.getRenderSize(context, true);
					onDrawFrameThumb(rs, rs);
				} else if (mRenderMode == MODE_MAIN_RENDER) {
					int rs = CameranApp.getRenderSize(context, false);
					onDrawFrameMain(rs, rs, false);
				} else if (mRenderMode == MODE_SAVE_RENDER) {
					//　前回の画像をクリア
					initRenderers();
					// Saving uses a fixed 640x640 target; initRenderers just above forces every
					// filter and renderer to set itself up again at that size.
					int rs = 640;
					onDrawFrameMain(rs, rs, true);
				}
				
				Logger.d(TAG, "[END]onDrawFrame process time:%d[msec]", (System.currentTimeMillis() - tStart));
			}
		}

	}

	/**
	 * reset renderer status. (mInitilized = false, texture, mfbo init, etc..).
	 */
	private void initRenderers() {
		Logger.d(TAG, "initRenderers");
		// Clearing mInitilized makes the next pass rerun loadGPUInfo, onSurfaceCreated and
		// onSurfaceChanged for that renderer with the current render size.
		for(int i=0; i<mRenderers.size(); i++) {
			mRenderers.get(i).mInitilized = false;
			mRenderers.get(i).mExistsFace = false;
		}
		filterNormal.mInitilized = false;
		filterRGB.mInitilized = false;
		filterHSV.mInitilized = false;
		filterBlur.init();
		filterFrame.mInitilized = false;
	}
	
	/**
	 * サムネイル用のOpenGl
	 * @param width
	 * @param height
	 */
	private void onDrawFrameThumb(int width, int height) {
		
		long startAll = System.currentTimeMillis();
		renderWidth = width;
		renderHeight = height;
		GLES20.glViewport(0, 0, renderWidth, renderHeight);

		// フレームバッファーの作成(メイン)
		mFboMain.init(renderWidth, renderHeight, 1);
		
		// サムネイルレンダー (エラー時はリストから外すのでインデックスを進めない)
		int i = 0;
		// The index advances only on success; a failed renderer is removed, so the same index then
		// names the next one. With three renderers where the second fails: i=0 succeeds to 1, i=1
		// fails and leaves two, and i=1 then handles the former third.
		while (i < mRenderers.size()) {
			
			long start = System.currentTimeMillis();
			
			Renderer render = mRenderers.get(i);
			Logger.d(TAG, "[START]onDrawFrameThumb %s %dx%d", render.getClass().getSimpleName(), renderWidth, renderHeight);
			
			try {
			
				// オリジナル画像にフィルタ処理
				if (!filterNormal.mInitilized) {
					filterNormal.loadGPUInfo();
					filterNormal.onSurfaceCreated(context, shaderManager, false);
					filterNormal.onSurfaceChanged(renderWidth, renderHeight);
					filterNormal.mInitilized = true;
				}
				// Runs once per renderer in the loop, before that renderer's own pass on mFboMain.
				filterNormal.onDrawFrameFirst(mFboMain);
				
				// 対象画像に画像処理
				if (!render.mInitilized) {
					render.loadGPUInfo();
					render.onSurfaceCreated(context, shaderManager, true);
					render.onSurfaceChanged(renderWidth, renderHeight);
					render.mInitilized = true;
				}
				render.onDrawFrame(mFboMain);
				
				// Binding framebuffer 0 targets the surface, so the screen copy drawn next is what
				// getBitmapImage reads back with glReadPixels.
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
				mShaderOutScreen.draw(mFboMain.getTexture(0), mVertexBuffer, mCoordBuffer);
				
				long saveStart = System.currentTimeMillis();
				// glReadPixels returns rows from the bottom up; the flag is true for thumbnails
				// and false for the saved image.
				Bitmap bp = getBitmapImage(width, height, true);
				Logger.d(TAG, "onDrawFrameThumb save process time:%d[msec]", (System.currentTimeMillis() - saveStart));
				
				mImageOnCompletionListener.onCompletionThumb(mRenderers.get(i).mTitleId, bp);
				// Each renderer's GL objects are freed straight after its thumbnail, since the
				// whole list is cleared after the loop.
				render.onDestroy();
				i++;
				
			} catch (Exception e) {
				Logger.e(TAG, "error:%s", e.getMessage());
				// The failure is reported per renderer and the loop goes on, so one bad renderer
				// does not stop the remaining thumbnails.
				mImageOnCompletionListener.onErrorThumb(render.mTitleId, e.getMessage());
				render.onDestroy();
				mRenderers.remove(i);
				
				// エラーの場合は全てブラックで表示
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
			

			Logger.d(TAG, "[END]onDrawFrameThumb %s process time:%d[msec]", render.getClass().getSimpleName(), (System.currentTimeMillis() - start));
		}
		
		// The queue is emptied and drawing stops, so further frames need new renderers and a new
		// setRenderMode call.
		mRenderers.clear();
		mRenderMode = MODE_NO_RENDER;
		mImageOnCompletionListener.onCompletionThumbAll();
		
		Logger.d(TAG, "[END]onDrawFrameThumb process time:%d[msec]", (System.currentTimeMillis() - startAll));
	}

	
	/**
	 * メインのOpenGL
	 * @param width
	 * @param height
	 * @param saveImage
	 */
	private void onDrawFrameMain(int width, int height, boolean saveImage) {
		Renderer render = null;
		long start = System.currentTimeMillis();
		// Stay -1 if the failure happens before a head renderer is picked, and are then passed as
		// is to onErrorMainImage.
		int titleId = -1;
		int renderType = -1;
        renderWidth = width;
        renderHeight = height;
		
		Logger.d(TAG, "[START]onDrawFrameMain %dx%d renderCount:%d", renderWidth, renderHeight, mRenderers.size());
		
		try {
			GLES20.glViewport(0, 0, renderWidth, renderHeight);

			// フレームバッファーの作成(メイン)
			mFboMain.init(renderWidth, renderHeight, 1);

			// Only the head of the queue is drawn; later renderers wait until removeRenderer drops
			// the head.
			render = getRenderer();
			if (render == null) {
				Logger.d(TAG, "onDrawFrameMain render is null");
				return;
			}

			titleId = render.mTitleId;
			renderType = render.mRenderType;
			mImageOnCompletionListener.onProcessMainImage(titleId, renderType);

			// オリジナル画像にフィルタ処理
			if (!filterNormal.mInitilized) {
				filterNormal.loadGPUInfo();
				filterNormal.onSurfaceCreated(context, shaderManager, false);
				filterNormal.onSurfaceChanged(renderWidth, renderHeight);
				filterNormal.mInitilized = true;
			}
			filterNormal.onDrawFrameFirst(mFboMain);
			
			// 色調
			if (mRed != 1f || mGreen != 1f || mBlue != 1f) {
				if (!filterRGB.mInitilized) {
					filterRGB.loadGPUInfo();
					filterRGB.onSurfaceCreated(context, shaderManager, false);
					filterRGB.onSurfaceChanged(renderWidth, renderHeight);
					filterRGB.mInitilized = true;
				}
				filterRGB.onDrawFrame(mFboMain, mRed, mGreen, mBlue);
			}
			// Example: setHSV(50, 50, 50) gives brightness 0, saturation 1.0 and contrast 1.0, so
			// this pass is skipped.
			if (mBrightness != 0f || mSaturation != 1f || mContrast != 1f) {
				if (!filterHSV.mInitilized) {
					filterHSV.loadGPUInfo();
					filterHSV.onSurfaceCreated(context, shaderManager, false);
					filterHSV.onSurfaceChanged(renderWidth, renderHeight);
					filterHSV.mInitilized = true;
				}
				filterHSV.onDrawFrame(mFboMain, mBrightness, mSaturation, mContrast);
			}
			
			// 対象画像に画像処理
			if (!render.mInitilized) {
				render.loadGPUInfo();
				render.onSurfaceCreated(context, shaderManager, false);
				render.onSurfaceChanged(renderWidth, renderHeight);
				render.mInitilized = true;
			}
			render.onDrawFrame(mFboMain);
			
			// Gaussian Blur image.
			if(mGaussianBlurOn) {
				// The helper is given a size only while it reports itself uninitialised.
				if (!filterBlur.initilized()) {
					filterBlur.setRenderSize(renderWidth, renderHeight);
				}
				filterBlur.onDrawFrame(mFboMain);
			}
			
			// フレームを追加
			if (mAddFrameNo != 0) {
				if (!filterFrame.mInitilized) {
					filterFrame.loadGPUInfo();
					filterFrame.onSurfaceCreated(context, shaderManager, false);
					filterFrame.onSurfaceChanged(renderWidth, renderHeight);
					filterFrame.mInitilized = true;
				}
				filterFrame.onDrawFrame(mFboMain, mAddFrameNo);
			}

			
			if(saveImage) {
				// The width passed is renderWidth and the height is height; both equal 640 here.
				Bitmap bp = getBitmapImage(renderWidth, height, false);
				mImageOnCompletionListener.onCompletionSaveImage(bp);
				// 保存後はメイン描画モードに戻して再描画する
				mRenderMode = MODE_MAIN_RENDER;
				// The redraw at the configured size puts the main image back on screen; recursion
				// stops because saveImage is false, and the return skips the callbacks and screen
				// draw of the 640 pass.
				initRenderers();
				
				int rs = CameranApp.getRenderSize(context, false);
				onDrawFrameMain(rs, rs, false);
				return;
			}
			
			// While a blur gesture is in process only the blur progress callback fires. Otherwise
			// the first finished frame after a blur mode change or a tap fires the fade callback
			// once, clears the in-process flag and requests one more frame, which then takes the
			// plain completion path.
			if (mGaussianBlurOn && filterBlur.isInProcess()) {
				// only ui.
				mImageOnCompletionListener.onProcessMainImageGaussianBlur();
			} else {
				if(mGaussianBlurFadeOnce && mGaussianBlurOn) {
					mImageOnCompletionListener.onCompletionMainImageGaussianFadeOnce();
					// 一回だけフェードをかけるために中でFalseにする
					mGaussianBlurFadeOnce = false;
					
					filterBlur.setInProcess(false);
					glView.requestRender();
				} else {
					mImageOnCompletionListener.onCompletionMainImage(titleId, renderType);
				}
			}

			// スクリーン出力
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			// Copies the finished FBO texture to the surface for display.
			mShaderOutScreen.draw(mFboMain.getTexture(0), mVertexBuffer, mCoordBuffer);
			
		} catch (Exception e) {
			mImageOnCompletionListener.onErrorMainImage(titleId, renderType, e.getMessage());
			if (CameranApp.IS_DEBUGGABLE) {
				Logger.e(TAG, "onDrawFrameMain error:%s", e.getMessage());
				GLES20Util.showToast(context, "[デバッグモードのみ表示] error:"+e.getMessage() );
			}
			
			if (render != null) {
				render.onDestroy();
			}
			
			// Filters and the failing renderer are destroyed, the frame is cleared to black and
			// the head of the queue is removed, so the same renderer is not drawn again on the
			// next frame.
			destroyAllFilter();
			
			// エラーの場合は全てブラックで表示
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			
			// エラーの場合は動かない様にする
			if (!mRenderers.isEmpty()) mRenderers.remove(0);
		}
		
		Logger.d(TAG, "[END]onDrawFrameMain process time:%d[msec]", (System.currentTimeMillis() - start));
	}

	// -------- 他アクティビティから呼び出し

	public void onDestroy() {
		// Frees only what the shader manager holds; renderers and filters are left as they are.
		Logger.d(TAG, "onDestroy");
		if(shaderManager != null) {
			shaderManager.clear();
			shaderManager.recycleBitmap();
		}
	}

	public float getFps() {
		return mFps;
	}
	
	// イベント振り分け
	public void handleActionDown(int id, float x, float y) {
		Logger.d(TAG, "handleActionDown");
		// Only the first down of a gesture sets the blur base point and starts the tap timer; a
		// later down before an up or cancel leaves both unchanged.
		if (!mInTouch) {
			mInTouch = true;
			filterBlur.updateBasePoint(x, y);
			mTouchInterval = System.currentTimeMillis();
		}
		mBlurMoveFlag = false;
		mBlurSizeChangeFlag = false;
		
		
	}
	public void handleActionPointerDown(int []id, float []x, float []y) {
		Logger.d(TAG, "handleActionPointerDown");
		mBlurSizeChangeFlag = true;
		// Marks the gesture as a size change and gives the blur helper the starting finger
		// positions, which later moves are measured from.
		filterBlur.updateBaseMultiPointParam(x, y);	// ベースとなるMultiTouchの位置を取得させるために呼び出す
	}
	
	public void handleActionUp(int id, float x, float y) {
		Logger.d(TAG, "handleActionUp");
		// Cleared first so the next down starts a new gesture and timer.
		mInTouch = false;
		/*
		 * ぼかし編集時のアクションアップ
		 * ぼかし編集は何度もタッチアップ→タッチダウンを繰り返し行う為、
		 * タッチアップを行う時はタッチダウンの時と挙動を変える必要がある。
		 * そのために判定するのがこの時間間隔で
		 * 押下時間(タッチ→離すまで)が短ければタッチアップでありぼかし編集を終了させ、
		 * ある程度長ければ一回の編集として受け付ける
		 */
		if (System.currentTimeMillis() - mTouchInterval <= TOUCH_INTERVAL_DOWN_FROM_UP) {
			// Touch Up.
			filterBlur.updatePoint(x, y);
			// A tap moves the blur to the tap point, marks it in process and arms a single fade,
			// which onDrawFrameMain uses up on a later frame.
			filterBlur.setInProcess(true);
			mGaussianBlurFadeOnce = true;
		} else {
			// A longer press counts as one finished edit, so the helper leaves its in-process
			// state and the next frame completes normally.
			filterBlur.setInProcess(false);
		}
		// ここまでの操作を行ってたらぼかし編集終了なのでログ出し
		mImageOnCompletionListener.onLeaveBlurEdit(mBlurMoveFlag, mBlurSizeChangeFlag);
		glView.requestRender();
	}
	
	public void handleActionCancel(int []id, float []x, float []y) {
		Logger.d(TAG, "handleActionCancel");
		// Only the touch flag is cleared; unlike handleActionUp, no blur state is changed, no
		// listener is called and no frame is requested.
		mInTouch = false;
	}
	
	public void handleActionMove(int []id, float []x, float []y) {
		// MoveがきてるということはBlurMoveFlagをTrue
		mBlurMoveFlag = true;
		// Touch Move.
		filterBlur.setInProcess(true);
		// Each move marks the blur in process, so frames drawn during the drag take the
		// progress-callback branch in onDrawFrameMain.
		filterBlur.updateBlur(x, y);
		glView.requestRender();
	}
	
	public void handleKeyDown(int keyCode) {
		Logger.d(TAG, "handleKeyDown");
	}
	
	public void handleOnPause() {
		Logger.d(TAG, "handleOnPause");
	}
	
	public void handleOnResume() {
		Logger.d(TAG, "handleOnResume");
	}
	
	// ---------- イメージ取得

	public void setTextureFilePath(String pathname) {
		Logger.d(TAG, "setTextureFilePath:%s", pathname);
		textureFilepath = pathname;
	}
	
	// 先頭のレンダーを破棄
	public void removeRenderer() {
		Logger.d(TAG, "removeRenderer mRenderers.size():%d", mRenderers.size());
		// An empty queue returns with no effect; otherwise the head leaves the list at once so
		// getRenderer moves to the next one, while its GL cleanup runs later on the GL thread.
		if (mRenderers.size() == 0) return;
		final Renderer r = mRenderers.remove(0);
		// 開放できるのはSurfaceCreatedと同じスレッド内
		glView.queueEvent(new Runnable(){
			@Override
			public void run() {
				r.onDestroy();
			}
		});
	}
	// すべてのレンダーを破棄
	public void removeRendererAll() {
		Logger.d(TAG, "removeRendererAll mRenderers.size():%d", mRenderers.size());
		
		// Destruction and clearing both run on the GL thread, so renderers added before this event
		// runs are cleared too.
		glView.queueEvent(new Runnable(){
			@Override
			public void run() {
				Logger.d(TAG, "removeRendererAll run mRenderers.size():%d", mRenderers.size());
				for(int i=0; i<mRenderers.size(); i++) {
					mRenderers.get(i).onDestroy();
				}
				mRenderers.clear();
			}
		});
	}
	// レンダーを追加
	public void addRenderer(Renderer filter) {
		// Takes the rotation in force when it is added; later changeRotation calls do not reach
		// renderers already queued.
		filter.mRotation = this.mCurrentRotation;
		mRenderers.add(filter);
	}
	// 追加されたレンダーをゲット
	public Renderer getRenderer() {
		if (mRenderers == null || mRenderers.size() == 0) return null;
		return mRenderers.get(0);
	}
	/**
	 * 回転処理
	 */
	public void changeRotation() {

		// Cycles 1, 2, 3, 4 and back to 1; from 4 the next value is 1.
		if (this.mCurrentRotation >= 4) {
			this.mCurrentRotation = 1;
		} else {
			this.mCurrentRotation++;
		}
		
		// Only the normal filter is updated, and it needs onSurfaceCreated to have run first.
		filterNormal.mRotation = this.mCurrentRotation;
	}
	
	/**
 	 * 表示か非表示を設定
	 * @param renderMode MODE_NO_RENDER, MODE_THUMB_RENDER, MODE_MAIN_RENDER, MODE_SAVE_RENDER
	 */
	public void setRenderMode(int renderMode) {
		this.mRenderMode = renderMode;
	}
	
	
	public void setRGB(int red, int green, int blue) {
		// Percent offsets become multipliers: 0 gives 1.0 (neutral), 20 gives 1.2 and -100 gives
		// 0.
		mRed = ((float)red)/100f + 1f;
		mGreen = ((float)green)/100f + 1f;
		mBlue = ((float)blue)/100f + 1f;
	}
	public void setHSV(int brightness, int saturation, int contrast) {
		
		// Example: brightness 50 gives 0 and saturation 50 gives 1.0; contrast 75 gives
		// (25*2)/100*3+1 = 2.5, contrast 100 gives 4.0 and contrast 20 gives 0.7.
		mBrightness = ((float)(brightness))/100f - 0.5f;		// -0.5 ～ 0.5
		mSaturation = ((float)(saturation))/50f;			// 0.0 ～ 2.0
		if (contrast > 50) {
			mContrast = ((float)(contrast-50)*2)/100f * 3f + 1f;	// 1.0 ～ 4.0
		} else {
			mContrast = ((float)(contrast))/100f + 0.5f;	// 0.5 ～ 1.0
		}
	}

	/**
	 * イメージ処理の完了リスナーを設定
	 */
	public void setImageOnCompletionListener(ImageOnCompletionListener listener) {
		mImageOnCompletionListener = listener;
	}
	
	/**
	 * ぼかしモードを設定
	 * @param blurMode 0(指定なし) 1(シャープ) 2(グラデーション)
	 */
	public void setBlurMode(int blurMode) {
		// Modes 1 and 2 turn blur on, arm one fade and mark the helper in process; any other
		// value, 0 included, turns blur off.
		switch (blurMode) {
		case 1:		// シャープ
			mGaussianBlurOn = true;
			mGaussianBlurFadeOnce = true;
			filterBlur.setInProcess(true);
			filterBlur.mGaussianBlurMode = BLUR_CIRCLE;
			break;
		case 2:		// グラデーション
			mGaussianBlurOn = true;
			mGaussianBlurFadeOnce = true;
			filterBlur.setInProcess(true);
			filterBlur.mGaussianBlurMode = BLUR_LINER;
			break;
		default:	// 指定なし
			mGaussianBlurOn = false;
			mGaussianBlurFadeOnce = false;
			filterBlur.setInProcess(false);
			filterBlur.mGaussianBlurMode = BLUR_NONE;
			break;
		}
		
	}
	
	
	/**
	 * イメージ取得
	 * @return
	 */
	private Bitmap getBitmapImage(int width, int height, boolean upsidedown) {
		Logger.d(TAG, "getBitmapImage %dx%d", width, height);
		
		// ピクセルストア
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		
		// キャプチャ
        int[] buffer = new int[(width * height)];
        IntBuffer p = IntBuffer.wrap(buffer);
        p.position(0);
        // Reads from whichever framebuffer is bound at the call; each int holds one pixel's four
        // RGBA bytes, so the array needs width*height entries.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, p);
        
        // 読み込んだピクセルからBitmapを生成
        return BitmapUtil2.createBitmap(buffer, width, height, Bitmap.Config.ARGB_8888, upsidedown);
        
	}
	
	/**
	 * すべてのフィルタ破棄
	 * 基本的にエラー発生時のみの処理
	 */
	private void destroyAllFilter() {
		
		// Null checks let this run even when a failed onSurfaceCreated left some filters unbuilt.
		if(filterNormal != null)filterNormal.onDestroy();
		if(filterRGB != null)filterRGB.onDestroy();
		if(filterHSV != null)filterHSV.onDestroy();
		if(filterBlur != null)filterBlur.onDestroy();
		if(filterFrame != null)filterFrame.onDestroy();
		
	}

}
