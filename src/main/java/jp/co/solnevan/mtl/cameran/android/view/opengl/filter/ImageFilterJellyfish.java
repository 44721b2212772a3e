/*
 * Applies a five-pass GPU filter: a level adjustment of the image in dst, then normal, screen,
 * soft-light and a second screen blend, each mixing the running result with one overlay texture.
 * onSurfaceCreated must run first to fetch the shaders and load the overlays, and onSurfaceChanged
 * must size the two offscreen buffers before onDrawFrame uses them. The passes alternate between
 * mFboResult and mFboResult2, so none samples the buffer it draws into, and only the last pass
 * writes to dst. The inherited simple-thumbnail and render-type flags select one of two overlay
 * sets and the level values.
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

public class ImageFilterJellyfish extends Renderer {
    private static final String TAG = ImageFilterJellyfish.class.getSimpleName();

    private ShaderImageLevel mShaderLevel;
    private ShaderImageNormalBlend mShaderNormalBlend;
    private ShaderImageScreenBlend mShaderScreenBlend;
    private ShaderImageSoftLightBlend mShaderSoftLightBlend;

    private FloatBuffer mVertexBuffer;
    private FloatBuffer mCoordBuffer1;
    private FloatBuffer mCoordBuffer2;

    /**
     * Ping-pong pair: the level and first screen passes write mFboResult, and the normal and
     * soft-light passes write mFboResult2.
     */
    private final Fbo mFboResult = new Fbo();
    private final Fbo mFboResult2 = new Fbo();

    /**
     * Slots 1-4 hold the standard overlays and slots 5-8 hold the render-type-3 set. Slot 0 is
     * never loaded, and names left at 0 are ignored by glDeleteTextures in onDestroy.
     */
    private final int[] mTextures = new int[9];

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);
        mFboResult.reset();
        mFboResult2.reset();
        GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
    }

    @Override
    public void onSurfaceCreated(final Context context, final ShaderManager smng, final boolean thumb) throws Exception {
        mThumbRender = thumb;

        mShaderLevel = (ShaderImageLevel) smng.getShader(ShaderImageLevel.class.getName());
        mShaderNormalBlend = (ShaderImageNormalBlend) smng.getShader(ShaderImageNormalBlend.class.getName());
        mShaderScreenBlend = (ShaderImageScreenBlend) smng.getShader(ShaderImageScreenBlend.class.getName());
        mShaderSoftLightBlend = (ShaderImageSoftLightBlend) smng.getShader(ShaderImageSoftLightBlend.class.getName());

        mShaderLevel.setProgram();
        mShaderNormalBlend.setProgram();
        mShaderScreenBlend.setProgram();
        mShaderSoftLightBlend.setProgram();

        // Simple thumbnail rendering loads only slots 1-4. Every other render adds slots 5-8 for
        // render type 3.
        if (mThumbRender && mSimpleThumbMode) {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.jellyfish_filter01_thumb);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.jellyfish_filter02_thumb);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.jellyfish_filter03_thumb);
            mTextures[4] = GLES20Util.loadTexture(context, R.drawable.jellyfish_filter04_thumb);
        } else {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.jellyfish_filter01);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.jellyfish_filter02);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.jellyfish_filter03);
            mTextures[4] = GLES20Util.loadTexture(context, R.drawable.jellyfish_filter04);

            mTextures[5] = GLES20Util.loadTexture(context, R.drawable.jellyfish_3_filter01);
            mTextures[6] = GLES20Util.loadTexture(context, R.drawable.jellyfish_3_filter02);
            mTextures[7] = GLES20Util.loadTexture(context, R.drawable.jellyfish_3_filter03);
            mTextures[8] = GLES20Util.loadTexture(context, R.drawable.jellyfish_3_filter04);
        }
    }

    @Override
    public void onSurfaceChanged(final int width, final int height) throws Exception {
        mFboResult.init(width, height, 1, false, false);
        // Both buffers follow the surface size and must be initialized before the first
        // onDrawFrame binds them.
        mFboResult2.init(width, height, 1, false, false);
    }

    @Override
    public void onDrawFrame(final Fbo dst) {
        mVertexBuffer = GLES20Util.getVertexBuffer();
        mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
        // mCoordBuffer2 is chosen by render type on every frame and is used only to sample the
        // overlays; the level pass takes mCoordBuffer1 alone.
        mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

        float high = 0f;
        float mid = 0f;
        float low = 0f;

        int texIndex1 = 0;
        int texIndex2 = 0;
        int texIndex3 = 0;
        int texIndex4 = 0;

        if (mThumbRender && mSimpleThumbMode) {
            texIndex1 = 1;
            texIndex2 = 2;
            texIndex3 = 3;
            texIndex4 = 4;

            mid = 1.89f;
            high = 187f;
            low = 46f;
        } else {
            texIndex1 = 1;
            texIndex2 = 2;
            texIndex3 = 3;
            texIndex4 = 4;

            mid = 1.89f;
            high = 187f;
            low = 46f;

            // Only a full render of type 3 moves all four indices up by 4, giving tex1 through
            // tex4 = mTextures[5] through mTextures[8], and uses high 235 with mid 1.69. Low stays
            // 46 in every case.
            if (mRenderType == 3) {
                texIndex1 = 5;
                texIndex2 = 6;
                texIndex3 = 7;
                texIndex4 = 8;

                mid = 1.69f;
                high = 235f;
                low = 46f;
            }
        }

        final int tex1 = mTextures[texIndex1];
        final int tex2 = mTextures[texIndex2];
        final int tex3 = mTextures[texIndex3];
        final int tex4 = mTextures[texIndex4];

        // level
        mFboResult.bind();
        mFboResult.bindTexture(0);
        // The source image is read out of dst before anything writes to dst, because the final
        // pass overwrites it.
        mShaderLevel.draw(high, mid, low, dst.getTexture(0), mVertexBuffer, mCoordBuffer1);

        // normal
        mFboResult2.bind();
        mFboResult2.bindTexture(0);
        mShaderNormalBlend.draw(mFboResult.getTexture(0), tex1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        // screen
        mFboResult.bind();
        mFboResult.bindTexture(0);
        // The same screen shader instance serves this pass and the last one, each time with
        // different inputs.
        mShaderScreenBlend.draw(mFboResult2.getTexture(0), tex2, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        // softlight
        mFboResult2.bind();
        mFboResult2.bindTexture(0);
        // This pass reads the screen result from mFboResult and writes into mFboResult2, whose
        // normal-pass output the screen pass has already read.
        mShaderSoftLightBlend.draw(mFboResult.getTexture(0), tex3, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        // screen
        dst.bind();
        dst.bindTexture(0);
        // The final screen blend of the soft-light result with tex4 lands in dst.
        mShaderScreenBlend.draw(mFboResult2.getTexture(0), tex4, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
    }
}
