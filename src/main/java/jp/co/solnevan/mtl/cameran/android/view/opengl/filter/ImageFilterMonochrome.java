/*
 * Filters the image in the given Fbo's texture 0 through four GPU passes and writes the result
 * back into that same Fbo. The passes are a level adjustment, a saturation change, a multiply
 * blend with one overlay texture and a normal blend with a second overlay. onSurfaceCreated must
 * run first to look up the shaders and load the overlays, then onSurfaceChanged to size the two
 * scratch FBOs, before any onDrawFrame. The scratch FBOs take turns as target and source, so no
 * pass reads the texture it is writing. onDestroy frees the scratch FBOs and the overlay textures.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageSaturation;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

public class ImageFilterMonochrome extends Renderer {
	private static final String TAG = ImageFilterMonochrome.class.getSimpleName();
	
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
	 * 1:monochrome_filter01 (サムネイル時はmonochrome_filter01_thumb)
	 * 2:monochrome_filter02 (サムネイル時はmonochrome_filter02_thumb)
	 */
	private final int[] mTextures = new int[3];
	
	/**
	 * カラレベルの補正をするシェーダー
	 */
	private ShaderImageLevel mShaderLevel;
	
	/**
	 * 彩度を変えるシェーダー
	 */
	private ShaderImageSaturation mShaderSaturation;
	
	/**
	 * 乗算でブレンドするシェーダー
	 */
	private ShaderImageMultiplyBlend mShaderMultiplyBlend;
	
	/**
	 * 通常でブレンドするシェーダー
	 */
	private ShaderImageNormalBlend mShaderNormalBlend;
	
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCoordBuffer1;
	private FloatBuffer mCoordBuffer2;
	
	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);
		
		mFboResult.reset();
		mFboResult2.reset();
		
		// Slot 0 of mTextures is never assigned, so it stays 0, which glDeleteTextures ignores;
		// only slots 1 and 2 hold textures.
		GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
	}
	
	@Override
	public void onSurfaceCreated(Context context, ShaderManager smng, boolean thumb) throws Exception {
		long start = System.currentTimeMillis();
		Logger.d(TAG, "[START]onSurfaceCreated thumb:%s", thumb);
		this.mThumbRender = thumb;
		
		// シェーダー設定
		mShaderLevel = (ShaderImageLevel)smng.getShader(ShaderImageLevel.class.getName());
		// Each shader is fetched from the shared ShaderManager by its class name and cast, so the
		// cast holds only if the manager stores that class under its own name.
		mShaderSaturation = (ShaderImageSaturation)smng.getShader(ShaderImageSaturation.class.getName());
		mShaderMultiplyBlend = (ShaderImageMultiplyBlend)smng.getShader(ShaderImageMultiplyBlend.class.getName());
		mShaderNormalBlend = (ShaderImageNormalBlend)smng.getShader(ShaderImageNormalBlend.class.getName());
		
		// プログラム設定
		mShaderLevel.setProgram();
		mShaderSaturation.setProgram();
		mShaderMultiplyBlend.setProgram();
		mShaderNormalBlend.setProgram();
		
		// テクスチャ作成
		if (mThumbRender) {
			// Thumbnail renders load the smaller overlay images; here the choice rests on the
			// thumb flag alone, while the other overlay filters also check mSimpleThumbMode.
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.monochrome_filter01_thumb);
			mTextures[2] = GLES20Util.loadTexture(context, R.drawable.monochrome_filter02_thumb);
		} else {
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.monochrome_filter01);
			mTextures[2] = GLES20Util.loadTexture(context, R.drawable.monochrome_filter02);
		}
		Logger.d(TAG, "[START]onSurfaceCreated process2 time:%d[msec]", (System.currentTimeMillis() - start));
	}
	
	@Override
	public void onSurfaceChanged(int surfaceW, int surfaceH) throws Exception {
		// Both scratch FBOs take the surface size, so every pass draws at the same resolution as
		// fbo; this must run again on each size change before the next onDrawFrame.
		mFboResult.init(surfaceW, surfaceH, 1, false, false);
		mFboResult2.init(surfaceW, surfaceH, 1, false, false);
	}
	
	@Override
	public void onDrawFrame(Fbo fbo) {

		// The buffers are fetched again on every frame; mCoordBuffer2 follows mRenderType, so a
		// new render type takes effect on the next frame without reloading textures.
		mVertexBuffer = GLES20Util.getVertexBuffer();
		mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
		mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

		// Both branches run the same four passes with the same values and textures.
		if (mThumbRender && mSimpleThumbMode) {
			// レベル補正
			mFboResult.bind();
			mFboResult.bindTexture(0);
			// Reads fbo's texture 0 into mFboResult while fbo is not yet a target, since the last
			// pass writes into fbo; the three numbers are the level settings used in both
			// branches.
			mShaderLevel.draw(244f, 1.45f, 17f, fbo.getTexture(0), mVertexBuffer, mCoordBuffer1);

			// 彩度補正
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			// The saturation result goes to mFboResult2, which leaves mFboResult free to be
			// overwritten by the next pass.
			mShaderSaturation.draw(0.17f, mFboResult.getTexture(0), mVertexBuffer, mCoordBuffer1);

			// 塗り重ね
			mFboResult.bind();
			mFboResult.bindTexture(0);
			// Multiplies the saturated image with overlay slot 1 back into mFboResult; the blend
			// passes take mCoordBuffer2 as well as mCoordBuffer1.
			mShaderMultiplyBlend.draw(mFboResult2.getTexture(0), mTextures[1], mVertexBuffer, mCoordBuffer1,
					mCoordBuffer2);

			// The last pass reads only mFboResult, so fbo's original texture is no longer needed
			// and the frame's result replaces it.
			fbo.bind();
			fbo.bindTexture(0);
			mShaderNormalBlend.draw(mFboResult.getTexture(0), mTextures[2], mVertexBuffer, mCoordBuffer1,
					mCoordBuffer2);
			
		} else {
			// レベル補正
			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderLevel.draw(244f, 1.45f, 17f, fbo.getTexture(0), mVertexBuffer, mCoordBuffer1);

			// 彩度補正
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderSaturation.draw(0.17f, mFboResult.getTexture(0), mVertexBuffer, mCoordBuffer1);

			// 塗り重ね
			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderMultiplyBlend.draw(mFboResult2.getTexture(0), mTextures[1], mVertexBuffer, mCoordBuffer1,
					mCoordBuffer2);

			fbo.bind();
			fbo.bindTexture(0);
			mShaderNormalBlend.draw(mFboResult.getTexture(0), mTextures[2], mVertexBuffer, mCoordBuffer1,
					mCoordBuffer2);
		}
	}
	
}
