/*
 * Applies the balloon look to a frame in three GPU passes: a level adjustment of the input FBO's
 * texture into mFboResult, a screen blend of that result with a first overlay into mFboResult2,
 * and a normal blend of that result with a second overlay written back into the input FBO.
 * onSurfaceCreated fetches the shaders and loads the overlays, and onSurfaceChanged sizes both
 * FBOs. onDrawFrame relies on both having run. mRenderType and the thumbnail flags choose the
 * level values and the overlay pair.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

/**
 * バルーン用レンダラー
 *
 */
public class ImageFilterBallon extends Renderer {
    static final private String TAG = ImageFilterBallon.class.getSimpleName();

    /** 画像調整後のFBO */
    private final Fbo mFboResult = new Fbo();
    /** 画像調整後のFBO2 */
    private final Fbo mFboResult2 = new Fbo();

    /** テクスチャハンドル */
    private final int[] mTextures = new int[5];
    
    /** レベル補正シェーダ */
    private ShaderImageLevel mShaderLevel;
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

    /**
     * Frees both intermediate FBOs and passes the whole texture array to glDeleteTextures, which
     * ignores the slots that are still 0.
     */
    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);

        mFboResult.reset();
        mFboResult2.reset();
        GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
    }

    /**
     * Each cast assumes the manager holds a shader of that exact type under its class name, and it
     * throws ClassCastException otherwise.
     */
    @Override
    public void onSurfaceCreated(Context context, ShaderManager smng, boolean thumb) throws Exception {
        mThumbRender = thumb;
        mShaderLevel = (ShaderImageLevel)smng.getShader(ShaderImageLevel.class.getName());
        mShaderScreenBlend = (ShaderImageScreenBlend)smng.getShader(ShaderImageScreenBlend.class.getName());
        mShaderNormalBlend = (ShaderImageNormalBlend)smng.getShader(ShaderImageNormalBlend.class.getName());
        mShaderLevel.setProgram();
        mShaderScreenBlend.setProgram();
        mShaderNormalBlend.setProgram();
        
        // Simple thumbnail rendering loads only slots 1 and 2. Every other render also loads slots
        // 3 and 4 for render type 3. Slot 0 is never filled.
        if (mThumbRender && mSimpleThumbMode) {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.balloon_filter01_thumb);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.balloon_filter02_thumb);
        } else {
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.balloon_filter01);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.balloon_filter02);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.balloon_3_filter01);
            mTextures[4] = GLES20Util.loadTexture(context, R.drawable.balloon_3_filter02);
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) throws Exception {
        // Both FBOs are reinitialised to the given size on each call, so every pass in onDrawFrame
        // runs at the output resolution.
        mFboResult.init(width, height, 1, false, false);
        mFboResult2.init(width, height, 1, false, false);
    }

    @Override
    public void onDrawFrame(Fbo fbo) {
        mVertexBuffer = GLES20Util.getVertexBuffer();
        mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
        mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);
        
        float level1;
        float level2;
        float level3;
        
        int imageTex1;
        int imageTex2;
        
        // レンダータイプ3は専用のレベル値とテクスチャを使う (簡易サムネイルを除く)
        if (mRenderType != 3 || (mThumbRender && mSimpleThumbMode))
        {
        	// Example: a full-size render with mRenderType 3 takes the else branch, with 235,
        	// 1.69, 46 and slots 3 and 4. A simple thumbnail of type 3 stays here with 187, 1.89,
        	// 46 and the thumbnail images in slots 1 and 2.
        	level1 = 187f;
        	level2 = 1.89f;
        	level3 = 46f;
        	imageTex1 = mTextures[1];
        	imageTex2 = mTextures[2];
        }
        else
        {
        	level1 = 235f;
        	level2 = 1.69f;
        	level3 = 46f;
        	imageTex1 = mTextures[3];
        	imageTex2 = mTextures[4];
        }
        
        // レベル補正
        mFboResult.bind(); // FBO設定
        mFboResult.bindTexture(0); // 0番目のテクスチャに設定
        // The level pass copies the input out of fbo into mFboResult. This leaves fbo free to be
        // the target of the last pass, so it is never sampled while it is being drawn into.
        mShaderLevel.draw(level1, level2, level3, fbo.getTexture(0), mVertexBuffer, mCoordBuffer1);
        
        // スクリーン
        mFboResult2.bind();
        mFboResult2.bindTexture(0);
        mShaderScreenBlend.draw(mFboResult.getTexture(0), imageTex1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
        
        // 通常合成
        fbo.bind();
        fbo.bindTexture(0);
        // The last pass writes into the caller's fbo, so its texture 0 holds the filtered frame
        // when this returns and the input image is replaced.
        mShaderNormalBlend.draw(mFboResult2.getTexture(0), imageTex2, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

    }

}
