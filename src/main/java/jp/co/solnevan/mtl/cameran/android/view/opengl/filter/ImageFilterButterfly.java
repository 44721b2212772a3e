/*
 * Applies the butterfly filter in six GPU passes that alternate between two intermediate FBOs. A
 * level adjustment of the input FBO's texture comes first, followed by lighten, screen, normal and
 * screen blends with overlays one to four. A final soft-light blend with the fifth overlay is
 * written back into the input FBO. onSurfaceCreated fetches five shaders and loads the overlays,
 * and onSurfaceChanged sizes both FBOs. onDrawFrame relies on both having run. Full-size render
 * type 3 swaps only the second, third and fifth overlays for variants and uses different level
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageNormalBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageScreenBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageSoftLightBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

/**
 * フィルター"ちょうちょ"用レンダラー
 * 
 *
 */
public class ImageFilterButterfly extends Renderer {
    static final private String TAG = ImageFilterButterfly.class.getSimpleName();

    /** 画像調整後のFBO */
    private final Fbo mFboResult = new Fbo();
    /** 画像調整後のFBO2 */
    private final Fbo mFboResult2 = new Fbo();

    /** テクスチャハンドル */
    private final int[] mTextures = new int[11];

    /** レベル補正シェーダ */
    private ShaderImageLevel mShaderLevel;
    /** ソフトライト合成シェーダ */
    private ShaderImageSoftLightBlend mShaderSoftLightBlend;
    /** 比較(明)合成シェーダ */
    private ShaderImageLightenBlend mShaderLightenBlend;
    /** スクリーン合成シェーダ */
    private ShaderImageScreenBlend mShaderScreenBlend;
    /** 通常(α合成)シェーダ */
    private ShaderImageNormalBlend mShaderNormalBlend;

    /** XY座標配列バッファ */
    private FloatBuffer mVertexBuffer;
    /** XY座標配列バッファ */
    private FloatBuffer mCoordBuffer1;
    /** XY座標配列バッファ */
    private FloatBuffer mCoordBuffer2;

