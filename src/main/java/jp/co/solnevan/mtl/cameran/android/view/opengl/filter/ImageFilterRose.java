/*
 * Runs a three-pass GPU chain over a source framebuffer: a level adjustment into one scratch FBO,
 * a screen blend with the first overlay into the second, and a normal blend with the second
 * overlay back into the source FBO. The level values and the overlay pair depend on the inherited
 * mThumbRender, mSimpleThumbMode and mRenderType, with render type 3 outside simple thumbnail mode
 * getting its own values and pair. onSurfaceCreated must run first to fetch shaders and load
 * overlays, onSurfaceChanged sizes the scratch FBOs, and onDestroy frees them along with the
 * textures.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

/**
 * GPU image filter: level, screen and normal blend.
 */
public class ImageFilterRose extends Renderer {

    private static final String TAG = ImageFilterRose.class.getSimpleName();
    /**
     * Null until onSurfaceCreated fetches them from the ShaderManager.
     */
    private ShaderImageLevel mShaderLevel;
    private ShaderImageScreenBlend mShaderScreenBlend;
    private ShaderImageNormalBlend mShaderNormalBlend;
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mCoordBuffer1;
    private FloatBuffer mCoordBuffer2;
    /**
     * Each pass draws into a different FBO than it reads, as sampling the bound render target's
     * texture is undefined in OpenGL ES; with three passes each scratch FBO is written once per
     * frame.
     */
    private final Fbo mFboResult = new Fbo();
    private final Fbo mFboResult2 = new Fbo();

    /**
     * Slots 1 and 2 are loaded in every mode, and slots 3 and 4 in every mode but the simple
     * thumbnail. Slot 0 is never loaded.
     */
    private final int[] mTextures = new int[5];

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);

        mFboResult.reset();
        mFboResult2.reset();

        // Deletes all five names; zero entries, slot 0 and in simple thumbnail mode slots 3 and 4,
        // are ignored by glDeleteTextures.
        GLES20.glDeleteTextures(mTextures.length,mTextures,0);
    }

    @Override
    public void onSurfaceCreated(Context context, ShaderManager smng,boolean isThumb) throws Exception {

        // mSimpleThumbMode must already be set, since it decides below which overlays get loaded.
        mThumbRender = isThumb;

        mShaderLevel = (ShaderImageLevel) smng.getShader(ShaderImageLevel.class.getName());
        mShaderScreenBlend = (ShaderImageScreenBlend) smng.getShader(ShaderImageScreenBlend.class.getName());
        mShaderNormalBlend = (ShaderImageNormalBlend) smng.getShader(ShaderImageNormalBlend.class.getName());

        mShaderLevel.setProgram();
        mShaderScreenBlend.setProgram();
        mShaderNormalBlend.setProgram();

        // Simple thumbnails load only the small first pair, so slots 3 and 4 stay 0 there. A
        // thumbnail drawn in full loads the full-size set, as the main render does.
        if( mThumbRender && mSimpleThumbMode ) {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.flower3_filter01_thumb);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.flower3_filter02_thumb);
        }
        else {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.flower3_filter01);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.flower3_filter02);

            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.flower3_3_filter01);
            mTextures[4] = GLES20Util.loadTexture(context, R.drawable.flower3_3_filter02);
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
        // Re-fetched every frame so mCoordBuffer2 follows the current mRenderType; the level pass
        // uses only mCoordBuffer1.
        mVertexBuffer = GLES20Util.getVertexBuffer();
        mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
        mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);


        if(mThumbRender && mSimpleThumbMode){

            // These simple thumbnail level values equal the full path's default: high 187, mid
            // 1.89, low 46.
            float high = 187.0f;
            float mid = 1.89f;
            float low = 46;

            int src1 = mTextures[1];
            int src2 = mTextures[2];

            // Chain: source into mFboResult (level), mFboResult into mFboResult2 (screen with
            // src1), then mFboResult2 into sourceFbo (normal blend with src2).
            mFboResult.bind();
            mFboResult.bindTexture(0);
            mShaderLevel.draw(high, mid, low, sourceFbo.getTexture(0), mVertexBuffer, mCoordBuffer1);

            mFboResult2.bind();
            mFboResult2.bindTexture(0);
            mShaderScreenBlend.draw(mFboResult.getTexture(0),src1, mVertexBuffer,mCoordBuffer1,mCoordBuffer2);

            sourceFbo.bind();
            sourceFbo.bindTexture(0);
            mShaderNormalBlend.draw(mFboResult2.getTexture(0),src2,mVertexBuffer,mCoordBuffer1,mCoordBuffer2);
        }
        else {

            float high;
            float mid;
            float low;


            int src1;
            int src2;

            // render type 3 uses its own level values and texture set
            if (mRenderType != 3) {
                high = 187.0f;
                mid = 1.89f;
                low = 46;
                src1 = mTextures[1];
                src2 = mTextures[2];
            }
            else {
                // Render type 3 raises high from 187 to 235 and lowers mid from 1.89 to 1.69,
                // keeping low at 46, and takes slots 3 and 4, which are loaded whenever this
                // branch can run.
                high = 235.0f;
                mid = 1.69f;
                low = 46;
                src1 = mTextures[3];
                src2 =  mTextures[4];
            }


            // Same three passes and FBO order as the simple thumbnail path, with the values chosen
            // above.
            mFboResult.bind();
            mFboResult.bindTexture(0);
            mShaderLevel.draw(high, mid, low, sourceFbo.getTexture(0), mVertexBuffer, mCoordBuffer1);

            mFboResult2.bind();
            mFboResult2.bindTexture(0);
            mShaderScreenBlend.draw(mFboResult.getTexture(0), src1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

            sourceFbo.bind();
            sourceFbo.bindTexture(0);
            mShaderNormalBlend.draw(mFboResult2.getTexture(0), src2, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
        }

    }
}
