/*
 * Adjusts the brightness, saturation and contrast of the frame in texture 0 of the given Fbo in
 * three passes: brightness into mFboResult, saturation into mFboResult2, and contrast back into
 * the given Fbo. The four-argument onDrawFrame stores the three amounts and then runs the plain
 * onDrawFrame, which reads only the stored fields. No bitmap maps are loaded, so onDestroy only
 * resets the two scratch Fbos.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.filter;

import android.content.Context;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.util.Logger;
import jp.co.solnevan.mtl.cameran.android.view.opengl.Fbo;
import jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer;
import jp.co.solnevan.mtl.cameran.android.view.opengl.ShaderManager;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageBrightness;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageContrast;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImagePassthrough;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageSaturation;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

/**
 * HSV用エフェクト
 */
public class ImageFilterHSV extends Renderer {
	private static final String TAG = ImageFilterHSV.class.getSimpleName();

	private ShaderImagePassthrough mShaderPassthrough;
	private ShaderImageBrightness mShaderBrightness;
	private ShaderImageSaturation mShaderSaturation;
	private ShaderImageContrast mShaderContrast;
	/**
	 * These are set only by the four-argument onDrawFrame. The plain onDrawFrame reuses the last
	 * values, which stay 0 until that overload has run once.
	 */
	private float mBrightness;
	private float mSaturation;
	private float mContrast;

	/**
	 * Fetched once in onSurfaceCreated; one fixed coordinate buffer from map 1 serves all three
	 * passes, and nothing here depends on mRenderType.
	 */
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCoordBuffer;

	private final Fbo mFboResult = new Fbo();
	private final Fbo mFboResult2 = new Fbo();

	public ImageFilterHSV() {
		super();
	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);
		mFboResult.reset();
		mFboResult2.reset();
	}

	@Override
	public void onSurfaceCreated(Context context, ShaderManager smng, boolean thumbRender) throws Exception {
		Logger.d(TAG, "onSurfaceCreated thumb:%s", thumbRender);
		mThumbRender = thumbRender;
		mShaderPassthrough = (ShaderImagePassthrough) smng.getShader(ShaderImagePassthrough.class.getName());
		mShaderBrightness = (ShaderImageBrightness) smng.getShader(ShaderImageBrightness.class.getName());
		mShaderSaturation = (ShaderImageSaturation) smng.getShader(ShaderImageSaturation.class.getName());
		mShaderContrast = (ShaderImageContrast) smng.getShader(ShaderImageContrast.class.getName());
		mShaderPassthrough.setProgram();
		mShaderBrightness.setProgram();
		mShaderSaturation.setProgram();
		mShaderContrast.setProgram();

		mVertexBuffer = GLES20Util.getVertexBuffer();
		mCoordBuffer = GLES20Util.getCoordBufferFromMap(1);
	}

	@Override
	public void onSurfaceChanged(int width, int height) throws Exception {
		Logger.d(TAG, "onSurfaceChanged %dx%d thumb:%s", width, height, mThumbRender);
		// The scratch targets match the surface size and must be initialized before the first
		// draw.
		mFboResult.init(width, height, 1, false, false);
		mFboResult2.init(width, height, 1, false, false);
	}

	@Override
	public void onDrawFrame(final Fbo fbo) {
		Logger.d(TAG, "[START]onDrawFrame renderType:%d thumb:%s", mRenderType, mThumbRender);

		mFboResult.bind();
		mFboResult.bindTexture(0);
		mShaderBrightness.draw(
				mBrightness,
				fbo.getTexture(0),
				mVertexBuffer,
				mCoordBuffer);

		mFboResult2.bind();
		mFboResult2.bindTexture(0);
		mShaderSaturation.draw(
				mSaturation,
				mFboResult.getTexture(0),
				mVertexBuffer,
				mCoordBuffer);

		// The input Fbo is read only by the brightness pass, so it can receive the final contrast
		// output.
		fbo.bind();
		fbo.bindTexture(0);
		mShaderContrast.draw(
				mContrast,
				mFboResult2.getTexture(0),
				mVertexBuffer,
				mCoordBuffer);

		Logger.d(TAG, "[END]onDrawFrame");
	}

	/**
	 * Example: onDrawFrame(fbo, b, s, c) sets the fields and then draws; a later onDrawFrame(fbo)
	 * repeats the same b, s and c.
	 */
	public void onDrawFrame(final Fbo fbo, float brightness, float saturation, float contrast) {
		mBrightness = brightness;
		mSaturation = saturation;
		mContrast = contrast;
		onDrawFrame(fbo);
	}
}
