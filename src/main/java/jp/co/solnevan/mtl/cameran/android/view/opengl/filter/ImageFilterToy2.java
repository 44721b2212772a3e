/*
 * Runs a four-pass filter over the image in fboWrite: a level adjustment, then lighten, multiply
 * and normal blends with three overlay textures, alternating between two private FBOs and writing
 * the last pass back into fboWrite. onSurfaceCreated fetches the shaders and loads the overlays,
 * and onSurfaceChanged sizes the two work FBOs; onDrawFrame needs both done first. onDestroy frees
 * the FBOs and textures.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageMultiplyBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageNormalBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

/**
 * 合成イメージフィルタ
 */
public class ImageFilterToy2 extends Renderer {

    private static final String TAG = ImageFilterToy2.class.getSimpleName();

    /**
     * Holds the level output, then the multiply output. Alternating with mFboResult2 keeps every
     * pass from sampling the FBO it draws into.
     */
    private final Fbo mFboResult = new Fbo();

    private final Fbo mFboResult2 = new Fbo();

    private ShaderImageLevel mShaderLevel;

    private ShaderImageLightenBlend mShaderLightenBlend;

    private ShaderImageMultiplyBlend mShaderMultiplyBlend;

    private ShaderImageNormalBlend mShaderNormalBlend;

    /**
     * Refetched at the start of each frame, so a change to mRenderType reaches mCoordBuffer2 on
     * the next frame.
     */
    private FloatBuffer mVertexBuffer, mCoordBuffer1, mCoordBuffer2;

    /**
     * Overlays use slots 1 to 3. Slot 0 is never assigned and stays 0, which glDeleteTextures
     * ignores.
     */
    private final int[] mTextures = new int[4];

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

        // Each shader is looked up by class name and then cast. The manager must return an
        // instance of that class for the name, or a ClassCastException is thrown.
        mShaderLevel = (ShaderImageLevel) smng.getShader(ShaderImageLevel.class.getName());
        mShaderLightenBlend = (ShaderImageLightenBlend) smng.getShader(ShaderImageLightenBlend.class.getName());
        mShaderMultiplyBlend = (ShaderImageMultiplyBlend) smng.getShader(ShaderImageMultiplyBlend.class.getName());
        mShaderNormalBlend = (ShaderImageNormalBlend) smng.getShader(ShaderImageNormalBlend.class.getName());

        mShaderLevel.setProgram();
        mShaderLightenBlend.setProgram();
        mShaderMultiplyBlend.setProgram();
        mShaderNormalBlend.setProgram();

        // Only the thumbnail flag picks the image set, and mSimpleThumbMode is not read here. A
        // thumbnail renderer therefore draws with the thumb overlays in either branch of
        // onDrawFrame.
        if (mThumbRender) {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.xpro2_filter01_thumb);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.xpro2_filter02_thumb);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.xpro2_filter03_thumb);
        } else {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.xpro2_filter01);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.xpro2_filter02);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.xpro2_filter03);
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
        // Only the blend passes get this buffer, chosen by mRenderType, alongside mCoordBuffer1.
        // The level pass gets mCoordBuffer1 alone.
        mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

        // Both branches issue the same passes with the same arguments, because the overlays were
        // fixed at creation. An edit to one branch must be copied to the other.
        if (mThumbRender && mSimpleThumbMode) {
            // 画像明暗
            mFboResult.bind();
            mFboResult.bindTexture(0);
            // fboWrite's texture is read here, before fboWrite becomes the target in the last
            // pass. Drawing into fboWrite any earlier would overwrite this source.
            mShaderLevel.draw(216, 1.58f, 53, fboWrite.getTexture(0), mVertexBuffer, mCoordBuffer1);

            // 画像合成① 「xpro2_filter01_thumb」を比較（明）処理
            mFboResult2.bind();
            mFboResult2.bindTexture(0);
            mShaderLightenBlend.draw(mFboResult.getTexture(0), mTextures[1], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

            // 画像合成② 「xpro2_filter02_thumb」を乗算処理
            mFboResult.bind();
            mFboResult.bindTexture(0);
            // Writes over the level output in mFboResult, which is no longer needed once the
            // lighten pass has read it.
            mShaderMultiplyBlend.draw(mFboResult2.getTexture(0), mTextures[2], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

            // 画像合成③ 「xpro2_filter03_thumb」を通常合成
            fboWrite.bind();
            fboWrite.bindTexture(0);
            mShaderNormalBlend.draw(mFboResult.getTexture(0), mTextures[3], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        } else {
            // 画像明暗
            mFboResult.bind();
            mFboResult.bindTexture(0);
            mShaderLevel.draw(216, 1.58f, 53, fboWrite.getTexture(0), mVertexBuffer, mCoordBuffer1);

            // 画像合成① 「xpro2_filter01」を比較（明）処理
            mFboResult2.bind();
            mFboResult2.bindTexture(0);
            mShaderLightenBlend.draw(mFboResult.getTexture(0), mTextures[1], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

            // 画像合成② 「xpro2_filter02」を乗算処理
            mFboResult.bind();
            mFboResult.bindTexture(0);
            mShaderMultiplyBlend.draw(mFboResult2.getTexture(0), mTextures[2], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

            // 画像合成③ 「xpro2_filter03」を通常合成
            fboWrite.bind();
            fboWrite.bindTexture(0);
            // mFboResult and mFboResult2 keep the multiply and lighten results until the next
            // frame redraws them.
            mShaderNormalBlend.draw(mFboResult.getTexture(0), mTextures[3], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
        }
    }
}
