/*
 * Applies a level adjustment to fbo's texture 0, then layers three overlay textures over it with
 * screen, normal and lighten blends, and writes the result back into fbo. Two scratch FBOs
 * alternate as source and target across the four passes. fbo is read in the first pass and written
 * only in the last. onSurfaceCreated loads the overlays and onSurfaceChanged sizes the scratch
 * FBOs, and both must run before onDrawFrame. mThumbRender, mSimpleThumbMode and mRenderType
 * together choose between two sets of three overlays.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageNormalBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageScreenBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

public class ImageFilterOrnament extends Renderer {
	private static final String TAG = ImageFilterOrnament.class.getSimpleName();

	/**
	 * 加工途中のテクスチャを格納するFBO
	 */
	private final Fbo mFboResult = new Fbo();

	/**
	 * 加工途中のテクスチャを格納するFBO
	 */
	private final Fbo mFboResult2 = new Fbo();

	/**
	 * テクスチャを格納する 
	 * 1:ornaments_filter01 (簡易サムネイル時はornaments_filter01_thumb)
	 * 2:ornaments_filter02 (簡易サムネイル時はornaments_filter02_thumb)
	 * 3:ornaments_filter03 (簡易サムネイル時はornaments_filter03_thumb)
	 * 4:ornaments_3_filter01 (簡易サムネイル時は未使用)
	 * 5:ornaments_3_filter02 (簡易サムネイル時は未使用)
	 * 6:ornaments_3_filter03 (簡易サムネイル時は未使用)
	 */
	private final int[] mTextures = new int[7];

	/**
	 * カラレベルの補正をするシェーダー
	 */
	private ShaderImageLevel mShaderLevel;

	/**
	 * スクリーンでブレンドするシェーダー
	 */
	private ShaderImageScreenBlend mShaderScreenBlend;

	/**
	 * 通常でブレンドするシェーダー
	 */
	private ShaderImageNormalBlend mShaderNormalBlend;

	/**
	 * 比較（明）で合成する
	 */
	private ShaderImageLightenBlend mShaderLightenBlend;

	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCoordBuffer1;
	private FloatBuffer mCoordBuffer2;

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);

		mFboResult.reset();
		mFboResult2.reset();

		// Slot 0 is never loaded, and slots 4 to 6 are not loaded for a simple thumbnail. Unloaded
		// slots stay 0, which glDeleteTextures ignores.
		GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
	}

	@Override
	public void onSurfaceCreated(Context context, ShaderManager smng, boolean thumb) throws Exception {
		this.mThumbRender = thumb;

		// シェーダー設定
		mShaderLevel = (ShaderImageLevel)smng.getShader(ShaderImageLevel.class.getName());
		// Each shader is fetched from the ShaderManager by its class name and cast, so the cast
		// fails if the manager stores another type under that name.
		mShaderScreenBlend = (ShaderImageScreenBlend)smng.getShader(ShaderImageScreenBlend.class.getName());
		mShaderNormalBlend = (ShaderImageNormalBlend)smng.getShader(ShaderImageNormalBlend.class.getName());
		mShaderLightenBlend = (ShaderImageLightenBlend)smng.getShader(ShaderImageLightenBlend.class.getName());

		// プログラム設定
		mShaderLevel.setProgram();
		mShaderScreenBlend.setProgram();
		mShaderNormalBlend.setProgram();
		mShaderLightenBlend.setProgram();

		// Simple thumbnails load only slots 1 to 3. Every other render, a thumbnail drawn in full
		// included, loads the full-size set with the render type 3 set in slots 4 to 6.
		if (mThumbRender && mSimpleThumbMode) {
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.ornaments_filter01_thumb);
			mTextures[2] = GLES20Util.loadTexture(context, R.drawable.ornaments_filter02_thumb);
			mTextures[3] = GLES20Util.loadTexture(context, R.drawable.ornaments_filter03_thumb);
		} else {
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.ornaments_filter01);
			mTextures[2] = GLES20Util.loadTexture(context, R.drawable.ornaments_filter02);
			mTextures[3] = GLES20Util.loadTexture(context, R.drawable.ornaments_filter03);
			mTextures[4] = GLES20Util.loadTexture(context, R.drawable.ornaments_3_filter01);
			mTextures[5] = GLES20Util.loadTexture(context, R.drawable.ornaments_3_filter02);
			mTextures[6] = GLES20Util.loadTexture(context, R.drawable.ornaments_3_filter03);
		}
	}

	@Override
	public void onSurfaceChanged(int surfaceW, int surfaceH) throws Exception {
		// The scratch FBOs match the surface size so every pass runs at fbo's resolution; this
		// must run again on each size change before the next draw.
		mFboResult.init(surfaceW, surfaceH, 1, false, false);
		mFboResult2.init(surfaceW, surfaceH, 1, false, false);
	}

	@Override
	public void onDrawFrame(Fbo fbo) {

		// Fetched every frame; mCoordBuffer2 follows mRenderType and goes to the three blend
		// passes alongside mCoordBuffer1.
		mVertexBuffer = GLES20Util.getVertexBuffer();
		mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
		mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

		// This test matches the one used when loading textures, so mSimpleThumbMode must keep the
		// same value from onSurfaceCreated to onDrawFrame; a simple thumbnail always draws with
		// slots 1 to 3, whatever mRenderType is.
		if (mThumbRender && mSimpleThumbMode) {
			float high = 241.0f;
			float mid = 1.83f;
			float low = 46f;

			// テクスチャ1
			int flower = mTextures[1];

			// テクスチャ2
			int flower_edge = mTextures[2];

			// テクスチャ3
			int flower_overlay = mTextures[3];

			mFboResult.bind();
			mFboResult.bindTexture(0);

			// The first pass reads fbo's original image into mFboResult before fbo becomes a
			// target.
			mShaderLevel.draw(high, mid, low, fbo.getTexture(0), mVertexBuffer, mCoordBuffer1);

			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			// Each later pass reads the previous target and writes to the other scratch FBO, so no
			// pass samples the texture it draws to.
			mShaderScreenBlend.draw(mFboResult.getTexture(0), flower, mVertexBuffer, mCoordBuffer1,
					mCoordBuffer2);

			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderNormalBlend.draw(mFboResult2.getTexture(0), flower_edge, mVertexBuffer, mCoordBuffer1,
					mCoordBuffer2);

			fbo.bind();
			fbo.bindTexture(0);
			// The last pass writes from mFboResult into fbo, replacing the frame's input with the
			// result.
			mShaderLightenBlend.draw(mFboResult.getTexture(0), flower_overlay, mVertexBuffer, mCoordBuffer1,
					mCoordBuffer2);
		} else {
			float high;
			float mid;
			float low;

			// スクリーン,通常,比較（明）で重ねるテクスチャ
			int flower, flower_edge, flower_overlay;

			// Example: a full render with mRenderType 3 takes flower, flower_edge and
			// flower_overlay from slots 4, 5 and 6, while any other type, such as 1, takes slots
			// 1, 2 and 3; both cases use high 241, mid 1.83 and low 46.
			if (mRenderType != 3) {
				high = 241;
				mid = 1.83f;
				low = 46;

				flower = mTextures[1];
				flower_edge = mTextures[2];
				flower_overlay = mTextures[3];
			} else {
				high = 241;
				mid = 1.83f;
				low = 46;

				flower = mTextures[4];
				flower_edge = mTextures[5];
				flower_overlay = mTextures[6];
			}

			// レベル補正
			mFboResult.bind();
			mFboResult.bindTexture(0);

			// The same four-pass chain as the simple-thumbnail branch, using the overlays chosen
			// above.
			mShaderLevel.draw(high, mid, low, fbo.getTexture(0), mVertexBuffer, mCoordBuffer1);

			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderScreenBlend.draw(mFboResult.getTexture(0), flower, mVertexBuffer, mCoordBuffer1,
					mCoordBuffer2);

			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderNormalBlend.draw(mFboResult2.getTexture(0), flower_edge, mVertexBuffer, mCoordBuffer1,
					mCoordBuffer2);

			fbo.bind();
			fbo.bindTexture(0);
			mShaderLightenBlend.draw(mFboResult.getTexture(0), flower_overlay, mVertexBuffer, mCoordBuffer1,
					mCoordBuffer2);
		}

		Logger.d(TAG, "[END]onDrawFrame");
	}
}
