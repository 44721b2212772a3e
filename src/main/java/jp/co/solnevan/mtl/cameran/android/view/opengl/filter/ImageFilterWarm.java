/*
 * Applies a fixed five-pass color effect to the frame held in the caller's framebuffer and writes
 * the result back into that framebuffer. onSurfaceCreated fetches the shaders and loads four
 * overlay images into texture slots 1 to 4. onSurfaceChanged sizes two private framebuffers to the
 * surface. onDrawFrame then alternates passes between those two buffers: level adjustment,
 * multiply, lighten and overlay. A final normal blend writes into the input framebuffer.
 * onSurfaceCreated and onSurfaceChanged must run before onDrawFrame, since drawing uses the
 * shaders and buffers they set up.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageMultiplyBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageNormalBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageOverlayBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

/**
 * 「warm」フィルター のクラス
 * 
 */
public class ImageFilterWarm extends Renderer {

	/** TAG */
	private static final String TAG = ImageFilterWarm.class.getSimpleName();

	/** フレームバッファ */
	private final Fbo mFboResult = new Fbo();
	/**
	 * The two buffers take turns as source and target, so that no pass samples the texture it is
	 * rendering into.
	 */
	private final Fbo mFboResult2 = new Fbo();

	/** 頂点バッファ */
	private FloatBuffer mVertexBuffer;
	/**
	 * Refetched at the start of every frame rather than cached from setup.
	 */
	private FloatBuffer mCoordBuffer1;
	/**
	 * Depends on the inherited mRenderType and is used only for the overlay image in the blend
	 * passes; the level pass uses only mCoordBuffer1.
	 */
	private FloatBuffer mCoordBuffer2;

	/** テクスチャ */
	private final int[] mTextures = new int[5];

	/** シェーダー */
	private ShaderImageLevel mShaderLevel;
	private ShaderImageMultiplyBlend mShaderMultiplyBlend;
	private ShaderImageLightenBlend mShaderLightenBlend;
	private ShaderImageOverlayBlend mShaderOverlayBlend;
	private ShaderImageNormalBlend mShaderNormalBlend;

