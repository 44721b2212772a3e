/*
 * Runs a four-pass filter over the image in fboWrite: a level adjustment, then normal, lighten and
 * screen blends with three overlay textures, alternating between two private FBOs and writing the
 * last pass back into fboWrite. Outside simple thumb mode, render type 3 swaps in a second overlay
 * set held in slots 4 to 6. onSurfaceCreated fetches the shaders and loads the overlays, and
 * onSurfaceChanged sizes the work FBOs; both must run before onDrawFrame. onDestroy frees the FBOs
 * and textures.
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

/**
 * 合成イメージフィルタ
 */
public class ImageFilterUme extends Renderer {

    private static final String TAG = ImageFilterUme.class.getSimpleName();

    /**
     * Holds the level output, later the lighten output. It alternates with mFboResult2 so that no
     * pass samples the FBO it draws into.
     */
    private final Fbo mFboResult = new Fbo();

    private final Fbo mFboResult2 = new Fbo();

    private ShaderImageLevel mShaderLevel;

    private ShaderImageNormalBlend mShaderNormalBlend;

    private ShaderImageLightenBlend mShaderLightenBlend;

    private ShaderImageScreenBlend mShaderScreenBlend;

    /**
     * Refetched each frame, so a new mRenderType changes mCoordBuffer2 on the next frame.
     */
    private FloatBuffer mVertexBuffer, mCoordBuffer1, mCoordBuffer2;

    /**
     * Slots 1 to 3 hold the default overlays and slots 4 to 6 the render type 3 set. Slot 0 is
     * never assigned, and glDeleteTextures ignores its 0.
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
    public void onSurfaceCreated(Context context, ShaderManager smng, boolean isThumb) throws Exception {
        mThumbRender = isThumb;

        // Shaders are looked up by class name and then cast, so the manager must return an
        // instance of that class for each name.
        mShaderLevel = (ShaderImageLevel) smng.getShader(ShaderImageLevel.class.getName());
        mShaderNormalBlend = (ShaderImageNormalBlend) smng.getShader(ShaderImageNormalBlend.class.getName());
        mShaderLightenBlend = (ShaderImageLightenBlend) smng.getShader(ShaderImageLightenBlend.class.getName());
        mShaderScreenBlend = (ShaderImageScreenBlend) smng.getShader(ShaderImageScreenBlend.class.getName());

        mShaderLevel.setProgram();
        mShaderNormalBlend.setProgram();
        mShaderLightenBlend.setProgram();
        mShaderScreenBlend.setProgram();

        // A thumbnail drawn in full loads the full-size set, as the main render does.
        if (mThumbRender && mSimpleThumbMode) {
            // The flag must hold the same value here as in later onDrawFrame calls. The full path
            // there expects the full-size overlays and, with render type 3, the slots filled
            // below.
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.ume_filter01_thumb);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.ume_filter02_thumb);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.ume_filter03_thumb);
        } else {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.ume_filter01);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.ume_filter02);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.ume_filter03);

            // These three are loaded only outside simple thumb mode, so slots 4 to 6 stay 0 when
            // rendering simple thumbs.
            mTextures[4] = GLES20Util.loadTexture(context, R.drawable.ume_3_filter01);
            mTextures[5] = GLES20Util.loadTexture(context, R.drawable.ume_3_filter02);
            mTextures[6] = GLES20Util.loadTexture(context, R.drawable.ume_3_filter03);
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) throws Exception {
        mFboResult.init(width, height, 1, false, false);
        mFboResult2.init(width, height, 1, false, false);
    }

    @Override
    public void onDrawFrame(Fbo fboWrite) {
        mVertexBuffer = GLES20Util.getVertexBuffer();
        mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
        // mRenderType feeds mCoordBuffer2, which only the blend passes use, and in the full path
        // it also picks the overlay set.
        mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

        if (mThumbRender && mSimpleThumbMode) {
            // 画像明暗
            mFboResult.bind();
            mFboResult.bindTexture(0);
            // fboWrite's texture is read here, before fboWrite becomes the target in the last
            // pass. The same three constants appear in the full branch.
            mShaderLevel.draw(246, 2.13f, 60, fboWrite.getTexture(0), mVertexBuffer, mCoordBuffer1);

            // 画像合成① 「ume_filter01_thumb」
            mFboResult2.bind();
            mFboResult2.bindTexture(0);
            mShaderNormalBlend.draw(mFboResult.getTexture(0), mTextures[1], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

            // 画像合成② 「ume_filter02_thumb」
            mFboResult.bind();
            mFboResult.bindTexture(0);
            mShaderLightenBlend.draw(mFboResult2.getTexture(0), mTextures[2], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

            // 画像合成③ 「ume_filter03_thumb」
            fboWrite.bind();
            fboWrite.bindTexture(0);
            mShaderScreenBlend.draw(mFboResult.getTexture(0), mTextures[3], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        } else {

            // レンダータイプ3の場合は「ume_3_filter」を使用
            int blendTexture1;
            int blendTexture2;
            int blendTexture3;
            // Example: mRenderType 3 selects slots 4, 5 and 6; any other value, including 0,
            // selects slots 1, 2 and 3.
            if (mRenderType != 3) {
                blendTexture1 = mTextures[1];
                blendTexture2 = mTextures[2];
                blendTexture3 = mTextures[3];
            } else {
                blendTexture1 = mTextures[4];
                blendTexture2 = mTextures[5];
                blendTexture3 = mTextures[6];
            }

            // 画像明暗
            mFboResult.bind();
            mFboResult.bindTexture(0);
            // The input is consumed here, so only the final screen pass may bind fboWrite as a
            // target.
            mShaderLevel.draw(246, 2.13f, 60, fboWrite.getTexture(0), mVertexBuffer, mCoordBuffer1);

            // 画像合成①
            mFboResult2.bind();
            mFboResult2.bindTexture(0);
            mShaderNormalBlend.draw(mFboResult.getTexture(0), blendTexture1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

            // 画像合成②
            mFboResult.bind();
            mFboResult.bindTexture(0);
            // Overwrites the level output in mFboResult, which the normal pass has already read
            // into mFboResult2.
            mShaderLightenBlend.draw(mFboResult2.getTexture(0), blendTexture2, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

            // 画像合成③
            fboWrite.bind();
            fboWrite.bindTexture(0);
            // Writes the finished image into fboWrite, replacing the input read by the level pass.
            mShaderScreenBlend.draw(mFboResult.getTexture(0), blendTexture3, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
        }
    }
}
