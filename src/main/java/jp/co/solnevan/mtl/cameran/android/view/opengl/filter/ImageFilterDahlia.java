/*
 * Applies an eight-pass flower overlay effect to the image in the output Fbo. It runs a level
 * correction followed by soft-light, lighten, screen, alpha, screen, alpha and screen blends, each
 * with its own overlay texture. onSurfaceCreated fetches five shaders and loads the overlays, and
 * onSurfaceChanged sizes the two work Fbos. onDrawFrame then picks one of two sets of level values
 * and textures by render type. The passes ping-pong between mFboResult and mFboResult2; fboOut is
 * read in the first pass and written only in the last.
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

public class ImageFilterDahlia extends Renderer {

    private static final String TAG = ImageFilterDahlia.class.getSimpleName();

    /** 頂点座標のバッファ */
    private FloatBuffer mVertexBuffer;
    /** ﾃｸｽﾁｬ座標のバッファ１ */
    private FloatBuffer mCoordBuffer1;
    /** ﾃｸｽﾁｬ座標のバッファ２ */
    private FloatBuffer mCoordBuffer2;

    /** レベル補正シェーダー */
    private ShaderImageLevel mShaderLevel;
    /** スクリーンブレンドシェーダー */
    private ShaderImageScreenBlend mShaderScreenBlend;
    /** ソフトライトブレンドシェーダー */
    private ShaderImageSoftLightBlend mShaderSoftLightBlend;
    /** ライトエンブレンド */
    private ShaderImageLightenBlend mShaderLightenBlend;
    /** アルファブレンドシェーダー */
    private ShaderImageNormalBlend mShaderNormalBlend;

    /** 結果用Fbo1 */
    private final Fbo mFboResult = new Fbo();
    /** 結果用Fbo2 */
    private final Fbo mFboResult2 = new Fbo();

    /** テクスチャ */
    private final int[] mTextures = new int[15];

    /* (非 Javadoc)
     * @see jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer#onDestroy()
     */
    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);

        mFboResult.reset();
        mFboResult2.reset();

        // Slots 0 and 9 are never loaded, and slots 8 to 14 stay 0 on a simple thumbnail renderer.
        // glDeleteTextures ignores the name 0, so the whole array can be passed.
        GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
    }

    /* (非 Javadoc)
     * @see jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer#onSurfaceCreated(android.content.Context,  jp.co.solnevan.mtl.cameran.android.view.opengl.ShaderManager, boolean)
     */
    @Override
    public void onSurfaceCreated(final Context context, final ShaderManager smng, final boolean thumb) throws Exception {

        // The branch below reads this flag and mSimpleThumbMode. Only when both are set does it
        // load the seven _thumb overlays into slots 1 to 7. Any other renderer, thumbnail or not,
        // loads both the One and the Triple sets.
        mThumbRender = thumb;

        /**
         *  シェーダの取得を行う
         */
        mShaderLevel = (ShaderImageLevel)smng.getShader(ShaderImageLevel.class.getName());
        mShaderSoftLightBlend = (ShaderImageSoftLightBlend)smng.getShader(ShaderImageSoftLightBlend.class.getName());
        mShaderLightenBlend = (ShaderImageLightenBlend)smng.getShader(ShaderImageLightenBlend.class.getName());
        mShaderScreenBlend = (ShaderImageScreenBlend)smng.getShader(ShaderImageScreenBlend.class.getName());
        mShaderNormalBlend = (ShaderImageNormalBlend)smng.getShader(ShaderImageNormalBlend.class.getName());

        // All five shaders come from the shared ShaderManager by class name. In onDrawFrame the
        // screen-blend shader is reused for three passes and the normal-blend shader for two.
        mShaderLevel.setProgram();
        mShaderSoftLightBlend.setProgram();
        mShaderLightenBlend.setProgram();
        mShaderScreenBlend.setProgram();
        mShaderNormalBlend.setProgram();

        /**
         * Flower4 テクスチャ
         */
        if (mThumbRender && mSimpleThumbMode) {
            /**
             * 簡易サムネイル用
             */
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.flower4_filter01_thumb);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.flower4_filter02_thumb);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.flower4_filter03_thumb);
            mTextures[4] = GLES20Util.loadTexture(context, R.drawable.flower4_filter04_thumb);
            mTextures[5] = GLES20Util.loadTexture(context, R.drawable.flower4_filter05_thumb);
            mTextures[6] = GLES20Util.loadTexture(context, R.drawable.flower4_filter06_thumb);
            mTextures[7] = GLES20Util.loadTexture(context, R.drawable.flower4_filter07_thumb);
        }else {
            /**
             * One （Flower4）を生成する時
             */
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.flower4_filter01);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.flower4_filter02);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.flower4_filter03);
            mTextures[4] = GLES20Util.loadTexture(context, R.drawable.flower4_filter04);
            mTextures[5] = GLES20Util.loadTexture(context, R.drawable.flower4_filter05);
            mTextures[6] = GLES20Util.loadTexture(context, R.drawable.flower4_filter06);
            mTextures[7] = GLES20Util.loadTexture(context, R.drawable.flower4_filter07);

            /**
             * Triple （Flower4_3）を生成する時
             */
            mTextures[8] = GLES20Util.loadTexture(context, R.drawable.flower4_3_filter01);
            mTextures[10] = GLES20Util.loadTexture(context, R.drawable.flower4_3_filter03);
            mTextures[11] = GLES20Util.loadTexture(context, R.drawable.flower4_3_filter04);
            mTextures[12] = GLES20Util.loadTexture(context, R.drawable.flower4_3_filter05);
            mTextures[13] = GLES20Util.loadTexture(context, R.drawable.flower4_3_filter06);
            mTextures[14] = GLES20Util.loadTexture(context, R.drawable.flower4_3_filter07);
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
        // Both work Fbos take the new surface size, so every intermediate pass matches fboOut's
        // resolution.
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
        // The overlay coordinate buffer depends on mRenderType, while the level pass reads the
        // source through map 1.
        mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

        // Exactly one of the two branches below assigns all three level values and all seven
        // overlay names.
        float high;
        float mid;
        float low;

        int tx1, tx2, tx3, tx4, tx5, tx6, tx7;
        // Render type 3 selects Triple, with its own level values and overlays from slots 8 and 10
        // to 14. Any other value uses One in slots 1 to 7, as does a simple thumbnail, whose
        // renderer never fills the Triple slots.
        if (mRenderType != 3 || (mThumbRender && mSimpleThumbMode)) {
            /**
             * One （Flower4）
             */
            high = 187f;
            mid = 1.89f;
            low = 46f;

            tx1 = mTextures[1];
            tx2 = mTextures[2];
            tx3 = mTextures[3];
            tx4 = mTextures[4];
            tx5 = mTextures[5];
            tx6 = mTextures[6];
            tx7 = mTextures[7];
        }else{
            /**
             * Triple （Flower4_3）を生成する時
             */
            high = 235f;
            // Only high and mid differ from One; low is 46 in both.
            mid = 1.69f;
            low = 46f;

            tx1 = mTextures[8];
            // Triple reuses the One lighten overlay from slot 2, which is why slot 9 is never
            // loaded.
            tx2 = mTextures[2];
            tx3 = mTextures[10];
            tx4 = mTextures[11];
            tx5 = mTextures[12];
            tx6 = mTextures[13];
            tx7 = mTextures[14];
        }


        /**
         * レベル補正
         */
        mFboResult.bind();
        mFboResult.bindTexture(0);
        // For One, levels 187, 1.89 and 46 are applied to fboOut's texture; for Triple they are
        // 235, 1.69 and 46. The result lands in mFboResult.
        mShaderLevel.draw(high, mid, low, fboOut.getTexture(0), mVertexBuffer, mCoordBuffer1);

        /**
         * ソフトライトブレンド
         */
        mFboResult2.bind();
        mFboResult2.bindTexture(0);
        // Each blend reads the previous result from one work Fbo and writes into the other, so no
        // pass samples the texture it is drawing into.
        mShaderSoftLightBlend.draw(mFboResult.getTexture(0), tx1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        /**
         * ライトエンブレンド
         */
        mFboResult.bind();
        mFboResult.bindTexture(0);
        mShaderLightenBlend.draw(mFboResult2.getTexture(0), tx2, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        /**
         * スクリーンブレンド
         */
        mFboResult2.bind();
        mFboResult2.bindTexture(0);
        mShaderScreenBlend.draw(mFboResult.getTexture(0), tx3, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        /**
         * アルファブレンド
         */
        mFboResult.bind();
        mFboResult.bindTexture(0);
        // mFboResult is safe to overwrite here because its previous contents were already consumed
        // by the screen pass just above.
        mShaderNormalBlend.draw(mFboResult2.getTexture(0), tx4, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        /**
         * スクリーンブレンド
         */
        mFboResult2.bind();
        mFboResult2.bindTexture(0);
        mShaderScreenBlend.draw(mFboResult.getTexture(0), tx5, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        /**
         * アルファブレンド
         */
        mFboResult.bind();
        mFboResult.bindTexture(0);
        mShaderNormalBlend.draw(mFboResult2.getTexture(0), tx6, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        /**
         * スクリーンブレンド
         */
        fboOut.bind();
        fboOut.bindTexture(0);
        // Only this final pass targets fboOut. Its texture was last read by the level pass, so
        // writing it now disturbs no source.
        mShaderScreenBlend.draw(mFboResult.getTexture(0), tx7, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
    }

}
