/*
 * Runs a five-pass GPU chain over a source framebuffer: level adjustment, saturation, then soft
 * light, overlay and normal blends against three overlay textures, with the last pass drawing back
 * into the source FBO. Two scratch FBOs alternate as target so no pass reads the FBO it writes.
 * The overlay set is chosen by mThumbRender alone, while onDrawFrame checks mThumbRender and
 * mSimpleThumbMode; both of its branches issue the same passes with the same values, so the output
 * depends only on which overlays were loaded. onSurfaceCreated must run before drawing, and
 * onSurfaceChanged sizes the scratch FBOs.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageOverlayBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageSaturation;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageSoftLightBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

/**
 * GPU imagefilter sepia.
 */
public class ImageFilterSepia extends Renderer {

    private static final String TAG = ImageFilterSepia.class.getSimpleName();

    /**
     * Null until onSurfaceCreated fetches them from the ShaderManager.
     */
    private ShaderImageLevel mShaderLevel;
    private ShaderImageSaturation mShaderSaturation;
    private ShaderImageSoftLightBlend mShaderSoftLightBlend;
    private ShaderImageOverlayBlend mShaderOverlayBlend;
    private ShaderImageNormalBlend mShaderNormalBlend;
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mCoordBuffer1;
    private FloatBuffer mCoordBuffer2;
    /**
     * Written in turn mFboResult, mFboResult2, mFboResult, mFboResult2 over the first four passes,
     * so each pass samples the other FBO's texture.
     */
    private final Fbo mFboResult = new Fbo();
    private final Fbo mFboResult2 = new Fbo();

    /**
     * Slots 1 to 3 hold the thumbnail overlays when mThumbRender is true and the full-size ones
     * otherwise; slot 0 is never loaded and stays 0.
     */
    private final int[] mTextures = new int[4];

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);

        mFboResult.reset();
        mFboResult2.reset();

        // glDeleteTextures ignores the zero name in slot 0, so deleting the whole array only frees
        // the three overlays.
        GLES20.glDeleteTextures(mTextures.length,mTextures,0);
    }

    @Override
    public void onSurfaceCreated(Context context, ShaderManager smng,boolean isThumb) throws Exception {

        // Only mThumbRender decides the overlay set below; mSimpleThumbMode is not read here.
        mThumbRender = isThumb;

        mShaderSaturation = (ShaderImageSaturation) smng.getShader(ShaderImageSaturation.class.getName());
        mShaderLevel = (ShaderImageLevel) smng.getShader(ShaderImageLevel.class.getName());
        mShaderSoftLightBlend = (ShaderImageSoftLightBlend) smng.getShader(ShaderImageSoftLightBlend.class.getName());
        mShaderOverlayBlend = (ShaderImageOverlayBlend) smng.getShader(ShaderImageOverlayBlend.class.getName());
        mShaderNormalBlend = (ShaderImageNormalBlend) smng.getShader(ShaderImageNormalBlend.class.getName());

        mShaderLevel.setProgram();
        mShaderSaturation.setProgram();
        mShaderSoftLightBlend.setProgram();
        mShaderOverlayBlend.setProgram();
        mShaderNormalBlend.setProgram();

        if( mThumbRender ) {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.sepia_filter01_thumb);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.sepia_filter02_thumb);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.sepia_filter03_thumb);
        }
        else {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.sepia_filter01);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.sepia_filter02);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.sepia_filter03);
        }


    }

    @Override
    public void onSurfaceChanged(int width, int height) throws Exception {
        // Each call re-inits both scratch FBOs at the new surface size; they must exist before the
        // first onDrawFrame.
        mFboResult.init(width, height, 1, false, false);
        mFboResult2.init(width, height, 1, false, false);
    }

    @Override
    public void onDrawFrame(Fbo sourceFbo) {
        // Re-fetched each frame so mCoordBuffer2 follows the current mRenderType, which is read
        // nowhere else in this class.
        mVertexBuffer = GLES20Util.getVertexBuffer();
        mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
        mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

        // Both branches run identical passes; a thumbnail outside simple mode still blends the
        // thumbnail overlays loaded in onSurfaceCreated.
        if(mThumbRender && mSimpleThumbMode){
            mFboResult.bind();
            mFboResult.bindTexture(0);
            // Level inputs high 244, mid 1.96, low 37, the same in both branches.
            mShaderLevel.draw(244.0f, 1.96f, 37, sourceFbo.getTexture(0), mVertexBuffer, mCoordBuffer1);

            mFboResult2.bind();
            mFboResult2.bindTexture(0);
            // Saturation factor 0.2 applied to the level result; like the level pass it takes only
            // mCoordBuffer1, having no overlay.
            mShaderSaturation.draw(0.2f, mFboResult.getTexture(0), mVertexBuffer, mCoordBuffer1);

            mFboResult.bind();
            mFboResult.bindTexture(0);
            // From here each blend reads the previous result plus one overlay: soft light with
            // slot 1 into mFboResult, overlay with slot 2 into mFboResult2, normal with slot 3
            // into sourceFbo.
            mShaderSoftLightBlend.draw(mFboResult2.getTexture(0),mTextures[1],mVertexBuffer,mCoordBuffer1,mCoordBuffer2);

            mFboResult2.bind();
            mFboResult2.bindTexture(0);
            mShaderOverlayBlend.draw(mFboResult.getTexture(0),mTextures[2], mVertexBuffer,mCoordBuffer1,mCoordBuffer2);

            sourceFbo.bind();
            sourceFbo.bindTexture(0);
            mShaderNormalBlend.draw(mFboResult2.getTexture(0),mTextures[3],mVertexBuffer,mCoordBuffer1,mCoordBuffer2);
        }
        else {

            // Same five passes, values and FBO order as the branch above.
            mFboResult.bind();
            mFboResult.bindTexture(0);
            mShaderLevel.draw(244.0f, 1.96f, 37, sourceFbo.getTexture(0), mVertexBuffer, mCoordBuffer1);

            mFboResult2.bind();
            mFboResult2.bindTexture(0);
            mShaderSaturation.draw(0.2f, mFboResult.getTexture(0), mVertexBuffer, mCoordBuffer1);

            mFboResult.bind();
            mFboResult.bindTexture(0);
            mShaderSoftLightBlend.draw(mFboResult2.getTexture(0), mTextures[1], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

            mFboResult2.bind();
            mFboResult2.bindTexture(0);
            mShaderOverlayBlend.draw(mFboResult.getTexture(0), mTextures[2], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

            sourceFbo.bind();
            sourceFbo.bindTexture(0);
            mShaderNormalBlend.draw(mFboResult2.getTexture(0), mTextures[3], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
        }

    }
}
