/*
 * Renders one image filter as a chain of GPU passes: a level adjustment of the image in dst, then
 * lighten, normal and screen blends against fixed overlay textures. onSurfaceCreated fetches the
 * four shaders and loads the overlays, and onSurfaceChanged sizes two offscreen buffers;
 * onDrawFrame relies on both having run. onDrawFrame alternates between those buffers, and only
 * its last blend writes back into dst. onDestroy releases the buffers and the whole texture array.
 * The inherited thumbnail, simple-thumbnail and render-type flags pick both the overlay set and
 * the level values.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageNormalBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageScreenBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

public class ImageFilterImitation extends Renderer {
    private static final String TAG = ImageFilterImitation.class.getSimpleName();

    private ShaderImageLevel mShaderLevel;
    private ShaderImageLightenBlend mShaderLightenBlend;
    private ShaderImageNormalBlend mShaderNormalBlend;
    private ShaderImageScreenBlend mShaderScreenBlend;

    private FloatBuffer mVertexBuffer;
    private FloatBuffer mCoordBuffer1;
    private FloatBuffer mCoordBuffer2;

    /**
     * Two targets, so each pass reads the texture written by the previous pass while drawing into
     * the other one.
     */
    private final Fbo mFboResult = new Fbo();
    private final Fbo mFboResult2 = new Fbo();

    /**
     * Overlay texture names indexed by slot. Slot 0 is never loaded, and slots 4 and 5 stay 0 in
     * simple thumbnail mode; glDeleteTextures ignores 0, so onDestroy can pass the whole array.
     */
    private final int[] mTextures = new int[7];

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
        mShaderLightenBlend = (ShaderImageLightenBlend) smng.getShader(ShaderImageLightenBlend.class.getName());
        mShaderNormalBlend = (ShaderImageNormalBlend) smng.getShader(ShaderImageNormalBlend.class.getName());
        mShaderScreenBlend = (ShaderImageScreenBlend) smng.getShader(ShaderImageScreenBlend.class.getName());
        mShaderLevel.setProgram();

        mShaderLightenBlend.setProgram();
        mShaderNormalBlend.setProgram();
        mShaderScreenBlend.setProgram();

        // Simple thumbnail rendering loads only slots 1-3. Every other render also loads the
        // render-type-3 overlays into slots 4 and 5.
        if (mThumbRender && mSimpleThumbMode) {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.flower2_filter01_thumb);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.flower2_filter02_thumb);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.flower2_filter03_thumb);
        } else {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.flower2_filter01);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.flower2_filter02);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.flower2_filter03);

            mTextures[4] = GLES20Util.loadTexture(context, R.drawable.flower2_3_filter01);
            mTextures[5] = GLES20Util.loadTexture(context, R.drawable.flower2_3_filter02);
        }
    }

    @Override
    public void onSurfaceChanged(final int width, final int height) throws Exception {
        // Both buffers follow the surface size and must be initialized again after each size
        // change, before the next onDrawFrame binds them.
        mFboResult.init(width, height, 1, false, false);
        mFboResult2.init(width, height, 1, false, false);
    }

    @Override
    public void onDrawFrame(final Fbo dst) {
        // These are fetched every frame, so a change of mRenderType takes effect on the next draw.
        // The overlays are sampled with mCoordBuffer2, chosen by render type, while the level pass
        // uses mCoordBuffer1 alone.
        mVertexBuffer = GLES20Util.getVertexBuffer();
        mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
        mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

        float high = 0f;
        float mid = 0f;
        float low = 0f;

        int texIndex1 = 0;
        int texIndex3 = 0;
        int texIndex2 = 0;

        if (mThumbRender && mSimpleThumbMode) {
            texIndex1 = 1;
            texIndex2 = 2;

            mid = 1.89f;
            high = 187f;
            low = 46f;
        } else {
            texIndex1 = 1;
            texIndex2 = 2;

            mid = 1.89f;
            high = 187f;
            low = 46f;

            // Only a full render of type 3 switches overlays and raises high. For example, type 3
            // gives tex1 = mTextures[4], tex2 = mTextures[5] and tex3 = mTextures[3], with high
            // 235, mid 1.69 and low 46.
            if (mRenderType == 3) {
                texIndex1 = 4;
                texIndex2 = 5;

                mid = 1.69f;
                high = 235f;
                low = 46f;
            }
        }
        texIndex3 = 3;

        final int tex1 = mTextures[texIndex1];
        final int tex2 = mTextures[texIndex2];
        final int tex3 = mTextures[texIndex3];

        // level
        mFboResult.bind();
        mFboResult.bindTexture(0);
        // The source is read from dst into mFboResult first, so the final screen pass can draw
        // into dst without sampling it.
        mShaderLevel.draw(high, mid, low, dst.getTexture(0), mVertexBuffer, mCoordBuffer1);

        // lighten
        mFboResult2.bind();
        mFboResult2.bindTexture(0);
        mShaderLightenBlend.draw(mFboResult.getTexture(0), tex1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        // normal
        mFboResult.bind();
        // mFboResult can be overwritten here because the lighten pass has already read its level
        // output.
        mFboResult.bindTexture(0);
        mShaderNormalBlend.draw(mFboResult2.getTexture(0), tex2, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        // screen
        dst.bind();
        dst.bindTexture(0);
        // The final pass writes the screen blend of the normal-pass result and tex3 into dst,
        // replacing the input image.
        mShaderScreenBlend.draw(mFboResult.getTexture(0), tex3, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
    }
}
