/*
 * Applies a three-pass look to the frame in texture 0 of the given Fbo: a level adjustment into
 * mFboResult, a lighten blend with one map into mFboResult2, and a screen blend with a second map
 * back into the given Fbo. onSurfaceCreated fetches the three shaders and loads the maps,
 * onSurfaceChanged sizes the two scratch Fbos, and onDrawFrame picks level values and map slots
 * from the simple-thumbnail flags and mRenderType. The flags must match between creation and
 * drawing, since only the full-render load fills slot 3.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageLightenBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageScreenBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

/**
 * Hanabi1用
 */
public class ImageFilterHanabi1 extends Renderer {
	private static final String TAG = ImageFilterHanabi1.class.getSimpleName();

	private ShaderImageScreenBlend mShaderScreenBlend;
	private ShaderImageLevel mShaderLevel;
	private ShaderImageLightenBlend mShaderLightenBlend;

	/**
	 * These are fetched again each frame. mCoordBuffer2 follows mRenderType and is used only by
	 * the two blends, for their map.
	 */
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCoordBuffer1;
	private FloatBuffer mCoordBuffer2;

	private final Fbo mFboResult = new Fbo();
	private final Fbo mFboResult2 = new Fbo();

	/**
	 * Slots 0 and 4 are never loaded and stay 0. Slot 3 holds the render type 3 lighten map and is
	 * loaded for every render but the simple thumbnail.
	 */
	private final int[] mTextures = new int[5];

	public ImageFilterHanabi1() {
		super();
	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);
		mFboResult.reset();
		mFboResult2.reset();
		// Deletes all five slots in one call; glDeleteTextures skips the 0 entries.
		GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
	}

	@Override
	public void onSurfaceCreated(Context context, ShaderManager smng, boolean thumbRender) throws Exception {
		mThumbRender = thumbRender;
		mShaderLevel = (ShaderImageLevel) smng.getShader(ShaderImageLevel.class.getName());
		mShaderLightenBlend = (ShaderImageLightenBlend) smng.getShader(ShaderImageLightenBlend.class.getName());
		mShaderScreenBlend = (ShaderImageScreenBlend) smng.getShader(ShaderImageScreenBlend.class.getName());

		mShaderLevel.setProgram();
		mShaderLightenBlend.setProgram();
		mShaderScreenBlend.setProgram();

		// Simple thumbnails load only the two _thumb maps; slot 3 is skipped because the thumbnail
		// branch never reads it.
		if (mThumbRender && mSimpleThumbMode) {
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.hanabi1_filter01_thumb);
			mTextures[2] = GLES20Util.loadTexture(context, R.drawable.hanabi1_filter02_thumb);
		} else {
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.hanabi1_filter01);
			mTextures[2] = GLES20Util.loadTexture(context, R.drawable.hanabi1_filter02);
			mTextures[3] = GLES20Util.loadTexture(context, R.drawable.hanabi1_3_filter01);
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
		int lightMapIn2;

		// Simple thumbnail: levels 187, 1.89 and 46 with slots 1 and 2, the same choice as a non-3
		// full render but with the _thumb maps.
		if (mThumbRender && mSimpleThumbMode) {

			level1 = 187.0f;
			level2 = 1.89f;
			amount = 46.0f;

			lightMapIn1 = mTextures[1];
			lightMapIn2 = mTextures[2];

			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderLevel.draw(
					level1,
					level2,
					amount,
					fbo.getTexture(0),
					mVertexBuffer,
					mCoordBuffer1);

			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderLightenBlend.draw(
					mFboResult.getTexture(0),
					lightMapIn1,
					mVertexBuffer,
					mCoordBuffer1,
					mCoordBuffer2);

			// フレームバッファに描画(スクリーンブレンド)
			fbo.bind();
			fbo.bindTexture(0);
			mShaderScreenBlend.draw(
					mFboResult2.getTexture(0),
					lightMapIn2,
					mVertexBuffer,
					mCoordBuffer1,
					mCoordBuffer2);

		} else {

			// Full render: type 3 switches to levels 235, 1.69 and 46 and the hanabi1_3 lighten
			// map in slot 3, but keeps slot 2 for the screen blend; other types use 187, 1.89 and
			// 46 with slots 1 and 2.
			if (mRenderType != 3) {
				level1 = 187.0f;
				level2 = 1.89f;
				amount = 46.0f;

				lightMapIn1 = mTextures[1];
				lightMapIn2 = mTextures[2];

			} else {
				level1 = 235.0f;
				level2 = 1.69f;
				amount = 46.0f;

				lightMapIn1 = mTextures[3];
				lightMapIn2 = mTextures[2];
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

			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			// Reads the level output in mFboResult; writing to the other Fbo keeps this pass from
			// sampling its own target.
			mShaderLightenBlend.draw(
					mFboResult.getTexture(0),
					lightMapIn1,
					mVertexBuffer,
					mCoordBuffer1,
					mCoordBuffer2);

			// フレームバッファに描画(スクリーンブレンド)
			fbo.bind();
			fbo.bindTexture(0);
			// fbo was read only by the level pass, so the screen output can overwrite it.
			mShaderScreenBlend.draw(
					mFboResult2.getTexture(0),
					lightMapIn2,
					mVertexBuffer,
					mCoordBuffer1,
					mCoordBuffer2);

		}
	}
}
