/*
 * Applies a two-pass filter to a frame held in an Fbo. A level pass draws into a scratch FBO, and
 * a normal blend with one overlay texture then draws back into src. onSurfaceCreated fetches the
 * two shaders and loads the overlay into slot 1, and onSurfaceChanged sizes the scratch FBOs, so
 * both must run before onDrawFrame. Both branches of onDrawFrame pass 216, 1.58 and 53 as high,
 * mid and low and use the same texture, so thumbnail mode changes only which drawable was loaded.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

public class ImageFilterToy1 extends Renderer {

	private static final String TAG = ImageFilterToy1.class.getSimpleName();
	
	private final Fbo mFboResult = new Fbo();
	private final Fbo mFboResult2 = new Fbo();
	/**
	 * Only slot 1 is loaded. Slot 0 stays 0, which glDeleteTextures ignores in onDestroy.
	 */
	private final int[] mTextures = new int[2];
	private ShaderImageLevel mShaderLevel;
	private ShaderImageNormalBlend mShaderNormalBlend;
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCoordBuffer1;
	private FloatBuffer mCoordBuffer2;
	
	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);
		mFboResult.reset();
		mFboResult2.reset();
		GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
	}

	@Override
	public void onSurfaceCreated(Context context, ShaderManager smng, boolean isThumbRender)
			throws Exception {
		mThumbRender = isThumbRender;
		mShaderLevel = (ShaderImageLevel) smng.getShader(ShaderImageLevel.class.getName());
    	mShaderNormalBlend = (ShaderImageNormalBlend) smng.getShader(ShaderImageNormalBlend.class.getName());
    	mShaderLevel.setProgram();
    	mShaderNormalBlend.setProgram();
    	// Unlike the draw path, this test ignores mSimpleThumbMode, so every thumbnail render
    	// loads toy_filter01_thumb.
    	if (mThumbRender) {
        	mTextures[1] = GLES20Util.loadTexture(context, R.drawable.toy_filter01_thumb);
    	} else {
        	mTextures[1] = GLES20Util.loadTexture(context, R.drawable.toy_filter01);
    	}
	}

	@Override
	public void onSurfaceChanged(int width, int height) throws Exception {
		mFboResult.init(width, height, 1, false, false);
		mFboResult2.init(width, height, 1, false, false);
	}

	@Override
	public void onDrawFrame(Fbo src) {
    	// Fetched on every frame, so the item coordinate buffer follows the current mRenderType.
    	mVertexBuffer = GLES20Util.getVertexBuffer();
    	mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
    	mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

    	if (mThumbRender && mSimpleThumbMode) {
        	final float high                  = 216f;
        	final float mid                   = 1.58f;
        	final float low                   = 53f;
	    	final int textureFlowerOverlay    = mTextures[1];
			mFboResult.bind();{{
    			mFboResult.bindTexture(0);
    			mShaderLevel.draw(high, mid, low, src.getTexture(0), mVertexBuffer, mCoordBuffer1);
			}}src.bind();{{
    			src.bindTexture(0);
    			// The blend draws into src, whose texture was read only by the level pass, so the
    			// filtered frame ends up in the caller's Fbo.
    			mShaderNormalBlend.draw(mFboResult.getTexture(0), textureFlowerOverlay, 
    					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
			}}
    	} else {
        	final float high                  = 216f;
        	final float mid                   = 1.58f;
        	final float low                   = 53f;
	    	final int textureFlowerOverlay    = mTextures[1];
			// Runs the same two passes as the simple thumbnail branch above.
			mFboResult.bind();{{
    			mFboResult.bindTexture(0);
    			mShaderLevel.draw(high, mid, low, src.getTexture(0), mVertexBuffer, mCoordBuffer1);
			}}src.bind();{{
    			src.bindTexture(0);
    			mShaderNormalBlend.draw(mFboResult.getTexture(0), textureFlowerOverlay, 
    					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
			}}
    	}
	}

}
