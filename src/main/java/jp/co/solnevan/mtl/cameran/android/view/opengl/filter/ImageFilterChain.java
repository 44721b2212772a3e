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
 * Four-pass filter. It applies level correction, then a screen blend, a normal blend and a screen
 * blend, each with its own overlay. The passes alternate between two intermediate FBOs so that no
 * pass samples the texture it draws into.
 */
public class ImageFilterChain extends Renderer {

    private static final String TAG = ImageFilterChain.class.getSimpleName();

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
    /** アルファブレンドシェーダー */
    private ShaderImageNormalBlend mShaderNormalBlend;

    /** 結果用Fbo1 */
    private final Fbo mFboResult = new Fbo();
    /** 結果用Fbo2 */
    private final Fbo mFboResult2 = new Fbo();

    /** テクスチャ */
    private final int[] mTextures = new int[7];

    /* (非 Javadoc)
     * @see jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer#onDestroy()
     */
    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);

        mFboResult.reset();
        mFboResult2.reset();

        // Slot 0 is never loaded, and slots 4 to 6 stay 0 on a simple thumbnail renderer.
        // glDeleteTextures ignores the name 0, so the whole array can be passed.
        GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
    }

    /* (非 Javadoc)
     * @see jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer#onSurfaceCreated(android.content.Context,  jp.co.solnevan.mtl.cameran.android.view.opengl.ShaderManager, boolean)
     */
    @Override
    public void onSurfaceCreated(final Context context, final ShaderManager smng, final boolean thumb) throws Exception {
        long timer = System.currentTimeMillis();
        Logger.d(TAG, "[START]onSurfaceCreated thumb:%s", thumb);

        // Must be set before the texture branch below, which reads this field rather than the
        // parameter.
        mThumbRender = thumb;

        /**
         *  シェーダの取得を行う
         */
        mShaderLevel = (ShaderImageLevel)smng.getShader(ShaderImageLevel.class.getName());
        mShaderScreenBlend = (ShaderImageScreenBlend)smng.getShader(ShaderImageScreenBlend.class.getName());
        mShaderNormalBlend = (ShaderImageNormalBlend)smng.getShader(ShaderImageNormalBlend.class.getName());

        mShaderLevel.setProgram();
        mShaderScreenBlend.setProgram();
        mShaderNormalBlend.setProgram();

        /**
         * Line テクスチャ
         */
        if (mThumbRender && mSimpleThumbMode) {
            /**
             * 簡易サムネイル用
             */
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.line_filter01_thumb);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.line_filter02_thumb);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.line_filter03_thumb);
        }else {
            /**
             * One を生成する時
             */
            mTextures[1] = GLES20Util.loadTexture(context, R.drawable.line_filter01);
            mTextures[2] = GLES20Util.loadTexture(context, R.drawable.line_filter02);
            mTextures[3] = GLES20Util.loadTexture(context, R.drawable.line_filter03);

            /**
             * Triple を生成する時
             */
            mTextures[4] = GLES20Util.loadTexture(context, R.drawable.line_3_filter01);
            // Triple overlays are loaded for every render but the simple thumbnail, which always
            // draws One.
            mTextures[5] = GLES20Util.loadTexture(context, R.drawable.line_3_filter02);
            mTextures[6] = GLES20Util.loadTexture(context, R.drawable.line_3_filter03);
        }

        Logger.d(TAG, "[END]onSurfaceCreated process2 time:%d[msec]", (System.currentTimeMillis()-timer));
    }

    /* (非 Javadoc)
     * @see jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer#onSurfaceChanged(int, int)
     */
    @Override
    public void onSurfaceChanged(final int widthNew, final int heightNew) throws Exception {
        long timer = System.currentTimeMillis();

        /**
         * Fbo の更新
         */
        mFboResult.init(widthNew, heightNew, 1, false, false);
        // Both intermediates are sized to the surface, because every pass draws a full quad into
        // them. This must run before onDrawFrame binds them.
        mFboResult2.init(widthNew, heightNew, 1, false, false);

        Logger.d(TAG, "onSurfaceChanged process time:%d[msec]", (System.currentTimeMillis()-timer));
    }

    /* (非 Javadoc)
     * @see jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer#onDrawFrame(Fbo)
     */
    @Override
    public void onDrawFrame(final Fbo fboOut) {
        long timer = System.currentTimeMillis();

        /**
         * 頂点座標とテクスチャ座標を取得
         */
        mVertexBuffer = GLES20Util.getVertexBuffer();
        // Fetched on each frame because the overlay coordinates below follow mRenderType as it
        // stands at draw time.
        mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
        // Overlay coordinates, chosen by render type. The level pass uses only the image
        // coordinates in mCoordBuffer1.
        mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

        int tx1,tx2,tx3;
        // Render type 3 selects the Triple overlays in slots 4 to 6; every other value, and the
        // simple thumbnail, uses the One overlays in slots 1 to 3.
        if (mRenderType != 3 || (mThumbRender && mSimpleThumbMode)) {
            /**
             * One を生成する時
             */
            tx1 = mTextures[1];
            tx2 = mTextures[2];
            tx3 = mTextures[3];
        }else{
            /**
             * Triple を生成する時
             */
            tx1 = mTextures[4];
            tx2 = mTextures[5];
            tx3 = mTextures[6];
        }

        /**
         * レベル補正
         */
        mFboResult.bind();
        mFboResult.bindTexture(0);
        // Level parameters are in high, mid, low order.
        // The source is fboOut, which only the final pass overwrites.
        mShaderLevel.draw(246f, 2.61f, 54f, fboOut.getTexture(0), mVertexBuffer, mCoordBuffer1);

        /**
         * スクリーンブレンド
         */
        mFboResult2.bind();
        mFboResult2.bindTexture(0);
        // Reads mFboResult and writes mFboResult2.
        mShaderScreenBlend.draw(mFboResult.getTexture(0), tx1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        /**
         * アルファブレンド
         */
        mFboResult.bind();
        mFboResult.bindTexture(0);
        // Draws back into mFboResult, whose level result has already been consumed by the screen
        // pass.
        mShaderNormalBlend.draw(mFboResult2.getTexture(0), tx2, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        /**
         * スクリーンブレンド
         */
        fboOut.bind();
        fboOut.bindTexture(0);
        // The final pass targets fboOut. Its original texture was read only by the level pass, so
        // it can be overwritten now.
        mShaderScreenBlend.draw(mFboResult.getTexture(0), tx3, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

        Logger.d(TAG, "onDrawFrame process time:%d[msec]", (System.currentTimeMillis()-timer));
    }

}
