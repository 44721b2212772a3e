/*
 * Runs a four-pass GPU chain over a source framebuffer: a level adjustment, then soft light,
 * screen and normal blends against three overlay textures, with the last pass drawing back into
 * the source FBO. Two scratch FBOs take turns as render target, so each pass samples the texture
 * the previous pass wrote. onSurfaceCreated must run first to fetch the shaders and load the
 * overlays, onSurfaceChanged sizes the scratch FBOs, onDrawFrame runs the chain and onDestroy
 * frees the FBOs and textures. The inherited mThumbRender, mSimpleThumbMode and mRenderType fields
 * pick which overlay set is loaded and drawn.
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
 * GPU image filter: level, soft light, screen and normal blend.
 */
public class ImageFilterPink2 extends Renderer {

    private static final String TAG = ImageFilterPink2.class.getSimpleName();

    /**
     * Shaders come from the ShaderManager in onSurfaceCreated and stay null until then, so no
     * frame can be drawn before that call.
     */
    private ShaderImageLevel mShaderLevel;
    private ShaderImageSoftLightBlend mShaderSoftLightBlend;
    private ShaderImageScreenBlend mShaderScreenBlend;
    private ShaderImageNormalBlend mShaderNormalBlend;
    /**
     * Fetched again on every onDrawFrame; mCoordBuffer1 is used by every pass, mCoordBuffer2 only
     * by the blend passes, which also sample an overlay.
     */
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mCoordBuffer1;
    private FloatBuffer mCoordBuffer2;
    /**
     * Scratch targets used in turn: a pass never draws into the FBO it reads, since sampling a
     * texture attached to the bound framebuffer is undefined in OpenGL ES.
     */
    private final Fbo mFboResult = new Fbo();
    private final Fbo mFboResult2 = new Fbo();

