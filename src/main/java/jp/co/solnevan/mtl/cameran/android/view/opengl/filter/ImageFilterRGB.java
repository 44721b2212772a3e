/*
 * Applies per-channel red, green and blue values to a source framebuffer in two passes:
 * ShaderImageRGB draws the source into a scratch FBO, then a passthrough shader copies that result
 * back into the source FBO. The four-argument onDrawFrame stores the channel values and then runs
 * the one-argument version, which uses whatever values were stored last. onSurfaceCreated must run
 * first to fetch the shaders and buffers, and onSurfaceChanged sizes the scratch FBO.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.filter;

import android.content.Context;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.util.Logger;
import jp.co.solnevan.mtl.cameran.android.view.opengl.Fbo;
import jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer;
import jp.co.solnevan.mtl.cameran.android.view.opengl.ShaderManager;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImagePassthrough;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageRGB;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

/**
 * GPU filter applying per-channel RGB values.
 */
public class ImageFilterRGB extends Renderer {
    private static final String TAG = ImageFilterRGB.class.getSimpleName();

    private ShaderImageRGB mShaderRGB;
    private ShaderImagePassthrough mShaderPassthrough;

    private FloatBuffer mVertexBuffer;
    private FloatBuffer mCoordBuffer;

    private final Fbo mFboResult = new Fbo();

    /**
     * Read by every frame; they stay 0.0f until the four-argument onDrawFrame sets them, and
     * persist across later frames.
     */
    private float mRed;
    private float mGreen;
    private float mBlue;

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);
        mFboResult.reset();
    }

    @Override
    public void onSurfaceCreated(Context context, ShaderManager smng, final boolean thumb) throws Exception {
        Logger.d(TAG, "onSurfaceCreated thumb:%s", thumb);
        mThumbRender = thumb;

        mShaderRGB = (ShaderImageRGB) smng.getShader(ShaderImageRGB.class.getName());
        mShaderPassthrough = (ShaderImagePassthrough) smng.getShader(ShaderImagePassthrough.class.getName());

        mShaderRGB.setProgram();
        mShaderPassthrough.setProgram();

        // Fetched once, not per frame; neither call takes mRenderType, so these buffers do not
        // follow render type changes.
        mVertexBuffer = GLES20Util.getVertexBuffer();
        mCoordBuffer = GLES20Util.getCoordBufferFromMap(1);
    }

    @Override
    public void onSurfaceChanged(int width, int height) throws Exception {
        Logger.d(TAG, "onSurfaceChanged %dx%d thumb:%s", width, height, mThumbRender);
        // Each call re-inits the scratch FBO at the new surface size.
        mFboResult.init(width, height, 1, false, false);
    }

    @Override
    public void onDrawFrame(Fbo sourceFbo) {
        Logger.d(TAG, "[START]onDrawFrame renderType:%d thumb:%s", mRenderType, mThumbRender);

        // The scratch FBO is needed because the RGB pass cannot draw into the FBO whose texture it
        // samples.
        mFboResult.bind();
        mFboResult.bindTexture(0);
        mShaderRGB.draw(mRed, mGreen, mBlue,
                sourceFbo.getTexture(0), mVertexBuffer, mCoordBuffer);

        sourceFbo.bind();
        sourceFbo.bindTexture(0);
        mShaderPassthrough.draw(mFboResult.getTexture(0), mVertexBuffer, mCoordBuffer);

        Logger.d(TAG, "[END]onDrawFrame");
    }

    /**
     * Stores the channel values and draws; a later call to the one-argument overload repeats the
     * same adjustment.
     */
    public void onDrawFrame(Fbo sourceFbo, float red, float green, float blue) {

        mRed = red;
        mGreen = green;
        mBlue = blue;

        this.onDrawFrame(sourceFbo);
    }
}
