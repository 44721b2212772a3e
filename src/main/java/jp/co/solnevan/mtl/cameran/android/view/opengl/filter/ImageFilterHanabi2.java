/*
 * Applies a two-pass look to the frame in texture 0 of the given Fbo: a level adjustment into
 * mFboResult, then a screen blend with one map back into the given Fbo. onSurfaceCreated fetches
 * the two shaders and loads the map, and onSurfaceChanged sizes the scratch Fbos. onDrawFrame
 * picks the level values and the map slot from the simple-thumbnail flags and mRenderType.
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
 * Hanabi2用
 */
public class ImageFilterHanabi2 extends Renderer {
	private static final String TAG = ImageFilterHanabi2.class.getSimpleName();

	private ShaderImageScreenBlend mShaderScreenBlend;
	private ShaderImageLevel mShaderLevel;

	/**
	 * These are fetched again each frame so that mCoordBuffer2 tracks mRenderType; it reaches only
	 * the screen blend, next to the map.
	 */
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCoordBuffer1;
	private FloatBuffer mCoordBuffer2;

	private final Fbo mFboResult = new Fbo();
	private final Fbo mFboResult2 = new Fbo();

	/**
	 * Slot 0 is never loaded and stays 0. Slot 2 holds the render type 3 map and is loaded for
	 * every render but the simple thumbnail. GL ignores the 0 entries when onDestroy deletes the array.
	 */
	private final int[] mTextures = new int[3];

	public ImageFilterHanabi2() {
		super();
	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);
		mFboResult.reset();
		mFboResult2.reset();
		GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
	}

	@Override
	public void onSurfaceCreated(Context context, ShaderManager smng, boolean thumbRender) throws Exception {
		mThumbRender = thumbRender;
		mShaderLevel = (ShaderImageLevel) smng.getShader(ShaderImageLevel.class.getName());
		mShaderScreenBlend = (ShaderImageScreenBlend) smng.getShader(ShaderImageScreenBlend.class.getName());

		mShaderLevel.setProgram();
		mShaderScreenBlend.setProgram();

		// Simple thumbnails load only the _thumb map into slot 1. The full render also loads the
		// type 3 map into slot 2, which only the full-render branch reads.
		if (mThumbRender && mSimpleThumbMode) {
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.hanabi2_filter01_thumb);
		} else {
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.hanabi2_filter01);
			mTextures[2] = GLES20Util.loadTexture(context, R.drawable.hanabi2_3_filter01);
		}
	}

	@Override
	public void onSurfaceChanged(int width, int height) throws Exception {
		mFboResult.init(width, height, 1, false, false);
		mFboResult2.init(width, height, 1, false, false);
	}

	@Override
	public void onDrawFrame(final Fbo fbo) {

		mVertexBuffer = GLES20Util.getVertexBuffer();
		mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
		mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

		// レベル補正
		float level1;
		float level2;
		float amount;

		int lightMapIn1;
		// Simple thumbnail: levels 187, 1.89 and 46 with slot 1, matching a non-3 full render
		// except that slot 1 holds the _thumb map.
		if (mThumbRender && mSimpleThumbMode) {

			level1 = 187.0f;
			level2 = 1.89f;
			amount = 46.0f;

			lightMapIn1 = mTextures[1];

			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderLevel.draw(
					level1,
					level2,
					amount,
					fbo.getTexture(0),
					mVertexBuffer,
					mCoordBuffer1);

			// フレームバッファに描画(スクリーンブレンド)
			fbo.bind();
			fbo.bindTexture(0);
			mShaderScreenBlend.draw(
					mFboResult.getTexture(0),
					lightMapIn1,
					mVertexBuffer,
					mCoordBuffer1,
					mCoordBuffer2);

		} else {

			// Full render: type 3 uses levels 235, 1.69 and 46 with slot 2, and any other type
			// uses 187, 1.89 and 46 with slot 1; amount is 46 in every case.
			if (mRenderType != 3) {
				level1 = 187.0f;
				level2 = 1.89f;
				amount = 46.0f;

				lightMapIn1 = mTextures[1];

			} else {
				level1 = 235.0f;
				level2 = 1.69f;
				amount = 46.0f;

				lightMapIn1 = mTextures[2];
			}

			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderLevel.draw(
					level1,
					level2,
					amount,
					fbo.getTexture(0),
					mVertexBuffer,
					mCoordBuffer1);

			// フレームバッファに描画(スクリーンブレンド)
			fbo.bind();
			fbo.bindTexture(0);
			// fbo was read only by the level pass, so the screened result can replace its texture
			// 0.
			mShaderScreenBlend.draw(
					mFboResult.getTexture(0),
					lightMapIn1,
					mVertexBuffer,
					mCoordBuffer1,
					mCoordBuffer2);

		}
	}
}
