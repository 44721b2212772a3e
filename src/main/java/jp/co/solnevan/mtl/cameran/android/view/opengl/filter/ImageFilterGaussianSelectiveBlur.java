/*
 * Blurs the caller's frame with two one-directional Gaussian passes and blends that blur with a
 * white texture, weighted by an alpha that fades one step per frame. The selective-blur shader
 * then gets the sharp original, the blended blur, a radius and a point, and the result is copied
 * back into the caller's FBO. onSurfaceCreated must run first to fetch the shaders and load the
 * white texture. onSurfaceChanged must run next to size the two scratch FBOs and record the texel
 * sizes. mInProcess sets the direction that updateAlpha steps mAlpha on each draw.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.filter;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.util.Logger;
import jp.co.solnevan.mtl.cameran.android.view.opengl.Fbo;
import jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer;
import jp.co.solnevan.mtl.cameran.android.view.opengl.ShaderManager;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageAlphaBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageGaussianBlur;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageGaussianSelectiveBlur;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImagePassthrough;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

public class ImageFilterGaussianSelectiveBlur extends Renderer {

	private final static String TAG = ImageFilterGaussianSelectiveBlur.class.getSimpleName();

	private ShaderImagePassthrough mShaderPassthrough;
	private ShaderImageGaussianBlur mShaderGaussianBlur;
	private ShaderImageAlphaBlend mShaderAlphaBlend;
	private ShaderImageGaussianSelectiveBlur mShaderGaussianSelectiveBlur;

	private final Fbo mFboResult = new Fbo(); // 縦にブラをかけた結果
	private final Fbo mFboResult2 = new Fbo(); // 横にブラをかけた結果

	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCoordBuffer;

	/**
	 * Holds only the white texture loaded in onSurfaceCreated, which onDestroy deletes.
	 */
	private final int[] mTextures = new int[1];

	public static final int BLUR_NONE = 0;
	public static final int BLUR_CIRCLE = 1;
	public static final int BLUR_LINER = 2;

	/**
	 * Direction of the fade applied by updateAlpha: true raises mAlpha toward MAX_ALPHA, false
	 * lowers it toward MIN_ALPHA; it is public so the owner can flip it between frames.
	 */
	public boolean mInProcess = true;

	private static final float FADEOUT_ALPHA_START = 0.0f;
	private static final float FADEOUT_ALPHA_STEP = 0.07f;
	private static final float FADEIN_ALPHA_START = 0.3f;
	private static final float FADEIN_ALPHA_STEP = 0.1f;
	private static final float MIN_ALPHA = 0.0f;
	private static final float MAX_ALPHA = 0.6f;

	/**
	 * Starts at 0.1 and changes only in updateAlpha, once per onDrawFrame; it weights the white
	 * texture in the alpha-blend pass.
	 */
	private float mAlpha = 0.1f;

	private float mRadius;

	private float mPointX;
	private float mPointY;

	/**
	 * Set in onSurfaceChanged and divided into 1.0f for the blur offsets, so they must be set
	 * before the first draw; a zero gives an infinite float offset rather than an exception.
	 */
	private int mRenderWidth;
	private int mRenderHeight;

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);

		// Frees the scratch FBOs and the white texture; the shaders belong to the ShaderManager
		// and are not released here.
		mFboResult.reset();
		mFboResult2.reset();
		GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
	}

	@Override
	public void onSurfaceCreated(Context context, ShaderManager smng, boolean thumbRender) throws Exception {
		Logger.d(TAG, "onSurfaceCreated thumb:%s", thumbRender);

		mThumbRender = thumbRender;

		mShaderPassthrough = (ShaderImagePassthrough) smng.getShader(ShaderImagePassthrough.class.getName());
		mShaderGaussianBlur = (ShaderImageGaussianBlur)smng.getShader(ShaderImageGaussianBlur.class.getName());
		mShaderAlphaBlend = (ShaderImageAlphaBlend)smng.getShader(ShaderImageAlphaBlend.class.getName());
		mShaderGaussianSelectiveBlur = (ShaderImageGaussianSelectiveBlur)smng.getShader(ShaderImageGaussianSelectiveBlur.class.getName());

		mShaderPassthrough.setProgram();
		mShaderGaussianBlur.setProgram();
		mShaderAlphaBlend.setProgram();
		mShaderGaussianSelectiveBlur.setProgram();
		
		mTextures[0] = GLES20Util.loadTexture(context, R.drawable.white);

		mVertexBuffer = GLES20Util.getVertexBuffer();
		// Built once here and reused by every pass of every frame.
		mCoordBuffer = GLES20Util.getCoordBufferFromMap(1);
	}

	@Override
	public void onSurfaceChanged(int width, int height) throws Exception {
		Logger.d(TAG, "onSurfaceChanged %dx%d thumb:%s", width, height, mThumbRender);

		// FBOを生成
		mFboResult.init(width, height, 1, false, false);
		mFboResult2.init(width, height, 1, false, false);

		mRenderWidth = width;
		mRenderHeight = height;
	}

	@Override
	public void onDrawFrame(Fbo fbo) {
		Logger.d(TAG, "[START]onDrawFrame radius:%f posX:%f posY:%f", mRadius, mPointX, mPointY);
		
		// Stepped before drawing so this frame's blend already uses the new alpha.
		updateAlpha();
		
		// 変化後後画像 結果を mFboResult に格納
		mFboResult.bind();
		mFboResult.bindTexture(0);
		// Vertical pass: offset (0, 1/height) from the caller's frame, e.g. 1/1080 ≈ 0.000926 in
		// texture units for a 1080-pixel-tall surface.
		mShaderGaussianBlur.draw(2.0f, 0.00f, 1.0f / mRenderHeight, fbo.getTexture(0), mVertexBuffer, mCoordBuffer);

		// 変化後後画像 結果を mFboResult2 に格納
		mFboResult2.bind();
		mFboResult2.bindTexture(0);
		// Horizontal pass over the vertical result with step 1/width, so the two passes together
		// blur in both directions.
		mShaderGaussianBlur.draw(2.0f, 1.0f / mRenderWidth, 0.00f, mFboResult.getTexture(0), mVertexBuffer, mCoordBuffer);

		// AlphaBlendの結果を mFboResult に格納
		mFboResult.bind();
		mFboResult.bindTexture(0);
		// mFboResult can be overwritten here because the previous pass has already consumed its
		// vertical blur.
		mShaderAlphaBlend.draw(mAlpha, mFboResult2.getTexture(0), mTextures[0], mVertexBuffer, mCoordBuffer, mCoordBuffer);

		// 最終結果を mFboResult2 に格納
		mFboResult2.bind();
		mFboResult2.bindTexture(0);
		// fbo still holds the untouched original, since nothing has written to it yet; rendering
		// into mFboResult2 keeps this shader from sampling the texture it writes.
		mShaderGaussianSelectiveBlur.draw(mRadius, mPointX, mPointY, 1.0f, fbo.getTexture(0), mFboResult.getTexture(0), mVertexBuffer, mCoordBuffer, mCoordBuffer);

		// mFboResult2に格納された最終の画像を fbo に戻す
		fbo.bind();
		fbo.bindTexture(0);
		mShaderPassthrough.draw(mFboResult2.getTexture(0), mVertexBuffer, mCoordBuffer);
		
		Logger.d(TAG, "[END]onDrawFrame");
	}

	/**
	 * Stores the selection so later one-argument onDrawFrame calls reuse it; until this is first
	 * called, radius and point are all 0.
	 */
	public void onDrawFrame(Fbo fbo, float radius, float pointX, float pointY) {
		mRadius = radius;
		mPointX = pointX;
		mPointY = pointY;

		onDrawFrame(fbo);
	}

	/**
	 * Exact float comparison works because updateAlpha assigns MAX_ALPHA or MIN_ALPHA outright
	 * whenever it reaches a limit.
	 */
	public boolean isInProcessAlpha() {
		if(mInProcess) {
			return mAlpha != MAX_ALPHA;
		}
		return mAlpha != MIN_ALPHA;
	}

	public float getAlpha() {
		return mAlpha;
	}

	/**
	 * Fading up from the initial 0.1 adds 0.07 per frame (0.17, 0.24 … 0.59), and then 0.66 is
	 * clamped to 0.6. Fading down first lowers anything above 0.3 to 0.3 and then subtracts 0.1,
	 * so the first frame down from 0.6 yields 0.2, and later frames continue until the value is
	 * clamped to 0.0.
	 */
	private void updateAlpha() {
		if(mInProcess) {
			if(mAlpha < MIN_ALPHA) mAlpha = MIN_ALPHA;
			if(mAlpha < MAX_ALPHA) {
				mAlpha += FADEOUT_ALPHA_STEP;
				if(mAlpha >= MAX_ALPHA) {
					mAlpha = MAX_ALPHA;
				}
				Logger.d(TAG, "updateAlpha up alpha:%f", mAlpha);
			}
		} else {
			if(mAlpha > FADEIN_ALPHA_START) mAlpha = FADEIN_ALPHA_START;
			if(mAlpha > MIN_ALPHA) {
				mAlpha -= FADEIN_ALPHA_STEP;
				if(mAlpha <= MIN_ALPHA) {
					mAlpha = MIN_ALPHA;
				}
				Logger.d(TAG, "updateAlpha down alpha:%f", mAlpha);
			}
		}
	}
}
