/*
 * Applies the beauty look in two passes: a level adjustment of the input FBO's texture into
 * mFboResult, then an alpha blend of that result with one overlay texture written back into the
 * input FBO. onSurfaceCreated fetches the two shaders and loads the overlay, and onSurfaceChanged
 * sizes the intermediate FBOs. onDrawFrame needs both to have run first.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageAlphaBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageLevel;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

/**
 * ビューティ用レンダラー
 *
 */
public class ImageFilterBeauty extends Renderer {
    static final private String TAG = ImageFilterBeauty.class.getSimpleName();

    /** 画像調整後のFBO */
    private final Fbo mFboResult = new Fbo();
    /** 画像調整後のFBO2 */
    private final Fbo mFboResult2 = new Fbo();

    /** テクスチャハンドル(画像は1枚のみ) */
    private final int[] mTextures = new int[2];
    
    /** レベル補正シェーダ */
    private ShaderImageLevel mShaderLevel;
    /** アルファ値合成シェーダ */
    private ShaderImageAlphaBlend mShaderAlphaBlend;

    /** XY座標配列バッファ */
    private FloatBuffer mVertexBuffer;
    /** XY座標配列バッファ */
    private FloatBuffer mCoordBuffer1;
    /** XY座標配列バッファ */
    private FloatBuffer mCoordBuffer2;

    /**
     * Only slot 1 is ever loaded. Slot 0 stays 0, which glDeleteTextures ignores, so the whole
     * array is passed.
     */
    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);
        
        mFboResult.reset();
        mFboResult2.reset();
        GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
    }

    @Override
    public void onSurfaceCreated(Context context, ShaderManager smng, boolean thumb) throws Exception {
        mThumbRender = thumb;
        mShaderLevel = (ShaderImageLevel)smng.getShader(ShaderImageLevel.class.getName());
        mShaderAlphaBlend = (ShaderImageAlphaBlend)smng.getShader(ShaderImageAlphaBlend.class.getName());
        mShaderLevel.setProgram();
        mShaderAlphaBlend.setProgram();

        // Any thumbnail render loads the thumbnail image here whether or not mSimpleThumbMode is
        // set, unlike the filters in this package that have render type 3 variants.
        if (mThumbRender) {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.beauty_filter01_thumb);
        } else {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.beauty_filter01);
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) throws Exception {
        mFboResult.init(width, height, 1, false, false);
        mFboResult2.init(width, height, 1, false, false);
    }

    @Override
    public void onDrawFrame(Fbo fbo) {
        mVertexBuffer = GLES20Util.getVertexBuffer();
        mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
        // mCoordBuffer2 follows mRenderType, but there is no per-type branch: the level values and
        // the overlay are the same for every render type.
        mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

        // レベル補正設定
        mFboResult.bind(); // FBO設定
        mFboResult.bindTexture(0); // 0番目のテクスチャに設定
        mShaderLevel.draw(187, 1.4f, 20, fbo.getTexture(0), mVertexBuffer, mCoordBuffer1);
        
        // アルファ値合成設定
        fbo.bind();
        fbo.bindTexture(0);
        // The final blend reads mFboResult and writes into the caller's fbo. The input frame was
        // already copied out by the level pass, and it is replaced here.
        mShaderAlphaBlend.draw(1, mFboResult.getTexture(0), mTextures[1], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

    }
}
