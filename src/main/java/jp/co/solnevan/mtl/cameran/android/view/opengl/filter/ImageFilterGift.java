/*
 * Applies a levels adjustment to the caller's frame and then stacks four item textures onto it
 * with normal, lighten, soft-light and screen blends. It alternates between two scratch FBOs and
 * writes the last blend back into the caller's FBO. onSurfaceCreated fetches the shaders and loads
 * one or two sets of four textures, depending on the thumbnail flags. onSurfaceChanged sizes the
 * scratch FBOs, and both must run before onDrawFrame. The render type read on each frame picks the
 * item texture set and the item texture coordinates.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageSoftLightBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

public class ImageFilterGift extends Renderer {

	private final static String TAG = ImageFilterGift.class.getSimpleName();

	private ShaderImageNormalBlend mShaderNormalBlend;
	private ShaderImageLightenBlend mShaderLightenBlend;
	private ShaderImageSoftLightBlend mShaderSoftLightenBlend;
	private ShaderImageScreenBlend mShaderScreenBlend;
	private ShaderImageLevel mShaderLevel;

	private final Fbo mFboResult = new Fbo(); //結果格納
	private final Fbo mFboResult2 = new Fbo(); //結果格納用内部FBO

	/**
	 * Filled in onDrawFrame on every frame, not in onSurfaceCreated.
	 */
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCoordBuffer1;
	/**
	 * Coordinates for the item textures, which come from the render type rather than from the
	 * image map used for mCoordBuffer1.
	 */
	private FloatBuffer mCoordBuffer2;

	/**
	 * Slot 0 is never loaded and stays 0, as do slots 5-8 in simple thumbnail mode. glDeleteTextures
	 * silently ignores zero names, so the whole array can be deleted.
	 */
	private final int[] mTextures = new int[9];

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);

		// Frees both scratch FBOs and every texture slot; the shaders stay with the ShaderManager.
		mFboResult.reset();
		mFboResult2.reset();
		GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
	}

	@Override
	public void onSurfaceCreated(Context context, ShaderManager smng, boolean thumbRender) throws Exception {
		Logger.d(TAG, "onSurfaceCreated");

		// Stored before loading because the branch below reads it together with mSimpleThumbMode
		// to pick the texture set.
		mThumbRender = thumbRender;

		mShaderLevel = (ShaderImageLevel)smng.getShader(ShaderImageLevel.class.getName());
		mShaderNormalBlend = (ShaderImageNormalBlend)smng.getShader(ShaderImageNormalBlend.class.getName());
		mShaderLightenBlend = (ShaderImageLightenBlend)smng.getShader(ShaderImageLightenBlend.class.getName());
		mShaderSoftLightenBlend = (ShaderImageSoftLightBlend)smng.getShader(ShaderImageSoftLightBlend.class.getName());
		mShaderScreenBlend = (ShaderImageScreenBlend)smng.getShader(ShaderImageScreenBlend.class.getName());

		mShaderLevel.setProgram();
		mShaderNormalBlend.setProgram();
		mShaderLightenBlend.setProgram();
		mShaderSoftLightenBlend.setProgram();
		mShaderScreenBlend.setProgram();

		// Simple thumbnails load only the first set. Every other render also loads the second set,
		// slots 5-8, which is picked for render type 3.
		if (mThumbRender && mSimpleThumbMode) {
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.st_valentine_filter01_thumb);
			mTextures[2] = GLES20Util.loadTexture(context, R.drawable.st_valentine_filter02_thumb);
			mTextures[3] = GLES20Util.loadTexture(context, R.drawable.st_valentine_filter03_thumb);
			mTextures[4] = GLES20Util.loadTexture(context, R.drawable.st_valentine_filter04_thumb);
		} else {
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.st_valentine_filter01);
			mTextures[2] = GLES20Util.loadTexture(context, R.drawable.st_valentine_filter02);
			mTextures[3] = GLES20Util.loadTexture(context, R.drawable.st_valentine_filter03);
			mTextures[4] = GLES20Util.loadTexture(context, R.drawable.st_valentine_filter04);
			
			mTextures[5] = GLES20Util.loadTexture(context, R.drawable.st_valentine_3_filter01);
			mTextures[6] = GLES20Util.loadTexture(context, R.drawable.st_valentine_3_filter02);
			mTextures[7] = GLES20Util.loadTexture(context, R.drawable.st_valentine_3_filter03);
			mTextures[8] = GLES20Util.loadTexture(context, R.drawable.st_valentine_3_filter04);
		}
	}

	@Override
	public void onSurfaceChanged(int width, int height) throws Exception {
		Logger.d(TAG, "onSurfaceChanged");

		// FBOを生成
		mFboResult.init(width, height, 1, false, false);
		mFboResult2.init(width, height, 1, false, false);
	}

	@Override
	public void onDrawFrame(Fbo fbo) {
		Logger.d(TAG, "onDrawFrame");

		// All three buffers are fetched again each frame, so a change to mRenderType takes effect
		// on the next draw.
		mVertexBuffer = GLES20Util.getVertexBuffer();

		// イメージ用
		mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
		mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType); // アイテム用

		// The 0.0f defaults are always overwritten by one of the two branches below.
		float Level = 0.0f;
		float midLevel = 0.0f;
		float darkLevel = 0.0f;

		int item1;
		int item2;
		int item3;
		int item4;
		// Both branches use the same level values. Only the item textures differ, with render type
		// 3 taking slots 5-8 except in a simple thumbnail.
		if(mRenderType != 3 || (mThumbRender && mSimpleThumbMode)) {
			Level = 236.0f;
			midLevel = 2.61f;
			darkLevel = 31.0f;

			item1 = mTextures[1];
			item2 = mTextures[2];
			item3 = mTextures[3];
			item4 = mTextures[4];
		} else {
			Level = 236.0f;
			midLevel = 2.61f;
			darkLevel = 31.0f;

			// Slots 5-8 are filled only outside simple thumbnail mode, which is why the condition
			// above keeps that mode on slots 1-4 even for render type 3.
			item1 = mTextures[5];
			item2 = mTextures[6];
			item3 = mTextures[7];
			item4 = mTextures[8];
		}

		// 画像調整処理
		// textureIdをmFboResultに格納
		mFboResult.bind();
		mFboResult.bindTexture(0);
		// Only this first pass reads the caller's frame, and that is what lets the final pass
		// render straight into fbo.
		mShaderLevel.draw(Level, midLevel, darkLevel, fbo.getTexture(0), mVertexBuffer, mCoordBuffer1);

		// Item1 Normal Blend の結果を mFboResult2 に格納
		mFboResult2.bind();
		mFboResult2.bindTexture(0);
		// Each pass reads the FBO that the previous pass wrote and renders into the other one, so
		// no shader samples its own target. The scene texture is mapped with mCoordBuffer1 and the
		// item texture with mCoordBuffer2.
		mShaderNormalBlend.draw(mFboResult.getTexture(0), item1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

		// Item2 Lighten Blend の結果を mFboResult に格納
		mFboResult.bind();
		mFboResult.bindTexture(0);
		mShaderLightenBlend.draw(mFboResult2.getTexture(0), item2, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

		// Item3 soft Light Blend の結果を mFboResult2 に格納
		mFboResult2.bind();
		mFboResult2.bindTexture(0);
		mShaderSoftLightenBlend.draw(mFboResult.getTexture(0), item3, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

		// Item4 Screen Blend　の結果を fbo に格納
		fbo.bind();
		fbo.bindTexture(0);
		// The finished image ends in fbo, and the scratch FBOs keep only stale intermediates until
		// the next draw.
		mShaderScreenBlend.draw(mFboResult2.getTexture(0), item4, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
	}
}
