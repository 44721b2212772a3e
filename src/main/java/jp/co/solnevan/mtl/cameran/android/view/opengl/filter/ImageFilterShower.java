/*
 * Applies a five-pass colour filter to a frame held in an Fbo and writes the result back into that
 * same Fbo. onSurfaceCreated fetches four shaders from the ShaderManager and loads the overlay
 * textures. onSurfaceChanged sizes two scratch FBOs to the surface, and onDrawFrame chains a level
 * pass and four blends through them, so both setup calls must run before the first frame. The
 * passes alternate between the two scratch FBOs, each reading the output of the pass before. The
 * thumbnail flags and the render type decide which textures and level values are used.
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

public class ImageFilterShower extends Renderer {

	private static final String TAG = ImageFilterShower.class.getSimpleName();
	
	/**
	 * Scratch targets that the passes alternate between. Both are sized in onSurfaceChanged and
	 * released in onDestroy.
	 */
	private final Fbo mFboResult = new Fbo();
	private final Fbo mFboResult2 = new Fbo();
	/**
	 * Slots 1 to 4 are filled in every mode. Slots 5, 6 and 8 are filled in every mode but the
	 * simple thumbnail, and slots 0 and 7 are never filled, so they stay 0.
	 */
	private final int[] mTextures = new int[9];
	private ShaderImageLevel mShaderLevel;
	private ShaderImageScreenBlend mShaderScreenBlend;
	private ShaderImageNormalBlend mShaderNormalBlend;
	private ShaderImageSoftLightBlend mShaderSoftLightBlend;
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCoordBuffer1;
	private FloatBuffer mCoordBuffer2;
	
	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);
		mFboResult.reset();
		mFboResult2.reset();
		// Deletes all nine slots in one call. glDeleteTextures ignores names that are 0, so this
		// works whichever set of slots was loaded.
		GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
	}

	@Override
	public void onSurfaceCreated(Context context, ShaderManager smng, boolean isThumbRender)
			throws Exception {
		mThumbRender = isThumbRender;
		// The casts expect the manager to return the matching shader type for each class name. Any
		// other type there throws ClassCastException.
		mShaderLevel = (ShaderImageLevel) smng.getShader(ShaderImageLevel.class.getName());
    	mShaderScreenBlend = (ShaderImageScreenBlend) smng.getShader(ShaderImageScreenBlend.class.getName());
    	mShaderNormalBlend = (ShaderImageNormalBlend) smng.getShader(ShaderImageNormalBlend.class.getName());
    	mShaderSoftLightBlend = (ShaderImageSoftLightBlend) smng.getShader(ShaderImageSoftLightBlend.class.getName());
    	mShaderLevel.setProgram();
    	mShaderScreenBlend.setProgram();
    	mShaderNormalBlend.setProgram();
    	mShaderSoftLightBlend.setProgram();
    	// Simple thumbnails load the smaller drawables and fill only slots 1 to 4. A thumbnail drawn
    	// in full loads the full-size set, as the main render does.
    	if (mThumbRender && mSimpleThumbMode) {
        	mTextures[1] = GLES20Util.loadTexture(context, R.drawable.flower6_filter01_thumb);
        	mTextures[2] = GLES20Util.loadTexture(context, R.drawable.flower6_filter02_thumb);
        	mTextures[3] = GLES20Util.loadTexture(context, R.drawable.flower6_filter03_thumb);
        	mTextures[4] = GLES20Util.loadTexture(context, R.drawable.flower6_filter04_thumb);
    	} else {
        	mTextures[1] = GLES20Util.loadTexture(context, R.drawable.flower6_filter01);
        	mTextures[2] = GLES20Util.loadTexture(context, R.drawable.flower6_filter02);
        	mTextures[3] = GLES20Util.loadTexture(context, R.drawable.flower6_filter03);
        	mTextures[4] = GLES20Util.loadTexture(context, R.drawable.flower6_filter04);
        	mTextures[5] = GLES20Util.loadTexture(context, R.drawable.flower6_3_filter01);
        	mTextures[6] = GLES20Util.loadTexture(context, R.drawable.flower6_3_filter02);
        	mTextures[8] = GLES20Util.loadTexture(context, R.drawable.flower6_3_filter04);
    	}
	}

	@Override
	public void onSurfaceChanged(int width, int height) throws Exception {
		// Both targets take the surface size, so every intermediate pass renders at that size.
		mFboResult.init(width, height, 1, false, false);
		mFboResult2.init(width, height, 1, false, false);
	}

	@Override
	public void onDrawFrame(Fbo src) {
    	// The buffers are fetched on every frame, so a change to mRenderType between frames
    	// selects a new item coordinate buffer without recreating the surface. Every blend gets
    	// both buffers, while the level pass gets only mCoordBuffer1.
    	mVertexBuffer = GLES20Util.getVertexBuffer();
    	mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
    	mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

    	// This path uses the same level values and slots 1 to 4 as the full path does for every
    	// type but 3, so the only difference is which drawables were loaded into those slots.
    	if (mThumbRender && mSimpleThumbMode) {
        	final float high                  = 187f;
        	final float mid                   = 1.89f;
        	final float low                   = 46f;
	    	final int textureFlowerOverlay    = mTextures[1];
	    	final int textureFlowerPaper      = mTextures[2];
	    	final int textureFlowerOrient     = mTextures[3];
	    	final int textureFlowerPaper2     = mTextures[4];
			// Pass 1 runs the level shader on src with 187, 1.89 and 46 as high, mid and low, and
			// draws into mFboResult. Each later pass reads the texture the previous pass wrote and
			// draws into the other target, so no pass samples the texture it is drawing into.
			mFboResult.bind();{{
    			mFboResult.bindTexture(0);
    			mShaderLevel.draw(high, mid, low, src.getTexture(0), mVertexBuffer, mCoordBuffer1);
			}}mFboResult2.bind();{{
    			//f2_flower_overlay 
    			mFboResult2.bindTexture(0);
    			mShaderScreenBlend.draw(mFboResult.getTexture(0), textureFlowerOverlay, 
    					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
			}}mFboResult.bind();{{
    			//f3_flower_paper 
    			mFboResult.bindTexture(0);
    			mShaderNormalBlend.draw(mFboResult2.getTexture(0), textureFlowerPaper, 
    					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
			}}mFboResult2.bind();{{
    			//f4_flower_orient 
    			mFboResult2.bindTexture(0);
    			mShaderSoftLightBlend.draw(mFboResult.getTexture(0), textureFlowerOrient, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
			}}src.bind();{{
    			//f5_flower_paper2 
    			src.bindTexture(0);
    			// The last screen blend writes into src itself. Src's texture was read only in
    			// pass 1, so overwriting it here leaves the filtered frame in the caller's Fbo.
    			mShaderScreenBlend.draw(mFboResult2.getTexture(0), textureFlowerPaper2, 
    					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
			}}
    	} else {
        	// These are declared final and assigned in exactly one branch below, so the compiler
        	// checks that every path sets all seven values.
        	final float high;
        	final float mid;
        	final float low;

        	final int textureFlowerOverlay;
	    	final int textureFlowerPaper;
	    	final int textureFlowerOrient;
	    	final int textureFlowerPaper2;

    		// Render type 3 has its own high and mid values and uses slots 5, 6 and 8. The
    		// orient texture in slot 3 is shared with the other types.
    		if (mRenderType != 3) {
            	high        = 187f;            
            	mid   = 1.89f;              
            	low            = 46f;                 

            	textureFlowerOverlay    = mTextures[1];
    	    	textureFlowerPaper      = mTextures[2];
    	    	textureFlowerOrient     = mTextures[3];
    	    	textureFlowerPaper2     = mTextures[4];
    		} else {
            	// Type 3 gives the level pass 235 and 1.69 in place of 187 and 1.89, while low
            	// stays 46.
            	high        = 235f;            
            	mid   = 1.69f;              
            	low            = 46f;                 

            	textureFlowerOverlay    = mTextures[5];
    	    	textureFlowerPaper      = mTextures[6];
    	    	textureFlowerOrient     = mTextures[3];
    	    	textureFlowerPaper2     = mTextures[8];
    		}
    		
			// This is the same five-pass chain as the simple thumbnail path, run with the values
			// and textures chosen above.
			mFboResult.bind();{{
    			mFboResult.bindTexture(0);
    			mShaderLevel.draw(high, mid, low, src.getTexture(0), mVertexBuffer, mCoordBuffer1);
			}}mFboResult2.bind();{{
    			//f2_flower_overlay 
    			mFboResult2.bindTexture(0);
    			mShaderScreenBlend.draw(mFboResult.getTexture(0), textureFlowerOverlay, 
    					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
			}}mFboResult.bind();{{
    			mFboResult.bindTexture(0);
    			mShaderNormalBlend.draw(mFboResult2.getTexture(0), textureFlowerPaper, 
    					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
			}}mFboResult2.bind();{{
    			mFboResult2.bindTexture(0);
    			mShaderSoftLightBlend.draw(mFboResult.getTexture(0), textureFlowerOrient, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
			}}src.bind();{{
    			src.bindTexture(0);
    			mShaderScreenBlend.draw(mFboResult2.getTexture(0), textureFlowerPaper2, 
    					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
			}}
    	}
	}

}
