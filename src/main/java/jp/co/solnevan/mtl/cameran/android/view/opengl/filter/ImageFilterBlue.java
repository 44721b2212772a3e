/*
 * Applies the light-blue filter as a chain of six GPU passes over two intermediate FBOs. A level
 * adjustment of the input FBO's texture comes first, followed by soft-light, screen, normal,
 * screen and screen blends. Each blend uses its own overlay texture, and the last one is written
 * back into the input FBO. onSurfaceCreated fetches four shaders and loads five overlays, or ten
 * when render type 3 variants are needed. onSurfaceChanged sizes both FBOs, and onDrawFrame must
 * follow both. The render type and thumbnail flags choose the level values and which group of five
 * slots is drawn.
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

/**
 * フィルター"水色"用レンダラー
 *
 */
public class ImageFilterBlue extends Renderer {
    static final private String TAG = ImageFilterBlue.class.getSimpleName();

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
    /** スクリーン合成シェーダ */
    private ShaderImageScreenBlend mShaderScreenBlend;
    /** 通常合成シェーダ */
    private ShaderImageNormalBlend mShaderNormalBlend;

    /** XY座標配列バッファ */
    private FloatBuffer mVertexBuffer;
    /** XY座標配列バッファ */
    private FloatBuffer mCoordBuffer1;
    /** XY座標配列バッファ */
    private FloatBuffer mCoordBuffer2;

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);
        
        mFboResult.reset();
        mFboResult2.reset();
        // In simple thumbnail mode only slots 1–5 are loaded. The remaining slots stay 0, which
        // glDeleteTextures ignores, so the whole array can always be passed.
        GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
    }

    /**
     * Each cast assumes the manager holds a shader of exactly that type under its class name, and
     * it throws ClassCastException otherwise.
     */
    @Override
    public void onSurfaceCreated(Context context, ShaderManager smng, boolean thumb) throws Exception {
        mThumbRender = thumb;
        mShaderLevel = (ShaderImageLevel)smng.getShader(ShaderImageLevel.class.getName());
        mShaderSoftLightBlend = (ShaderImageSoftLightBlend)smng.getShader(ShaderImageSoftLightBlend.class.getName());
        mShaderScreenBlend = (ShaderImageScreenBlend)smng.getShader(ShaderImageScreenBlend.class.getName());
        mShaderNormalBlend = (ShaderImageNormalBlend)smng.getShader(ShaderImageNormalBlend.class.getName());
        mShaderLevel.setProgram();
        mShaderSoftLightBlend.setProgram();
        mShaderScreenBlend.setProgram();
        mShaderNormalBlend.setProgram();

        // Slots 1–5 hold the overlays for every render type except 3. Every render but the simple
        // thumbnail also loads slots 6–10 as their render type 3 counterparts, in the same order.
        if (mThumbRender && mSimpleThumbMode) {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.flower5_filter01_thumb);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.flower5_filter02_thumb);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.flower5_filter03_thumb);
            mTextures[4] = GLES20Util.loadTexture(context, R.drawable.flower5_filter04_thumb);
            mTextures[5] = GLES20Util.loadTexture(context, R.drawable.flower5_filter05_thumb);
        } else {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.flower5_filter01);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.flower5_filter02);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.flower5_filter03);
            mTextures[4] = GLES20Util.loadTexture(context, R.drawable.flower5_filter04);
            mTextures[5] = GLES20Util.loadTexture(context, R.drawable.flower5_filter05);
            mTextures[6] = GLES20Util.loadTexture(context, R.drawable.flower5_3_filter01);
            mTextures[7] = GLES20Util.loadTexture(context, R.drawable.flower5_3_filter02);
            mTextures[8] = GLES20Util.loadTexture(context, R.drawable.flower5_3_filter03);
            mTextures[9] = GLES20Util.loadTexture(context, R.drawable.flower5_3_filter04);
            mTextures[10] = GLES20Util.loadTexture(context, R.drawable.flower5_3_filter05);
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) throws Exception {
        // Both FBOs take the given size. They are the only render targets besides the caller's
        // fbo, so every blend runs at that resolution.
        mFboResult.init(width, height, 1, false, false);
        mFboResult2.init(width, height, 1, false, false);
    }

    @Override
    public void onDrawFrame(Fbo fbo) {
        // The coordinate buffers are fetched every frame. Only mCoordBuffer2 depends on
        // mRenderType, and only the blend passes receive it.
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
        
        // レンダータイプ3は専用のレベル値とテクスチャを使う (簡易サムネイルを除く)
        if (mRenderType != 3 || (mThumbRender && mSimpleThumbMode))
        {
        	// Example: mRenderType 1, or a simple thumbnail of type 3, lands here and draws slots
        	// 1 to 5 with 187, 1.89, 46. A full-size type 3 render takes the else branch with 235,
        	// 1.69, 46 and slots 6 to 10. level3 is 46 either way.
        	level1 = 187f;
        	level2 = 1.89f;
        	level3 = 46f;
        	imgTex1 = mTextures[1];
        	imgTex2 = mTextures[2];
        	imgTex3 = mTextures[3];
        	imgTex4 = mTextures[4];
        	imgTex5 = mTextures[5];
        }
        else
        {
        	level1 = 235f;
        	level2 = 1.69f;
        	level3 = 46f;
        	imgTex1 = mTextures[6];
        	imgTex2 = mTextures[7];
        	imgTex3 = mTextures[8];
        	imgTex4 = mTextures[9];
        	imgTex5 = mTextures[10];
        }
        
        // レベル補正
        mFboResult.bind(); // FBO設定
        mFboResult.bindTexture(0); // 0番目のテクスチャに設定
        // The level pass copies the input out of fbo into mFboResult, which frees fbo to be the
        // target of the last pass.
        mShaderLevel.draw(level1, level2, level3, fbo.getTexture(0), mVertexBuffer, mCoordBuffer1);
        
        // ソフトライト
        mFboResult2.bind();
        mFboResult2.bindTexture(0);
        // From here the passes ping-pong between mFboResult and mFboResult2. Each pass reads the
        // texture the previous pass drew and targets the other FBO, because sampling a texture
        // while rendering into it is undefined in GL. Reordering or adding passes must keep that
        // alternation.
        mShaderSoftLightBlend.draw(mFboResult.getTexture(0), imgTex1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
        
        // スクリーン
        mFboResult.bind();
        mFboResult.bindTexture(0);
        mShaderScreenBlend.draw(mFboResult2.getTexture(0), imgTex2, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
        
        // 通常合成
        mFboResult2.bind();
        mFboResult2.bindTexture(0);
        mShaderNormalBlend.draw(mFboResult.getTexture(0), imgTex3, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
        
        // スクリーン
        mFboResult.bind();
        mFboResult.bindTexture(0);
        // After this pass the latest result is in mFboResult, which is why the final screen pass
        // reads it rather than mFboResult2.
        mShaderScreenBlend.draw(mFboResult2.getTexture(0), imgTex4, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
        
        // スクリーン
        fbo.bind();
        fbo.bindTexture(0);
        // The fifth overlay is screened onto the result in the caller's fbo, whose texture 0 then
        // holds the finished frame.
        mShaderScreenBlend.draw(mFboResult.getTexture(0), imgTex5, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
    }

}