    /**
     * Slots 1 to 3 hold the overlay textures in every mode, and slots 4 to 6 in every mode but the
     * simple thumbnail. Slot 0 is never loaded and stays 0.
     */
    private final int[] mTextures = new int[7];

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);

        mFboResult.reset();
        mFboResult2.reset();

        // Deletes all seven names, including slot 0 and, in simple thumbnail mode, the unloaded
        // slots 4 to 6; glDeleteTextures ignores zero names, so those entries have no effect.
        GLES20.glDeleteTextures(mTextures.length,mTextures,0);
    }

    /**
     * mSimpleThumbMode is read here to pick the overlay set, so it must be set before this call;
     * changing it later does not reload the textures.
     */
    @Override
    public void onSurfaceCreated(Context context, ShaderManager smng,boolean isThumb) throws Exception {
        mThumbRender = isThumb;

        mShaderLevel = (ShaderImageLevel) smng.getShader(ShaderImageLevel.class.getName());
        mShaderSoftLightBlend = (ShaderImageSoftLightBlend) smng.getShader(ShaderImageSoftLightBlend.class.getName());
        mShaderScreenBlend = (ShaderImageScreenBlend) smng.getShader(ShaderImageScreenBlend.class.getName());
        mShaderNormalBlend = (ShaderImageNormalBlend) smng.getShader(ShaderImageNormalBlend.class.getName());

        mShaderLevel.setProgram();
        mShaderSoftLightBlend.setProgram();
        mShaderScreenBlend.setProgram();
        mShaderNormalBlend.setProgram();


        // Simple thumbnails load only the first set, so slots 4 to 6 stay 0 there.
        if( mThumbRender && mSimpleThumbMode ) {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.flower9_filter01_thumb);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.flower9_filter02_thumb);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.flower9_filter03_thumb);
        }
        else {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.flower9_filter01);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.flower9_filter02);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.flower9_filter03);

            mTextures[4] = GLES20Util.loadTexture(context, R.drawable.flower9_3_filter01);
            mTextures[5] = GLES20Util.loadTexture(context, R.drawable.flower9_3_filter02);
            mTextures[6] = GLES20Util.loadTexture(context, R.drawable.flower9_3_filter03);
        }


    }

    /**
     * Each call re-inits both scratch FBOs at the new surface size; they must exist before the
     * first onDrawFrame.
     */
    @Override
    public void onSurfaceChanged(int width, int height) throws Exception {
        mFboResult.init(width, height, 1, false, false);
        mFboResult2.init(width, height, 1, false, false);
    }

    @Override
    public void onDrawFrame(Fbo sourceFbo) {
        // Re-fetched per frame so that mCoordBuffer2 tracks any change to mRenderType since the
        // last frame.
        mVertexBuffer = GLES20Util.getVertexBuffer();
        mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
        mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

        if(mThumbRender && mSimpleThumbMode){
            // Level inputs passed unchanged to ShaderImageLevel.draw: high 241, mid 1.83, low 46,
            // the same values the full path uses.
            float high= 241.0f;
            float mid= 1.83f;
            float low= 46;
            int src1 = mTextures[1];
            int src2 = mTextures[2];
            int src3 = mTextures[3];

            // Chain: source into mFboResult (level), mFboResult into mFboResult2 (soft light with
            // src1), back into mFboResult (screen with src2), then mFboResult into sourceFbo
            // (normal blend with src3), so the filtered image replaces the input.
            mFboResult.bind();
            mFboResult.bindTexture(0);
            // The level pass samples only the source and so takes just mCoordBuffer1; each blend
            // pass adds mCoordBuffer2 for its overlay.
            mShaderLevel.draw(high, mid, low, sourceFbo.getTexture(0), mVertexBuffer, mCoordBuffer1);

            mFboResult2.bind();
            mFboResult2.bindTexture(0);
            mShaderSoftLightBlend.draw(mFboResult.getTexture(0),src1,mVertexBuffer,mCoordBuffer1,mCoordBuffer2);

            mFboResult.bind();
            mFboResult.bindTexture(0);
            mShaderScreenBlend.draw(mFboResult2.getTexture(0),src2, mVertexBuffer,mCoordBuffer1,mCoordBuffer2);

            sourceFbo.bind();
            sourceFbo.bindTexture(0);
            mShaderNormalBlend.draw(mFboResult.getTexture(0),src3,mVertexBuffer,mCoordBuffer1,mCoordBuffer2);
        }
        else {

            // Level values are identical for every render type; only the overlay slots vary below.
            float high;
            float mid;
            float low;
            int src1;
            int src2;
            int src3;
            // render type 3 uses its own texture set
            if (mRenderType != 3) {
                high = 241.0f;
                mid = 1.83f;
                low = 46;
                src1 = mTextures[1];
                src2 = mTextures[2];
                src3 = mTextures[3];
            }
            else {
                // For mRenderType 3, src1 becomes mTextures[4], src2 mTextures[5] and src3
                // mTextures[6]; these slots are loaded whenever this branch runs, since simple
                // thumbnail mode never reaches it.
                high = 241.0f;
                mid = 1.83f;
                low = 46;
                src1 = mTextures[4];
                src2 = mTextures[5];
                src3 = mTextures[6];
            }

            // Same four passes and FBO order as the simple thumbnail path, with the overlays
            // chosen above.
            mFboResult.bind();
            mFboResult.bindTexture(0);
            mShaderLevel.draw(high, mid, low, sourceFbo.getTexture(0), mVertexBuffer, mCoordBuffer1);

            mFboResult2.bind();
            mFboResult2.bindTexture(0);
            mShaderSoftLightBlend.draw(mFboResult.getTexture(0), src1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

            mFboResult.bind();
            mFboResult.bindTexture(0);
            mShaderScreenBlend.draw(mFboResult2.getTexture(0), src2, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

            sourceFbo.bind();
            sourceFbo.bindTexture(0);
            mShaderNormalBlend.draw(mFboResult.getTexture(0), src3, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
        }

    }
}
