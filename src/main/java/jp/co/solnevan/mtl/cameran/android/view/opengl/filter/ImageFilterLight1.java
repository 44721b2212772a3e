/*
 * Filters the image in dst in three GPU passes: a level adjustment into one offscreen buffer, a
 * lighten blend with the first overlay into the second buffer, and a screen blend with the second
 * overlay back into dst. onSurfaceCreated supplies the shaders and overlay textures and
 * onSurfaceChanged sizes the buffers; onDrawFrame needs both to have run. The inherited
 * simple-thumbnail and render-type flags choose overlay slots 1-2 or 3-4 and the matching level
 * values.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageScreenBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

public class ImageFilterLight1 extends Renderer {
    private static final String TAG = ImageFilterLight1.class.getSimpleName();

    private ShaderImageLevel mShaderLevel;
    private ShaderImageLightenBlend mShaderLightenBlend;
    private ShaderImageScreenBlend mShaderScreenBlend;

    private FloatBuffer mVertexBuffer;
    private FloatBuffer mCoordBuffer1;
    private FloatBuffer mCoordBuffer2;

    /**
     * Two targets, so the lighten pass reads the level result from one while drawing into the
     * other.
     */
    private final Fbo mFboResult = new Fbo();
    private final Fbo mFboResult2 = new Fbo();

    /**
     * Slot 0 stays 0 and is never read. In simple thumbnail mode slots 3 and 4 also stay 0, which
     * glDeleteTextures ignores in onDestroy.
     */
    private final int[] mTextures = new int[5];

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
        mShaderScreenBlend = (ShaderImageScreenBlend) smng.getShader(ShaderImageScreenBlend.class.getName());

        mShaderLevel.setProgram();

        mShaderLightenBlend.setProgram();
        mShaderScreenBlend.setProgram();

        // Simple thumbnails load only slots 1 and 2. Every other render also loads 3 and 4.
        if (mThumbRender && mSimpleThumbMode) {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.light1_filter01_thumb);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.light1_filter02_thumb);
        } else {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.light1_filter01);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.light1_filter02);

            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.light1_3_filter01);
            mTextures[4] = GLES20Util.loadTexture(context, R.drawable.light1_3_filter02);
        }
    }

    @Override
    public void onSurfaceChanged(final int width, final int height) throws Exception {
        // Both buffers must be sized before onDrawFrame binds them, and this runs again on each
        // surface size change.
        mFboResult.init(width, height, 1, false, false);
        mFboResult2.init(width, height, 1, false, false);
    }

    @Override
    public void onDrawFrame(final Fbo dst) {
        mVertexBuffer = GLES20Util.getVertexBuffer();
        mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
        // These are fetched every frame, so the overlay coordinates follow the current
        // mRenderType.
        mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

        float high = 0f;
        float mid = 0f;
        float low = 0f;

        int texIndex1 = 0;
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

            // A full render of type 3 gives tex1 = mTextures[3] and tex2 = mTextures[4], with high
            // 235, mid 1.69 and low 46. Any other type, and every simple thumbnail, stays on slots
            // 1 and 2 with 187, 1.89 and 46.
            if (mRenderType == 3) {
                texIndex1 = 3;
                texIndex2 = 4;

                mid = 1.69f;
                high = 235f;
                low = 46f;
            }
        }

        final int tex1 = mTextures[texIndex1];
        final int tex2 = mTextures[texIndex2];

        // level
        mFboResult.bind();
        mFboResult.bindTexture(0);
        // The level pass reads dst before the screen pass overwrites it.
        mShaderLevel.draw(high, mid, low, dst.getTexture(0), mVertexBuffer, mCoordBuffer1);

        // lighten
        mFboResult2.bind();
        mFboResult2.bindTexture(0);
        mShaderLightenBlend.draw(mFboResult.getTexture(0), tex1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        // screen
        dst.bind();
        dst.bindTexture(0);
        // The last pass writes into dst, so dst serves as both the frame's input and its output.
        mShaderScreenBlend.draw(mFboResult2.getTexture(0), tex2, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
    }
}
