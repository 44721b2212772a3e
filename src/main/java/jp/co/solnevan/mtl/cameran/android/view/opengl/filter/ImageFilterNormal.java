/*
 * Uploads the source bitmap held by the ShaderManager as a texture and draws it, rotated, into a
 * target Fbo with a passthrough shader. onSurfaceCreated chooses the thumbnail or the original
 * bitmap by the thumb flag and must run before onDrawFrameFirst. onDrawFrame draws nothing, so
 * drawing happens only through onDrawFrameFirst.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.filter;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.util.Logger;
import jp.co.solnevan.mtl.cameran.android.view.opengl.Fbo;
import jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer;
import jp.co.solnevan.mtl.cameran.android.view.opengl.ShaderManager;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImagePassthrough;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

public class ImageFilterNormal extends Renderer {
	private static final String TAG = ImageFilterNormal.class.getSimpleName();
	
	/**
	 * テクスチャを格納する
	 */
	private final int[] mTextures = new int[1];
	
	/**
	 * パススルーシェーダー
	 */
	private ShaderImagePassthrough mShaderPassthrough;
	
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCoordBufferRotation;
	
	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", this.mThumbRender);
		
		// Frees the single source texture uploaded in onSurfaceCreated.
		GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
	}
	
	@Override
	public void onSurfaceCreated(Context context, ShaderManager smng, boolean thumb) throws Exception {
		Logger.d(TAG, "onSurfaceCreated thumb:%s", thumb);
		// The flag is stored before the texture load below, which reads it to choose
		// smng.mThumbBitmap or smng.mOriginalBitmap.
		this.mThumbRender = thumb;
		
		// シェーダー設定
		mShaderPassthrough = (ShaderImagePassthrough) smng.getShader(ShaderImagePassthrough.class.getName());
		mShaderPassthrough.setProgram();
		
		// テクスチャ作成
		mTextures[0] = GLES20Util.loadTexture(this.mThumbRender ? smng.mThumbBitmap : smng.mOriginalBitmap);
		
		// 頂点バッファ作成
		mVertexBuffer = GLES20Util.getVertexBuffer();
	}
	
	@Override
	public void onSurfaceChanged(int surfaceW, int surfaceH) throws Exception {
		Logger.d(TAG, "onSurfaceChanged %dx%d thumb:%s", surfaceW, surfaceH, mThumbRender);	
	}
	
	@Override
	public void onDrawFrame(Fbo fbo) {
	}
	
	public void onDrawFrameFirst(Fbo fbo) {
		Logger.d(TAG, "[START]onDrawFrame renderType:%d thumb:%s", mRenderType, mThumbRender);
		
		// mCoordBufferRotation is rebuilt from mRotation on every call, so a changed rotation
		// shows on the next draw.
		mVertexBuffer = GLES20Util.getVertexBuffer();
		
		// 回転させるためのバッファを取得
		mCoordBufferRotation = GLES20Util.getCoordRotationBuffer(mRotation);
		
		// Clears to opaque black the framebuffer that is bound when this runs; fbo is bound only
		// afterwards.
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		
		fbo.bind();
		fbo.bindTexture(0);
		// Copies the source texture into fbo's texture 0 using the rotated coordinates.
		mShaderPassthrough.draw(
			mTextures[0],
			mVertexBuffer,
			mCoordBufferRotation
		);
		
		Logger.d(TAG, "[END]onDrawFrame");
	}
}
