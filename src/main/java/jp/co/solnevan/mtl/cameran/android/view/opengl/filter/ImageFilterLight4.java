/*
 * Applies a two-pass light filter to the frame in the caller's Fbo: a level correction into
 * mFboResult, then a screen blend of that result with one filter image back into the caller's Fbo.
 * onSurfaceCreated fetches the shaders and loads the image, and onSurfaceChanged sizes the working
 * buffers, both before onDrawFrame runs. The level values stay fixed, and only the filter image
 * follows mRenderType and the thumbnail flags.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageLevel;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageScreenBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

/**
 * ライトのレンダラ
 * 
 * 1.ShaderImageLevel
 * 2.画像合成
 */
public class ImageFilterLight4 extends Renderer {

	private static final String TAG = ImageFilterLight4.class.getSimpleName();

	/**
	 * シェーダ
	 */
	// レベル補正
	private ShaderImageLevel mShaderLevel;
	// スクリーン
	private ShaderImageScreenBlend mShaderScreenBlend;

	/**
	 * バッファ
	 */
	// ポジション（常に定数）
	private FloatBuffer mVertexBuffer;
	// テクスチャ(FBOで使用)
	private FloatBuffer mCoordBuffer1;
	// テクスチャ(テクスチャ画像で使用)
	private FloatBuffer mCoordBuffer2;

	/**
	 * テクスチャ
	 */
	// 作業用FBO
	private final Fbo mFboResult = new Fbo();
	private final Fbo mFboResult2 = new Fbo();

	// フィルタ画像 : [0]通常, [1]mRenderType 3用
	private final int[] mTextures = new int[2];

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);

		mFboResult.reset();
		mFboResult2.reset();

		// In simple thumbnail mode slot 1 is never loaded and still holds 0, which
		// glDeleteTextures ignores.
		GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
	}

	@Override
	public void onSurfaceCreated(Context context, ShaderManager smng, boolean isThumb) throws Exception {
		Logger.d(TAG, "onSurfaceCreated");
		mThumbRender = isThumb;

		// ShaderをShaderManagerに取りに行く
		mShaderLevel = (ShaderImageLevel) smng.getShader(ShaderImageLevel.class.getName());
		mShaderScreenBlend= (ShaderImageScreenBlend) smng.getShader(ShaderImageScreenBlend.class.getName());

		// 初期化.
		mShaderLevel.setProgram();
		mShaderScreenBlend.setProgram();

		// Simple thumbnail renderers load only slot 0. Slot 1, used when mRenderType is 3, is
		// loaded for every other render.
		if (mThumbRender && mSimpleThumbMode) {
			mTextures[0] = GLES20Util.loadTexture(context, R.drawable.light4_filter01_thumb);
		} else {
			mTextures[0] = GLES20Util.loadTexture(context, R.drawable.light4_filter01);
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.light4_3_filter01);

		}
	}

	@Override
	public void onSurfaceChanged(int width, int height) throws Exception {
		Logger.d(TAG, "onSurfaceChanged");
		// The working buffers take the surface size so the level pass output matches the incoming
		// frame.
		mFboResult.init(width, height, 1, false, false);
		mFboResult2.init(width, height, 1, false, false);
	}

	@Override
	public void onDrawFrame(Fbo fboBef) {
		Logger.d(TAG, "onDrawFrame");
		// mCoordBuffer2, used for the filter image, varies with mRenderType; mCoordBuffer1 is used
		// for the FBO textures.
		mVertexBuffer = GLES20Util.getVertexBuffer();
		mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
		mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

		float high, mid, low;
		int tex1;
		{
			// Level values are the same for every render type. Only the filter image depends on
			// mRenderType, and a simple thumbnail always takes slot 0.
			high = 246.0f;
			mid = 2.33f;
			low = 40.0f;
			// Example: mRenderType 3 on a full render picks slot 1; mRenderType 3 on a simple
			// thumbnail falls back to slot 0, because slot 1 was never loaded there.
			if (mRenderType != 3 || (mThumbRender && mSimpleThumbMode)) {
				tex1 = mTextures[0];
			}else{
				tex1 = mTextures[1];
			}
		}
		
		mFboResult.bind();
		mFboResult.bindTexture(0);
		// The level pass reads fboBef and writes mFboResult, so the screen pass can read the
		// corrected frame while drawing over fboBef.
		mShaderLevel.draw(high, mid, low, fboBef.getTexture(0), mVertexBuffer, mCoordBuffer1);

		fboBef.bind();
		fboBef.bindTexture(0);
		mShaderScreenBlend.draw(mFboResult.getTexture(0), tex1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

	}

}
