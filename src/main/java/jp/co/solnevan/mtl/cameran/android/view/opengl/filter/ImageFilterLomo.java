/*
 * Applies a three-pass filter to the frame in the caller's Fbo: a level correction, a screen blend
 * with the first filter image, then a normal blend with the second. onSurfaceCreated must fetch
 * the shaders and load the images before drawing, and onSurfaceChanged sizes the two working
 * buffers. Data moves from the caller's Fbo into mFboResult, then mFboResult2, and back into the
 * caller's Fbo, so no pass reads the texture it draws into. Both draw branches use the same levels
 * and passes.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageNormalBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageScreenBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

/**
 * ロモのレンダラ
 * 
 * 1.ShaderImageLevel
 * 2.ShaderImageScreenBlend
 * 3.ShaderImageNormalBlend
 */
public class ImageFilterLomo extends Renderer {

	private static final String TAG = ImageFilterLomo.class.getSimpleName();

	/**
	 * シェーダ
	 */
	// レベル補正
	private ShaderImageLevel mShaderLevel;
	// 合成
	private ShaderImageScreenBlend mShaderScreenBlend;
	// 合成
	private ShaderImageNormalBlend mShaderNormalBlend;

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
	/**
	 * Holds the screen-blend result that the final normal blend reads.
	 */
	private final Fbo mFboResult2 = new Fbo();

	// フィルタ画像 : [1],[2]を使用
	private final int[] mTextures = new int[3];

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);

		mFboResult.reset();
		mFboResult2.reset();

		// Slot 0 is never loaded and holds 0, which glDeleteTextures ignores.
		GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
	}

	@Override
	public void onSurfaceCreated(Context context, ShaderManager smng, boolean isThumb) throws Exception {
		mThumbRender = isThumb;

		// ShaderをShaderManagerに取りに行く
		mShaderLevel = (ShaderImageLevel) smng.getShader(ShaderImageLevel.class.getName());
		mShaderScreenBlend = (ShaderImageScreenBlend) smng.getShader(ShaderImageScreenBlend.class.getName());
		mShaderNormalBlend = (ShaderImageNormalBlend) smng.getShader(ShaderImageNormalBlend.class.getName());

		// 初期化.
		mShaderLevel.setProgram();
		mShaderScreenBlend.setProgram();
		mShaderNormalBlend.setProgram();

		// The image size depends on mThumbRender alone, not on mSimpleThumbMode, so each thumbnail
		// renderer gets the thumb images whichever draw branch later runs.
		if (mThumbRender) {
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.lofi_filter01_thumb);
			mTextures[2] = GLES20Util.loadTexture(context, R.drawable.lofi_filter02_thumb);
		} else {
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.lofi_filter01);
			mTextures[2] = GLES20Util.loadTexture(context, R.drawable.lofi_filter02);
		}
	}

	@Override
	public void onSurfaceChanged(int width, int height) throws Exception {
		// Both working buffers take the surface size before any draw, so each pass output matches
		// the incoming frame.
		mFboResult.init(width, height, 1, false, false);
		mFboResult2.init(width, height, 1, false, false);
	}

	@Override
	public void onDrawFrame(Fbo fboBef) {

		mVertexBuffer = GLES20Util.getVertexBuffer();
		mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
		// mCoordBuffer2, used for the filter images, varies with mRenderType, while the level pass
		// needs only mCoordBuffer1.
		mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

		float high, mid, low;
		// This branch and the other one set the same levels, 210, 1.43 and 48, and run identical
		// passes, so the thumbnail flags change only which images were loaded.
		if (mThumbRender && mSimpleThumbMode) {
			high = 210.0f;
			mid = 1.43f;
			low = 48.0f;
			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderLevel.draw(high, mid, low, fboBef.getTexture(0), mVertexBuffer, mCoordBuffer1);

			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderScreenBlend.draw(mFboResult.getTexture(0), mTextures[1], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			fboBef.bind();
			fboBef.bindTexture(0);
			// The final pass writes into fboBef; its texture was only read by the level pass, so
			// the output replaces the caller's frame.
			mShaderNormalBlend.draw(mFboResult2.getTexture(0), mTextures[2], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
		} else {
			high = 210.0f;
			mid = 1.43f;
			low = 48.0f;
			
				mFboResult.bind();
				mFboResult.bindTexture(0);
				mShaderLevel.draw(high, mid, low, fboBef.getTexture(0), mVertexBuffer, mCoordBuffer1);

				mFboResult2.bind();
				mFboResult2.bindTexture(0);
				mShaderScreenBlend.draw(mFboResult.getTexture(0), mTextures[1], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

				fboBef.bind();
				fboBef.bindTexture(0);
				mShaderNormalBlend.draw(mFboResult2.getTexture(0), mTextures[2], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
		}
	}

}