	/**
	 * Slot 0 is never loaded and keeps its initial 0, which glDeleteTextures ignores, so deleting
	 * all five slots is harmless.
	 */
	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);

		// フレームバッファを解放
		mFboResult.reset();
		mFboResult2.reset();

		// テクスチャを解放
		GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
	}

	/**
	 * Shader lookups are cast to concrete types, so the manager must have been registered with
	 * each of these five shader classes.
	 */
	@Override
	public void onSurfaceCreated(final Context context, final ShaderManager smng , boolean isThumbRender) throws Exception {
		mThumbRender = isThumbRender;
		
		// シェーダーの取得
		mShaderLevel = (ShaderImageLevel) smng.getShader(ShaderImageLevel.class.getName());
		mShaderMultiplyBlend = (ShaderImageMultiplyBlend) smng.getShader(ShaderImageMultiplyBlend.class.getName());
		mShaderLightenBlend = (ShaderImageLightenBlend) smng.getShader(ShaderImageLightenBlend.class.getName());
		mShaderOverlayBlend = (ShaderImageOverlayBlend) smng.getShader(ShaderImageOverlayBlend.class.getName());
		mShaderNormalBlend = (ShaderImageNormalBlend) smng.getShader(ShaderImageNormalBlend.class.getName());
		// プログラムIDを生成
		mShaderLevel.setProgram();
		mShaderMultiplyBlend.setProgram();
		mShaderLightenBlend.setProgram();
		mShaderOverlayBlend.setProgram();
		mShaderNormalBlend.setProgram();
                
                
		// テクスチャの生成
                if(mThumbRender){
                    // The thumbnail images are chosen by mThumbRender alone, so a simple thumbnail
                    // and a thumbnail drawn in full use the same smaller images.
                    mTextures[1] = GLES20Util.loadTexture(context, R.drawable.hefe_filter01_thumb);
                    mTextures[2] = GLES20Util.loadTexture(context, R.drawable.hefe_filter02_thumb);
                    mTextures[3] = GLES20Util.loadTexture(context, R.drawable.hefe_filter03_thumb);
                    mTextures[4] = GLES20Util.loadTexture(context, R.drawable.hefe_filter04_thumb);
                }else{
                    mTextures[1] = GLES20Util.loadTexture(context, R.drawable.hefe_filter01);
                    mTextures[2] = GLES20Util.loadTexture(context, R.drawable.hefe_filter02);
                    mTextures[3] = GLES20Util.loadTexture(context, R.drawable.hefe_filter03);
                    mTextures[4] = GLES20Util.loadTexture(context, R.drawable.hefe_filter04);
                }
	}

	/**
	 * Both intermediate buffers match the surface size, so every pass draws full-frame quads at
	 * one resolution.
	 */
	@Override
	public void onSurfaceChanged(final int width, final int height) throws Exception {

		// フレームバッファ
		mFboResult.init(width, height, 1, false, false);
		mFboResult2.init(width, height, 1, false, false);
	}

	@Override
	public void onDrawFrame(final Fbo fbo) {

		// 頂点バッファの取得
		mVertexBuffer = GLES20Util.getVertexBuffer();
		// Because the buffers are fetched on every frame, a change to mRenderType takes effect on
		// the next frame without reloading anything.
		mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
		mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);
		// Both branches run the same five passes in the same order, so a change to one chain must
		// be repeated in the other.
		if(mThumbRender  && mSimpleThumbMode){
			// ---------------------------------------------
			// レベル補正
			// ---------------------------------------------
			mFboResult.bind();
			mFboResult.bindTexture(0);
			// First pass: reads the incoming frame from texture 0 of the input fbo, with three
			// fixed constants, into mFboResult.
			mShaderLevel.draw(213, 1.77f, 49,
					fbo.getTexture(0), mVertexBuffer, mCoordBuffer1);
	
			// ---------------------------------------------
			// 乗算合成
			// ---------------------------------------------
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			// Reads the level result from mFboResult while writing into mFboResult2, using overlay
			// slot 1.
			mShaderMultiplyBlend.draw(mFboResult.getTexture(0),
					mTextures[1], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
	
			// ---------------------------------------------
			// 比較（明）
			// ---------------------------------------------
			mFboResult.bind();
			mFboResult.bindTexture(0);
			// The result returns to mFboResult, which can be overwritten now because its content
			// was consumed by the previous pass.
			mShaderLightenBlend.draw(mFboResult2.getTexture(0),
					mTextures[2], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
	
			// ---------------------------------------------
			// オーバレイ合成
			// ---------------------------------------------
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderOverlayBlend.draw(mFboResult.getTexture(0),
					mTextures[3], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
	
			// ---------------------------------------------
			// 通常合成
			// ---------------------------------------------
			fbo.bind();
			// The input fbo is read only by the first pass, so the final blend of mFboResult2 with
			// slot 4 can overwrite it as the filter's output.
			fbo.bindTexture(0);
			mShaderNormalBlend.draw(mFboResult2.getTexture(0),
					mTextures[4], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
		}else{
			// ---------------------------------------------
			// レベル補正
			// ---------------------------------------------
			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderLevel.draw(213, 1.77f, 49,
					fbo.getTexture(0), mVertexBuffer, mCoordBuffer1);

			// ---------------------------------------------
			// 乗算合成
			// ---------------------------------------------
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderMultiplyBlend.draw(mFboResult.getTexture(0),
					mTextures[1], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// ---------------------------------------------
			// 比較（明）
			// ---------------------------------------------
			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderLightenBlend.draw(mFboResult2.getTexture(0),
					mTextures[2], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// ---------------------------------------------
			// オーバレイ合成
			// ---------------------------------------------
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderOverlayBlend.draw(mFboResult.getTexture(0),
					mTextures[3], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// ---------------------------------------------
			// 通常合成
			// ---------------------------------------------
			fbo.bind();
			fbo.bindTexture(0);
			mShaderNormalBlend.draw(mFboResult2.getTexture(0),
					mTextures[4], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
		}
	}

}