    /**
     * Slots 0, 6 and 9 are never loaded, and in simple thumbnail mode slots 7, 8 and 10 are not
     * loaded either. Those slots stay 0, which glDeleteTextures ignores.
     */
    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);

        mFboResult.reset();
        mFboResult2.reset();
        GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
    }

    /**
     * setProgram is called on every shader before any texture is loaded. Each cast throws
     * ClassCastException if the manager holds a different type under that class name.
     */
    @Override
    public void onSurfaceCreated(Context context, ShaderManager smng, boolean thumb) throws Exception {
        Logger.d(TAG, "onSurfaceCreated thumb:%s", thumb);
        mThumbRender = thumb;

        // シェーダー
        mShaderLevel = (ShaderImageLevel)smng.getShader(ShaderImageLevel.class.getName());
        mShaderLightenBlend = (ShaderImageLightenBlend)smng.getShader(ShaderImageLightenBlend.class.getName());
        mShaderScreenBlend = (ShaderImageScreenBlend)smng.getShader(ShaderImageScreenBlend.class.getName());
        mShaderNormalBlend = (ShaderImageNormalBlend)smng.getShader(ShaderImageNormalBlend.class.getName());
        mShaderSoftLightBlend = (ShaderImageSoftLightBlend)smng.getShader(ShaderImageSoftLightBlend.class.getName());
        mShaderLevel.setProgram();
        mShaderLightenBlend.setProgram();
        mShaderScreenBlend.setProgram();
        mShaderNormalBlend.setProgram();
        mShaderSoftLightBlend.setProgram();

        // Every render but the simple thumbnail loads the full-size overlays and render type 3
        // variants for the second, third and fifth of them (slots 7, 8, 10). The first and fourth
        // overlays are shared across all render types.
        if (mThumbRender && mSimpleThumbMode) {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.butterfly_filter01_thumb);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.butterfly_filter02_thumb);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.butterfly_filter03_thumb);
            mTextures[4] = GLES20Util.loadTexture(context, R.drawable.butterfly_filter04_thumb);
            mTextures[5] = GLES20Util.loadTexture(context, R.drawable.butterfly_filter05_thumb);
        } else {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.butterfly_filter01);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.butterfly_filter02);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.butterfly_filter03);
            mTextures[4] = GLES20Util.loadTexture(context, R.drawable.butterfly_filter04);
            mTextures[5] = GLES20Util.loadTexture(context, R.drawable.butterfly_filter05);
            mTextures[7] = GLES20Util.loadTexture(context, R.drawable.butterfly_3_filter02);
            mTextures[8] = GLES20Util.loadTexture(context, R.drawable.butterfly_3_filter03);
            mTextures[10] = GLES20Util.loadTexture(context, R.drawable.butterfly_3_filter05);
        }
    }

    /**
     * Reinitialises both FBOs to the given size each time it is called, and logs the size together
     * with the thumbnail flag.
     */
    @Override
    public void onSurfaceChanged(int width, int height) throws Exception {
        Logger.d(TAG, "onSurfaceChanged %dx%d thumb:%s", width, height, mThumbRender);
        mFboResult.init(width, height, 1, false, false);
        mFboResult2.init(width, height, 1, false, false);
    }

    @Override
    public void onDrawFrame(Fbo fbo) {
        Logger.d(TAG, "[START]onDrawFrame renderType:%d thumb:%s", mRenderType, mThumbRender);

        // mCoordBuffer2 is chosen by mRenderType. The level pass gets only mCoordBuffer1, so the
        // render type reaches that pass only through the level values below.
        mVertexBuffer = GLES20Util.getVertexBuffer();
        mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
        mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

        float level1;
        float level2;
        float level3;

        // テクスチャID
        int imgTex1;
        int imgTex2;
        int imgTex3;
        int imgTex4;
        int imgTex5;

        // レンダータイプ3は専用のレベル値と一部専用のテクスチャを使う (簡易サムネイルを除く)
        if (mRenderType != 3 || (mThumbRender && mSimpleThumbMode)) {
            // Example: a full-size render with mRenderType 3 goes to the else branch and draws
            // slots 1, 7, 8, 4, 10 with 235, 1.69, 46. Any other type, or a simple thumbnail,
            // draws slots 1 to 5 with 187, 1.89, 46.
            level1 = 187f;
            level2 = 1.89f;
            level3 = 46f;
            imgTex1 = mTextures[1];
            imgTex2 = mTextures[2];
            imgTex3 = mTextures[3];
            imgTex4 = mTextures[4];
            imgTex5 = mTextures[5];
        } else {
            level1 = 235f;
            level2 = 1.69f;
            level3 = 46f;
            imgTex1 = mTextures[1];
            imgTex2 = mTextures[7];
            imgTex3 = mTextures[8];
            imgTex4 = mTextures[4];
            imgTex5 = mTextures[10];
        }

        // λ:レベル補正
        mFboResult.bind(); // FBO設定
        mFboResult.bindTexture(0); // 0番目のテクスチャに設定
        // Copying the input into mFboResult first leaves fbo free to be the target of the final
        // pass.
        mShaderLevel.draw(level1, level2, level3, fbo.getTexture(0), mVertexBuffer, mCoordBuffer1); // 元写真の
                                                                                                    // テクスチャ(サーフェイスのテクスチャ)

        // λ:比較(明)
        mFboResult2.bind();
        mFboResult2.bindTexture(0);
        // Each following pass reads the texture the previous pass drew and targets the other
        // intermediate FBO, because GL leaves rendering into a texture that is also being sampled
        // undefined. Any new pass must keep this alternation so that the last one still reads
        // mFboResult.
        mShaderLightenBlend.draw(mFboResult.getTexture(0), imgTex1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        // λ:スクリーン
        mFboResult.bind();
        mFboResult.bindTexture(0);
        mShaderScreenBlend.draw(mFboResult2.getTexture(0), imgTex2, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        // λ:通常(α合成)
        mFboResult2.bind();
        mFboResult2.bindTexture(0);
        mShaderNormalBlend.draw(mFboResult.getTexture(0), imgTex3, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        // λ:スクリーン
        mFboResult.bind();
        mFboResult.bindTexture(0);
        // This pass leaves the latest result in mFboResult, which the final pass samples.
        mShaderScreenBlend.draw(mFboResult2.getTexture(0), imgTex4, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        // ソフトライト
        fbo.bind();
        fbo.bindTexture(0);
        // The soft-light pass writes the finished frame into the caller's fbo and replaces the
        // input it started from.
        mShaderSoftLightBlend.draw(mFboResult.getTexture(0), imgTex5, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        Logger.d(TAG, "[END]onDrawFrame");
    }
}
