/*
 * Applies a five-pass look to the frame in texture 0 of the given Fbo: a level adjustment, then
 * soft-light, normal and screen blends, and a final normal blend, each blend against a bitmap map
 * loaded at surface creation. onSurfaceCreated fetches the four shaders and loads the maps, and
 * onSurfaceChanged sizes two scratch Fbos to the surface. onDrawFrame alternates between those
 * scratch Fbos and writes the last pass back into the given Fbo. The simple-thumbnail flags and
 * mRenderType decide which maps are loaded and which slots and level values a frame uses, so
 * creation and drawing must see the same flags.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageSoftLightBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

/**
 * Goldfish2用
 */
public class ImageFilterGoldfish2 extends Renderer {
	private static final String TAG = ImageFilterGoldfish2.class.getSimpleName();

	private ShaderImageScreenBlend mShaderScreenBlend;
	// レベル補正
	private ShaderImageLevel mShaderLevel;
	// ソフトライトブレンド
	private ShaderImageSoftLightBlend mShaderSoftLightBlend;
	// 通常ブレンド
	private ShaderImageNormalBlend mShaderNormalBlend;

	/**
	 * These are fetched again at the start of each onDrawFrame. mCoordBuffer1 comes from map 1 and
	 * feeds every pass, while mCoordBuffer2 follows mRenderType and goes only to the blend passes,
	 * alongside their map.
	 */
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCoordBuffer1;
	private FloatBuffer mCoordBuffer2;

	/**
	 * The passes alternate between these two scratch targets so that no pass samples the texture
	 * it is drawing into; onSurfaceChanged sizes both to the surface.
	 */
	private final Fbo mFboResult = new Fbo();
	private final Fbo mFboResult2 = new Fbo();

	/**
	 * Slot 0 is never loaded and stays 0. Slots 1 to 4 hold the maps used by every render type.
	 * Slots 5 to 7 hold the render type 3 maps and are loaded for every render but the simple
	 * thumbnail, where they stay 0.
	 */
	private final int[] mTextures = new int[8];

