/*
 * Applies a fixed three-pass colour effect to the image held in the output Fbo and writes the
 * result back into that same Fbo. The passes are a level correction, a hard-light blend with one
 * overlay texture, and an alpha blend with a second overlay. onSurfaceCreated fetches the shaders
 * and loads the overlays, and onSurfaceChanged sizes the two work Fbos; both must run before
 * onDrawFrame uses them. The intermediate results alternate between mFboResult and mFboResult2, so
 * the source texture in fboOut is overwritten only by the final pass.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageHardLightBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageLevel;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageNormalBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

public class ImageFilterCool extends Renderer {

    private static final String TAG = ImageFilterCool.class.getSimpleName();

    /** 頂点座標のバッファ */
    private FloatBuffer mVertexBuffer;
    /** ﾃｸｽﾁｬ座標のバッファ１ */
    private FloatBuffer mCoordBuffer1;
    /** ﾃｸｽﾁｬ座標のバッファ２ */
    private FloatBuffer mCoordBuffer2;

    /** レベル補正シェーダー */
    private ShaderImageLevel mShaderLevel;
    /** ハードライトブレンドシェーダー */
    private ShaderImageHardLightBlend mShaderHardLightBlend;
    /** アルファブレンドシェーダー */
    private ShaderImageNormalBlend mShaderNormalBlend;

    /** 結果用Fbo1 */
    private final Fbo mFboResult = new Fbo();
    /** 結果用Fbo2 */
    private final Fbo mFboResult2 = new Fbo();

    /** テクスチャ */
    private final int[] mTextures = new int[3];

    /* (非 Javadoc)
     * @see jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer#onDestroy()
     */
    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);

        mFboResult.reset();
        mFboResult2.reset();

        // Slot 0 is never loaded, so it stays 0, which glDeleteTextures ignores; passing the whole
        // array frees both overlays.
        GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
    }

    /* (非 Javadoc)
     * @see jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer#onSurfaceCreated(android.content.Context,  jp.co.solnevan.mtl.cameran.android.view.opengl.ShaderManager, boolean)
     */
    @Override
    public void onSurfaceCreated(final Context context, final ShaderManager smng, final boolean thumb) throws Exception {
        // The thumbnail flag alone decides below whether the _thumb overlays are loaded, with no
        // mSimpleThumbMode check. Both branches fill only slots 1 and 2.
        mThumbRender = thumb;

        /**
         *  シェーダの取得を行う
         */
        mShaderLevel = (ShaderImageLevel)smng.getShader(ShaderImageLevel.class.getName());
        mShaderHardLightBlend = (ShaderImageHardLightBlend)smng.getShader(ShaderImageHardLightBlend.class.getName());
        mShaderNormalBlend = (ShaderImageNormalBlend)smng.getShader(ShaderImageNormalBlend.class.getName());

        mShaderLevel.setProgram();
        mShaderHardLightBlend.setProgram();
        mShaderNormalBlend.setProgram();

        /**
         * Cool テクスチャ
         */
        if (mThumbRender) {
            /**
             * サムネイル用
             */
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.cool_filter01_thumb);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.cool_filter02_thumb);
        }else {
            /**
             * One と Triple を生成する時
             */
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.cool_filter01);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.cool_filter02);
        }

    }

    /* (非 Javadoc)
     * @see jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer#onSurfaceChanged(int, int)
     */
    @Override
    public void onSurfaceChanged(final int widthNew, final int heightNew) throws Exception {

        /**
         * Fbo の更新
         */
        mFboResult.init(widthNew, heightNew, 1, false, false);
        // Both work Fbos take the surface size, so every pass renders at the same resolution as
        // fboOut. They are re-initialised on each size change.
        mFboResult2.init(widthNew, heightNew, 1, false, false);
    }

    /* (非 Javadoc)
     * @see jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer#onDrawFrame(Fbo)
     */
    @Override
    public void onDrawFrame(final Fbo fboOut) {

        /**
         * 頂点座標とテクスチャ座標を取得
         */
        mVertexBuffer = GLES20Util.getVertexBuffer();
        mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
        // These buffers are fetched on every frame. This second coordinate buffer, built from
        // mRenderType, is the only part of the drawing that varies with render type: it maps the
        // overlays, while the source image uses map 1.
        mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

        /**
         * レベル補正
         */
        mFboResult.bind();
        mFboResult.bindTexture(0);
        // Level parameters are in high, mid, low order. The source is fboOut, which only
        // the final pass overwrites.
        mShaderLevel.draw(229f, 1.38f, 17f, fboOut.getTexture(0), mVertexBuffer, mCoordBuffer1);

        /**
         * ハードライト
         */
        mFboResult2.bind();
        mFboResult2.bindTexture(0);
        // Combines the level-corrected image in mFboResult with the overlay in slot 1 and writes
        // the result into mFboResult2.
        mShaderHardLightBlend.draw(mFboResult.getTexture(0), mTextures[1], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        /**
         * アルファブレンド
         */
        fboOut.bind();
        fboOut.bindTexture(0);
        // Only this last pass writes into fboOut, whose texture was read just once, by the level
        // pass. Alpha-blending slot 2 over mFboResult2 therefore finishes the effect in place.
        mShaderNormalBlend.draw(mFboResult2.getTexture(0), mTextures[2], mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
    }

}
