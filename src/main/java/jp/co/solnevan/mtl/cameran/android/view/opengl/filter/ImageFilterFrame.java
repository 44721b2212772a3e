/*
 * Draws one of three frame images over the image in the output Fbo. onDrawFrame(Fbo, int) stores
 * the 1-based frame number and calls onDrawFrame(Fbo). That method alpha-blends the chosen frame
 * onto fboOut's texture into mFboResult, then copies the result back into fboOut with the
 * passthrough shader. The shaders, the coordinate buffers and all three frame textures are set up
 * once in onSurfaceCreated, and onSurfaceChanged sizes the single work Fbo.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageNormalBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImagePassthrough;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

public class ImageFilterFrame extends Renderer {

    private static final String TAG = ImageFilterFrame.class.getSimpleName();

    /** 頂点座標のバッファ */
    private FloatBuffer mVertexBuffer;
    /** ﾃｸｽﾁｬ座標のバッファ */
    private FloatBuffer mCoordBuffer;

    /** ノーマルブレンドシェーダー */
    private ShaderImageNormalBlend mShaderNormalBlend;
    /** パススルーシェーダー */
    private ShaderImagePassthrough mShaderPassthrough;

    /** 結果用Fbo */
    private final Fbo mFboResult = new Fbo();

    /** テクスチャ */
    private final int[] mTextures = new int[3];
    /** 描画するフレームの番号（1 始まり） */
    private int mFrameNo = 0;

    /* (非 Javadoc)
     * @see jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer#onDestroy()
     */
    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);

        mFboResult.reset();

        // All three slots are filled in onSurfaceCreated regardless of the thumbnail flag, so this
        // frees every frame texture.
        GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
    }

    /* (非 Javadoc)
     * @see jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer#onSurfaceCreated(android.content.Context,  jp.co.solnevan.mtl.cameran.android.view.opengl.ShaderManager, boolean)
     */
    @Override
    public void onSurfaceCreated(final Context context, final ShaderManager smng, final boolean thumb) throws Exception {
        Logger.d(TAG, "onSurfaceCreated thumb:%s", thumb);

        mThumbRender = thumb;

        /**
         * シェーダの取得を行う
         */
        mShaderPassthrough = (ShaderImagePassthrough)smng.getShader(ShaderImagePassthrough.class.getName());
        mShaderNormalBlend = (ShaderImageNormalBlend)smng.getShader(ShaderImageNormalBlend.class.getName());

        mShaderPassthrough.setProgram();
        mShaderNormalBlend.setProgram();

        /**
         * 頂点座標とテクスチャ座標のバッファを取得
         */
        mVertexBuffer = GLES20Util.getVertexBuffer();
        // These buffers are taken once here and reused by every draw, rather than being fetched on
        // each frame as in the other filters.
        mCoordBuffer = GLES20Util.getCoordBufferFromMap(1);

        /**
         * フレーム
         */
        mTextures[0] = GLES20Util.loadTexture(context, R.drawable.frame1);
        mTextures[1] = GLES20Util.loadTexture(context, R.drawable.frame2);
        mTextures[2] = GLES20Util.loadTexture(context, R.drawable.frame3);
    }

    /* (非 Javadoc)
     * @see jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer#onSurfaceChanged(int, int)
     */
    @Override
    public void onSurfaceChanged(final int widthNew, final int heightNew) throws Exception {
        Logger.d(TAG, "onSurfaceChanged %dx%d thumb:%s", widthNew, heightNew, mThumbRender);

        /**
         * Fbo の更新
         */
        mFboResult.init(widthNew, heightNew, 1, false, false);
    }

    /* (非 Javadoc)
     * @see jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer#onDrawFrame(Fbo)
     */
    @Override
    public void onDrawFrame(final Fbo fboOut) {
        // mRenderType appears only in this log; the drawing below does not depend on it.
        Logger.d(TAG, "[START]onDrawFrame renderType:%d thumb:%s", mRenderType, mThumbRender);
        /**
         * アルファブレンド
         */
        mFboResult.bind();
        mFboResult.bindTexture(0);
        // Slot frameNo-1 is used, so frameNo 2 selects frame2 in slot 1, and valid numbers are 1
        // to 3. With the initial value 0 the index is -1 and the array access throws. The same
        // coordinate buffer is passed for the image and the frame, so both are sampled alike.
        mShaderNormalBlend.draw(fboOut.getTexture(0), mTextures[mFrameNo-1], mVertexBuffer, mCoordBuffer, mCoordBuffer);

        /**
         * 戻す
         */
        fboOut.bind();
        fboOut.bindTexture(0);
        // A second pass is needed because fboOut's texture was the blend source. The blended
        // result is copied back into fboOut through the passthrough shader.
        mShaderPassthrough.draw(mFboResult.getTexture(0), mVertexBuffer, mCoordBuffer);
        Logger.d(TAG, "[END]onDrawFrame");
    }

    public void onDrawFrame(final Fbo fboOut, final int frameNo){
        // The number is kept in a field because the overridden onDrawFrame(Fbo) has no parameter
        // for it. It also persists for any later direct call to that method.
        mFrameNo = frameNo;
        onDrawFrame(fboOut);
    }

}