	public ImageFilterGoldfish2() {
		super();
	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);
		mFboResult.reset();
		mFboResult2.reset();
		// Deletes all eight slots in one call; glDeleteTextures skips the 0 entries, such as slot
		// 0 and the unloaded type 3 slots of a simple thumbnail.
		GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
	}

	@Override
	public void onSurfaceCreated(Context context, ShaderManager smng, boolean thumbRender) throws Exception {
		mThumbRender = thumbRender;
		mShaderLevel = (ShaderImageLevel) smng.getShader(ShaderImageLevel.class.getName());
		mShaderSoftLightBlend = (ShaderImageSoftLightBlend) smng.getShader(ShaderImageSoftLightBlend.class.getName());
		mShaderNormalBlend = (ShaderImageNormalBlend) smng.getShader(ShaderImageNormalBlend.class.getName());
		mShaderScreenBlend = (ShaderImageScreenBlend) smng.getShader(ShaderImageScreenBlend.class.getName());

		mShaderLevel.setProgram();
		mShaderSoftLightBlend.setProgram();
		mShaderNormalBlend.setProgram();
		mShaderScreenBlend.setProgram();

		// テクスチャ読み込み
		if (mThumbRender && mSimpleThumbMode) {
			// Simple thumbnails load only the four _thumb maps into slots 1 to 4; the type 3 maps
			// are skipped because the thumbnail branch of onDrawFrame never reads slots 5 to 7.
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.goldfish2_filter01_thumb);
			mTextures[2] = GLES20Util.loadTexture(context, R.drawable.goldfish2_filter02_thumb);
			mTextures[3] = GLES20Util.loadTexture(context, R.drawable.goldfish2_filter03_thumb);
			mTextures[4] = GLES20Util.loadTexture(context, R.drawable.goldfish2_filter04_thumb);
		} else {
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.goldfish2_filter01);
			mTextures[2] = GLES20Util.loadTexture(context, R.drawable.goldfish2_filter02);
			mTextures[3] = GLES20Util.loadTexture(context, R.drawable.goldfish2_filter03);
			mTextures[4] = GLES20Util.loadTexture(context, R.drawable.goldfish2_filter04);
			mTextures[5] = GLES20Util.loadTexture(context, R.drawable.goldfish2_3_filter01);
			mTextures[6] = GLES20Util.loadTexture(context, R.drawable.goldfish2_3_filter02);
			mTextures[7] = GLES20Util.loadTexture(context, R.drawable.goldfish2_3_filter03);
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
		int lightMapIn3;
		int lightMapIn4;

		// Simple thumbnail: levels 187, 1.89 and 46 with slots 1 to 4, the same choice as a non-3
		// full render, except that those slots hold the _thumb maps and mRenderType only changes
		// mCoordBuffer2.
		if (mThumbRender && mSimpleThumbMode) {

			level1 = 187.0f;
			level2 = 1.89f;
			amount = 46.0f;

			lightMapIn1 = mTextures[1];
			lightMapIn2 = mTextures[2];
			lightMapIn3 = mTextures[3];
			lightMapIn4 = mTextures[4];

			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderLevel.draw(
					level1,
					level2,
					amount,
					fbo.getTexture(0),
					mVertexBuffer,
					mCoordBuffer1);
			// ソフトライトブレンド
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderSoftLightBlend.draw(
					mFboResult.getTexture(0),
					lightMapIn1,
					mVertexBuffer,
					mCoordBuffer1,
					mCoordBuffer2);

			// Pass 3 reads mFboResult2 and overwrites mFboResult, whose level output from pass 1
			// is no longer needed.
			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderNormalBlend.draw(
					mFboResult2.getTexture(0),
					lightMapIn2,
					mVertexBuffer,
					mCoordBuffer1,
					mCoordBuffer2);

			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderScreenBlend.draw(
					mFboResult.getTexture(0),
					lightMapIn3,
					mVertexBuffer,
					mCoordBuffer1,
					mCoordBuffer2);

			// フレームバッファに描画(通常ブレンド)
			fbo.bind();
			fbo.bindTexture(0);
			// fbo is sampled only in pass 1, so writing the final result into it here does not
			// disturb any earlier pass.
			mShaderNormalBlend.draw(
					mFboResult2.getTexture(0),
					lightMapIn4,
					mVertexBuffer,
					mCoordBuffer1,
					mCoordBuffer2);

		} else {

			// Full render: type 3 uses levels 235, 1.69 and 46 with the goldfish2_3 maps in slots
			// 5 to 7, while every other type uses 187, 1.89 and 46 with slots 1 to 3; both keep
			// slot 4 for the final normal blend.
			if (mRenderType != 3) {
				level1 = 187.0f;
				level2 = 1.89f;
				amount = 46.0f;

				lightMapIn1 = mTextures[1];
				lightMapIn2 = mTextures[2];
				lightMapIn3 = mTextures[3];
				lightMapIn4 = mTextures[4];

			} else {
				level1 = 235.0f;
				level2 = 1.69f;
				amount = 46.0f;

				lightMapIn1 = mTextures[5];
				lightMapIn2 = mTextures[6];
				lightMapIn3 = mTextures[7];
				lightMapIn4 = mTextures[4];
			}

			// From here the pass chain is the same as in the thumbnail branch; only the inputs
			// picked above differ.
			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderLevel.draw(
					level1,
					level2,
					amount,
					fbo.getTexture(0),
					mVertexBuffer,
					mCoordBuffer1);
			// ソフトライトブレンド
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderSoftLightBlend.draw(
					mFboResult.getTexture(0),
					lightMapIn1,
					mVertexBuffer,
					mCoordBuffer1,
					mCoordBuffer2);

			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderNormalBlend.draw(
					mFboResult2.getTexture(0),
					lightMapIn2,
					mVertexBuffer,
					mCoordBuffer1,
					mCoordBuffer2);

			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderScreenBlend.draw(
					mFboResult.getTexture(0),
					lightMapIn3,
					mVertexBuffer,
					mCoordBuffer1,
					mCoordBuffer2);

			// フレームバッファに描画(通常ブレンド)
			fbo.bind();
			fbo.bindTexture(0);
			mShaderNormalBlend.draw(
					mFboResult2.getTexture(0),
					lightMapIn4,
					mVertexBuffer,
					mCoordBuffer1,
					mCoordBuffer2);

		}
	}
}
