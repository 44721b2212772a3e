/*
 * Filters the image in dst in two GPU passes: a level adjustment into an offscreen buffer, then a
 * screen blend of that result with one overlay texture, written back into dst. onSurfaceCreated
 * fetches both shaders and loads the overlays, and onSurfaceChanged sizes the buffers; onDrawFrame
 * needs both to have run. A single test of the inherited flags picks the overlay slot and the
 * level values for each frame.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageScreenBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

public class ImageFilterLight2 extends Renderer {
    private static final String TAG = ImageFilterLight2.class.getSimpleName();

    private ShaderImageLevel mShaderLevel;
    private ShaderImageScreenBlend mShaderScreenBlend;

    private FloatBuffer mVertexBuffer;
    private FloatBuffer mCoordBuffer1;
    private FloatBuffer mCoordBuffer2;

    private final Fbo mFboResult = new Fbo();
    private final Fbo mFboResult2 = new Fbo();

    /**
     * Slot 0 holds the standard overlay and slot 1 the render-type-3 overlay. Slot 1 stays 0 for
     * simple thumbnails, and glDeleteTextures skips it.
     */
    private final int[] mTextures = new int[2];

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);
        mFboResult.reset();
        mFboResult2.reset();
        GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
    }

    @Override
    public void onSurfaceCreated(Context context, ShaderManager smng, boolean thumb) throws Exception {
        Logger.d(TAG, "onSurfaceCreated");
        mThumbRender = thumb;

        mShaderLevel = (ShaderImageLevel) smng.getShader(ShaderImageLevel.class.getName());
        mShaderScreenBlend = (ShaderImageScreenBlend) smng.getShader(ShaderImageScreenBlend.class.getName());

        mShaderLevel.setProgram();

        mShaderScreenBlend.setProgram();

        // Simple thumbnails load only slot 0. Every other render loads slot 0 and then slot 1, in
        // that order via i++.
        if (mThumbRender && mSimpleThumbMode) {
            int i = 0;
            mTextures[i++] = GLES20Util.loadTexture(context, R.drawable.light2_filter01_thumb);
        } else {
            int i = 0;
            mTextures[i++] = GLES20Util.loadTexture(context, R.drawable.light2_filter01);
            mTextures[i++] = GLES20Util.loadTexture(context, R.drawable.light2_3_filter01);
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) throws Exception {
        Logger.d(TAG, "onSurfaceChanged");
        // The buffers are sized to the surface here, before onDrawFrame binds mFboResult.
        mFboResult.init(width, height, 1, false, false);
        mFboResult2.init(width, height, 1, false, false);
    }

    @Override
    public void onDrawFrame(final Fbo dst) {
        mVertexBuffer = GLES20Util.getVertexBuffer();
        mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
        // These are fetched again every frame, so the overlay coordinates follow mRenderType.
        mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

        float high = 0f;
        float mid = 0f;
        float low = 0f;
        int texIndex1 = 0;

        // Type 3 uses slot 1 and 235/1.69/46, except in simple thumbnail mode. Every other type,
        // and the simple thumbnail, uses slot 0 and 187/1.89/46.
        if (mRenderType != 3 || (mThumbRender && mSimpleThumbMode)) {
            mid = 1.89f;
            high = 187f;
            low = 46f;

            texIndex1 = 0;
        } else {
            mid = 1.69f;
            high = 235f;
            low = 46f;

            texIndex1 = 1;
        }

        // Slot 1 is chosen only outside simple thumbnail mode, which is exactly when
        // onSurfaceCreated loaded it; for example, a full render of type 3 reads mTextures[1].
        final int tex1 = mTextures[texIndex1];

        // level
        mFboResult.bind();
        mFboResult.bindTexture(0);
        // The source is read from dst into mFboResult, so the screen pass can then draw into dst.
        mShaderLevel.draw(high, mid, low, dst.getTexture(0), mVertexBuffer, mCoordBuffer1);

        // screen
        dst.bind();
        dst.bindTexture(0);
        mShaderScreenBlend.draw(mFboResult.getTexture(0), tex1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
    }
}
