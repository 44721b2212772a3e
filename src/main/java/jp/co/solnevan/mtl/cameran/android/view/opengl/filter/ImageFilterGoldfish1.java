/*
 * Applies a levels adjustment to the caller's frame and then layers four item textures with
 * screen, normal, screen and multiply blends, alternating between two scratch FBOs. The last blend
 * is written into the caller's FBO. onSurfaceCreated fetches the shaders and loads either four
 * thumbnail textures or seven full-size ones, and onSurfaceChanged sizes the scratch FBOs; both
 * log how long they took. onDrawFrame picks the level values and item textures from the thumbnail
 * flags and the render type. Outside simple thumbnails, render type 3 gets its own levels and
 * three textures of its own, plus the shared fourth.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageMultiplyBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageNormalBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageScreenBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

public class ImageFilterGoldfish1 extends Renderer {

	private final static String TAG = ImageFilterGoldfish1.class.getSimpleName();

	private ShaderImageNormalBlend mShaderNormalBlend;
	private ShaderImageScreenBlend mShaderScreenBlend;
	private ShaderImageLevel mShaderLevel;
	private ShaderImageMultiplyBlend mShaderMultiplyBlend;

	private final Fbo mFboResult = new Fbo(); //結果格納
	private final Fbo mFboResult2 = new Fbo(); //結果格納用内部FBO

	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCoordBuffer1;
	private FloatBuffer mCoordBuffer2;

	/**
	 * Only slots 1-7 are ever loaded. Slot 0 stays 0, and slots 5-7 stay 0 in simple thumbnail mode;
	 * glDeleteTextures ignores zero names.
	 */
	private final int[] mTextures = new int[8];

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);

		mFboResult.reset();
		mFboResult2.reset();
		// Frees both scratch FBOs and all eight slots; the shaders stay with the ShaderManager.
		GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
	}

	@Override
	public void onSurfaceCreated(Context context, ShaderManager smng, boolean thumbRender) throws Exception {
		// Start time for the duration logged at the end of this method.
		long time = System.currentTimeMillis();
		Logger.d(TAG, "[START]onSurfaceCreated thumb:%s", thumbRender);

		mThumbRender = thumbRender;

		mShaderLevel = (ShaderImageLevel)smng.getShader(ShaderImageLevel.class.getName());
		mShaderScreenBlend = (ShaderImageScreenBlend)smng.getShader(ShaderImageScreenBlend.class.getName());
		mShaderNormalBlend = (ShaderImageNormalBlend)smng.getShader(ShaderImageNormalBlend.class.getName());
		mShaderMultiplyBlend = (ShaderImageMultiplyBlend)smng.getShader(ShaderImageMultiplyBlend.class.getName());

		mShaderLevel.setProgram();
		mShaderScreenBlend.setProgram();
		mShaderNormalBlend.setProgram();
		mShaderMultiplyBlend.setProgram();

		// Simple thumbnails load only the first set. Render type 3 adds three textures of its own,
		// loaded for every other render, and reuses slot 4 as its fourth item.
		if (mThumbRender && mSimpleThumbMode) {
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.goldfish1_filter01_thumb);
			mTextures[2] = GLES20Util.loadTexture(context, R.drawable.goldfish1_filter02_thumb);
			mTextures[3] = GLES20Util.loadTexture(context, R.drawable.goldfish1_filter03_thumb);
			mTextures[4] = GLES20Util.loadTexture(context, R.drawable.goldfish1_filter04_thumb);
		} else {
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.goldfish1_filter01);
			mTextures[2] = GLES20Util.loadTexture(context, R.drawable.goldfish1_filter02);
			mTextures[3] = GLES20Util.loadTexture(context, R.drawable.goldfish1_filter03);
			mTextures[4] = GLES20Util.loadTexture(context, R.drawable.goldfish1_filter04);

			mTextures[5] = GLES20Util.loadTexture(context, R.drawable.goldfish1_3_filter01);
			mTextures[6] = GLES20Util.loadTexture(context, R.drawable.goldfish1_3_filter02);
			mTextures[7] = GLES20Util.loadTexture(context, R.drawable.goldfish1_3_filter03);
		}

		Logger.d(TAG, "[END]onSurfaceCreated process2 time:%d[msec]", System.currentTimeMillis() - time);
	}

	@Override
	public void onSurfaceChanged(int width, int height) throws Exception {
		long time = System.currentTimeMillis();

		// FBOを生成
		mFboResult.init(width, height, 1, false, false);
		mFboResult2.init(width, height, 1, false, false);

		Logger.d(TAG, "onSurfaceChanged process time:%d[msec]", System.currentTimeMillis() - time);
	}

	@Override
	public void onDrawFrame(Fbo fbo) {
		// Buffers are fetched again each frame so the item coordinates follow the current
		// mRenderType.
		mVertexBuffer = GLES20Util.getVertexBuffer();

		// イメージ用
		mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
		mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType); // アイテム用

		float Level = 0.0f;
		float midLevel = 0.0f;
		float darkLevel = 0.0f;
		int item1;
		int item2;
		int item3;
		int item4;

		// This branch ignores the render type, so a simple thumbnail with render type 3 still uses
		// slots 1-4, the only ones loaded in that mode. Its passes match the else branch exactly,
		// so a change to the chain has to be repeated there.
		if (mThumbRender && mSimpleThumbMode) {
			Level = 187.0f;
			midLevel = 1.89f;
			darkLevel = 46.0f;

			item1 = mTextures[1];
			item2 = mTextures[2];
			item3 = mTextures[3];
			item4 = mTextures[4];

			// 画像調整処理
			mFboResult.bind();
			mFboResult.bindTexture(0);
			// Only this first pass reads the caller's frame, so the final pass is free to
			// overwrite fbo.
			mShaderLevel.draw(Level, midLevel, darkLevel, fbo.getTexture(0), mVertexBuffer, mCoordBuffer1);

			// Item1 Screen Blend の結果を mFboResult2 に格納
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			// Each pass reads the FBO the previous one wrote and renders into the other, never
			// into the texture it samples; the same screen-blend program is used again for item3.
			mShaderScreenBlend.draw(mFboResult.getTexture(0), item1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// Item2 Normal Blend の結果を mFboResult に格納
			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderNormalBlend.draw(mFboResult2.getTexture(0), item2, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// Item3 Screen Blend の結果を mFboResult2 に格納
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderScreenBlend.draw(mFboResult.getTexture(0), item3, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// Item4 Multiply Blend　の結果を fbo に格納
			fbo.bind();
			fbo.bindTexture(0);
			mShaderMultiplyBlend.draw(mFboResult2.getTexture(0), item4, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
		} else {
			// Outside simple thumbnails all seven textures are loaded, so render type 3 can rely
			// on slots 5-7.
			if(mRenderType != 3) {
				Level = 187.0f;
				midLevel = 1.89f;
				darkLevel = 46.0f;

				item1 = mTextures[1];
				item2 = mTextures[2];
				item3 = mTextures[3];
				item4 = mTextures[4];
			} else {
				// Render type 3 uses 235 and 1.69 in place of 187 and 1.89, while darkLevel stays
				// 46 in every case.
				Level = 235.0f;
				midLevel = 1.69f;
				darkLevel = 46.0f;

				item1 = mTextures[5];
				item2 = mTextures[6];
				item3 = mTextures[7];
				// Slot 4 is shared: render type 3 has no fourth texture of its own and reuses the
				// default fourth item.
				item4 = mTextures[4];
			}

			// 画像調整処理
			mFboResult.bind();
			mFboResult.bindTexture(0);
			// From here on the passes are identical to the thumbnail branch; only the values
			// chosen above differ.
			mShaderLevel.draw(Level, midLevel, darkLevel, fbo.getTexture(0), mVertexBuffer, mCoordBuffer1);

			// Item1 Screen Blend の結果を mFboResult2 に格納
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderScreenBlend.draw(mFboResult.getTexture(0), item1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// Item2 Normal Blend の結果を mFboResult に格納
			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderNormalBlend.draw(mFboResult2.getTexture(0), item2, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// Item3 Screen Blend の結果を mFboResult2 に格納
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderScreenBlend.draw(mFboResult.getTexture(0), item3, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// Item4 Multiply Blend　の結果を fbo に格納
			fbo.bind();
			fbo.bindTexture(0);
			// The multiply blend writes the finished image into fbo, which ends the chain.
			mShaderMultiplyBlend.draw(mFboResult2.getTexture(0), item4, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
		}
	}
}
