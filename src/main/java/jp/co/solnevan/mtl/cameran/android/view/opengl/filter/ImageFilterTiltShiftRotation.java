/*
 * Draws a tilt-shift effect on a frame held in an Fbo. A blurred copy is blended with a white
 * texture in two scratch FBOs, and the tilt-shift shader then mixes that copy with the sharp
 * source, writing the result back into src. The five-argument onDrawFrame stores the focus point,
 * angle and size and then runs the one-argument draw. Each frame also steps mAlpha, the blend
 * weight of the white texture, toward 0.6 while mInProcess is true and toward 0 while it is false.
 * onSurfaceCreated and onSurfaceChanged must both run before the first frame.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImagePassthrough;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageTiltShiftRotation;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

public class ImageFilterTiltShiftRotation extends Renderer {

	private static final String TAG = ImageFilterTiltShiftRotation.class.getSimpleName();
	
    /**
     * These are the two end points of the fade. As updateAlpha uses them, the FADEOUT constants
     * drive the rise toward MAX_ALPHA and the FADEIN constants drive the fall toward MIN_ALPHA.
     */
    private static final float MAX_ALPHA = 0.6f;
    private static final float MIN_ALPHA = 0f;
	private static final float FADEIN_ALPHA_START = 0.3f;
	private static final float FADEIN_ALPHA_STEP = 0.1f;
	private static final float FADEOUT_ALPHA_START = 0.0f;
	private static final float FADEOUT_ALPHA_STEP = 0.07f;

	/**
	 * Only the five-argument onDrawFrame sets these. The one-argument form reuses whatever was
	 * stored last, which is 0 before any call.
	 */
	private float mPointX;
	private float mPointY;
	private float mAngle;
	private float mSize;

	
	private final Fbo mFboResult = new Fbo();
	private final Fbo mFboResult2 = new Fbo();

	/**
	 * Used as divisors for the blur offsets. They stay 0 until onSurfaceChanged runs, which is why
	 * that call must come before the first draw.
	 */
	private int mRenderWidth;
	private int mRenderHeight;

	private final int[] mTextures = new int[1];
	private ShaderImagePassthrough mShaderPassthrough;
	private ShaderImageGaussianBlur mShaderGaussianBlur;
	private ShaderImageAlphaBlend mShaderAlphaBlend;
	private ShaderImageTiltShiftRotation mShaderTiltShiftRotation;
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCoordBuffer;
	/**
	 * Public and read on every frame. True makes updateAlpha raise mAlpha, and false makes it
	 * lower mAlpha.
	 */
	public boolean mInProcess = true;
	
	/**
	 * Starts at 0.1, so the first rising frame gives 0.17.
	 */
	private float mAlpha = FADEIN_ALPHA_STEP;

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);
		mFboResult.reset();
		mFboResult2.reset();
    	GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
	}

	@Override
	public void onSurfaceCreated(Context context, ShaderManager smng, boolean isThumbRender)
			throws Exception {
		Logger.d(TAG, "onSurfaceCreated thumb:%s", isThumbRender);
		mThumbRender = isThumbRender;
    	mShaderPassthrough = (ShaderImagePassthrough) smng.getShader(ShaderImagePassthrough.class.getName());
    	mShaderGaussianBlur = (ShaderImageGaussianBlur) smng.getShader(ShaderImageGaussianBlur.class.getName());
    	mShaderAlphaBlend = (ShaderImageAlphaBlend) smng.getShader(ShaderImageAlphaBlend.class.getName());
    	mShaderTiltShiftRotation = (ShaderImageTiltShiftRotation) smng.getShader(ShaderImageTiltShiftRotation.class.getName());
    	mShaderPassthrough.setProgram();
    	mShaderGaussianBlur.setProgram();
    	mShaderAlphaBlend.setProgram();
    	mShaderTiltShiftRotation.setProgram();
    	mTextures[0] = GLES20Util.loadTexture(context, R.drawable.white);
    	// The buffers are fetched once here and reused on every frame. The same coordinate buffer
    	// is passed for both inputs of each two-texture draw.
    	mVertexBuffer = GLES20Util.getVertexBuffer();
        mCoordBuffer = GLES20Util.getCoordBufferFromMap(1);
	}

	@Override
	public void onSurfaceChanged(int width, int height) throws Exception {
		Logger.d(TAG, "onSurfaceChanged %dx%d thumb:%s", width, height, mThumbRender);
		mFboResult.init(width, height, 1, false, false);
		mFboResult2.init(width, height, 1, false, false);
		mRenderWidth = width;
		mRenderHeight = height;
	}

	@Override
	public void onDrawFrame(Fbo src) {
		Logger.d(TAG, "[START]onDrawFrame posX:%f posY:%f angle:%f size:%f", mPointX, mPointY, mAngle, mSize);

		// The alpha is stepped before drawing, so each frame renders with the new value.
		updateAlpha();

        final int textureWhite = mTextures[0];
    	mFboResult.bind();{{
    		mFboResult.bindTexture(0);
			// The first blur pass reads src and steps by 1/height along y. The next pass reads
			// that output and steps by 1/width along x. For a 1920x1080 surface the steps are
			// 1/1080 and 1/1920.
			mShaderGaussianBlur.draw(2.0f, 0, 1f / mRenderHeight, 
					src.getTexture(0),
					mVertexBuffer, mCoordBuffer);
    	}}mFboResult2.bind();{{
    		mFboResult2.bindTexture(0);
    		mShaderGaussianBlur.draw(2.0f, 1f / mRenderWidth, 0, 
    				mFboResult.getTexture(0),
    				mVertexBuffer, mCoordBuffer);
    	}}mFboResult.bind();{{
			mFboResult.bindTexture(0);
			// Blends the blurred image with the white texture at mAlpha and draws the result into
			// mFboResult.
			mShaderAlphaBlend.draw(mAlpha, mFboResult2.getTexture(0), textureWhite,
					mVertexBuffer, mCoordBuffer, mCoordBuffer);
    	}}mFboResult2.bind();{{
			// The tilt-shift pass gets the sharp src texture and the blurred, blended texture from
			// mFboResult.
			mFboResult2.bindTexture(0);
			// tilt shift.
			mShaderTiltShiftRotation.draw(mPointX, mPointY, mSize, 1.0f, mAngle, src.getTexture(0), mFboResult.getTexture(0),
					mVertexBuffer, mCoordBuffer, mCoordBuffer);
    	}}src.bind();{{
    		// A passthrough draw copies the result back into src. This is safe because src's
    		// texture was last read in the pass above.
    		src.bindTexture(0);
			mShaderPassthrough.draw(mFboResult2.getTexture(0), mVertexBuffer, mCoordBuffer);
    	}}	
		Logger.d(TAG, "[END]onDrawFrame");
	}

	public void onDrawFrame(Fbo src, float posX, float posY, float angle, float size) {
		mPointX = posX;
		mPointY = posY;
		mAngle = angle;
		mSize = size;

		onDrawFrame(src);
	}

	/**
	 * Returns true while the fade has not yet reached the end point for the current direction. The
	 * exact comparison works only because updateAlpha clamps to exactly MAX_ALPHA or MIN_ALPHA.
	 */
	public boolean isInProcessAlpha() {
		return mInProcess ? mAlpha != MAX_ALPHA : mAlpha != MIN_ALPHA;
	}

	public float getAlpha() {
		return mAlpha;
	}

	private void updateAlpha() {
		if (mInProcess){
			// On the rise, values below 0 are first lifted to 0, then 0.07 is added each frame.
			// From 0.1 this gives 0.17, 0.24 and so on up to 0.59, and the next step passes 0.6
			// and is clamped to it.
			if (mAlpha < FADEOUT_ALPHA_START) mAlpha = FADEOUT_ALPHA_START;
			if (mAlpha < MAX_ALPHA) {
				mAlpha += FADEOUT_ALPHA_STEP;
				if (mAlpha >= MAX_ALPHA) mAlpha = MAX_ALPHA;
				Logger.d(TAG, "updateAlpha up alpha:%f", mAlpha);
			}
		}
		else {
			// On the fall, anything above 0.3 is first cut to 0.3, then 0.1 is taken off each
			// frame until the clamp leaves exactly 0. A fade starting from 0.6 therefore renders
			// about 0.2 on its first frame.
			if (mAlpha > FADEIN_ALPHA_START) mAlpha = FADEIN_ALPHA_START;
			if (mAlpha > MIN_ALPHA) {
				mAlpha -= FADEIN_ALPHA_STEP;
				if (mAlpha <= MIN_ALPHA) mAlpha = MIN_ALPHA;
				Logger.d(TAG, "updateAlpha down alpha:%f", mAlpha);
			}
		}

	}
	
}
