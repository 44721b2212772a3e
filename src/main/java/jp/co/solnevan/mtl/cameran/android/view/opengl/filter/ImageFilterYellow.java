/*
 * Applies a four-pass color effect to the frame in the caller's framebuffer and writes the result
 * back into it. onSurfaceCreated fetches four shaders and loads three overlay images into slots 1
 * to 3; outside simple thumbnail mode it also loads an alternate set into slots 4 to 6.
 * onDrawFrame runs four passes in turn: level adjustment, normal blend, soft light and screen.
 * Each pass writes into whichever of the two private framebuffers it is not reading. Render type 3
 * outside simple thumbnails switches both the level constants and the overlay set.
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

public class ImageFilterYellow extends Renderer {

	/** TAG */
	private static final String TAG = ImageFilterYellow.class.getSimpleName();

	/** フレームバッファ */
	private final Fbo mFboResult = new Fbo();
	/**
	 * Alternating these two buffers lets each pass read the previous result without sampling its
	 * own render target.
	 */
	private final Fbo mFboResult2 = new Fbo();

	/** 頂点バッファ */
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCoordBuffer1;
	/**
	 * Refetched per frame from the inherited mRenderType, so the overlay coordinates follow the
	 * current render type.
	 */
	private FloatBuffer mCoordBuffer2;

	/** テクスチャ */
	private final int[] mTextures = new int[7];

	/** シェーダー */
	private ShaderImageLevel mShaderLevel;
	private ShaderImageNormalBlend mShaderNormalBlend;
	private ShaderImageSoftLightBlend mShaderSoftLightBlend;
	private ShaderImageScreenBlend mShaderScreenBlend;

	/**
	 * Deletes all seven slots. Slots still holding 0 are ignored by glDeleteTextures: slot 0
	 * always, and slots 4 to 6 after a simple thumbnail load.
	 */
	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);

		// フレームバッファを解放
		mFboResult.reset();
		mFboResult2.reset();

		// テクスチャを解放
		GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
	}

	/**
	 * Simple thumbnail rendering loads only slots 1 to 3. Every other render, a thumbnail drawn in
	 * full included, also loads the alternate overlay set in slots 4 to 6.
	 */
	@Override
	public void onSurfaceCreated(final Context context, final ShaderManager smng , boolean isThumbRender) throws Exception {
		// The thumbnail flags used at setup and in onDrawFrame together decide which slots are
		// filled and which are sampled.
		mThumbRender = isThumbRender;
		
		// シェーダーの取得
		mShaderLevel = (ShaderImageLevel) smng.getShader(ShaderImageLevel.class.getName());
		mShaderNormalBlend = (ShaderImageNormalBlend) smng.getShader(ShaderImageNormalBlend.class.getName());
		mShaderSoftLightBlend = (ShaderImageSoftLightBlend) smng.getShader(ShaderImageSoftLightBlend.class.getName());
		mShaderScreenBlend = (ShaderImageScreenBlend) smng.getShader(ShaderImageScreenBlend.class.getName());

		// プログラムIDを生成
		mShaderLevel.setProgram();
		mShaderNormalBlend.setProgram();
		mShaderSoftLightBlend.setProgram();
		mShaderScreenBlend.setProgram();

		// テクスチャの生成
                if(mThumbRender && mSimpleThumbMode){
                    mTextures[1] = GLES20Util.loadTexture(context, R.drawable.flower7_filter01_thumb);
                    mTextures[2] = GLES20Util.loadTexture(context, R.drawable.flower7_filter02_thumb);
                    mTextures[3] = GLES20Util.loadTexture(context, R.drawable.flower7_filter03_thumb);
                }else{
                    mTextures[1] = GLES20Util.loadTexture(context, R.drawable.flower7_filter01);
                    mTextures[2] = GLES20Util.loadTexture(context, R.drawable.flower7_filter02);
                    mTextures[3] = GLES20Util.loadTexture(context, R.drawable.flower7_filter03);
                    mTextures[4] = GLES20Util.loadTexture(context, R.drawable.flower7_3_filter01);
                    mTextures[5] = GLES20Util.loadTexture(context, R.drawable.flower7_3_filter02);
                    mTextures[6] = GLES20Util.loadTexture(context, R.drawable.flower7_3_filter03);
                }
	}

	@Override
	public void onSurfaceChanged(final int width, final int height) throws Exception {

		// フレームバッファ
		mFboResult.init(width, height, 1, false, false);
		// Sized to the surface; onDrawFrame assumes this has run, since the passes bind these
		// buffers as targets.
		mFboResult2.init(width, height, 1, false, false);
	}

	@Override
	public void onDrawFrame(final Fbo fbo) {

		// 頂点バッファの取得
		mVertexBuffer = GLES20Util.getVertexBuffer();
		mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
		mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

		// Default level constants and overlay slots, used unless the render-type check below
		// replaces them.
		float high = 187;
		float mid = 1.89f;
		float low = 46;
		int tex1 = mTextures[1];
		int tex2 = mTextures[2];
		int tex3 = mTextures[3];

		// 簡易サムネイル以外で描画タイプ3の場合は別のパラメータとテクスチャを使用
		if (!(mThumbRender && mSimpleThumbMode) && mRenderType == 3) {
			high = 235;
			mid = 1.69f;
			low = 46;
			// Slots 4 to 6 are filled whenever this is not a simple thumbnail.
			tex1 = mTextures[4];
			tex2 = mTextures[5];
			tex3 = mTextures[6];
		}
		// Both branches run the same four passes on the values chosen above, so the thumbnail and
		// full paths differ only through those values.
		if(mThumbRender && mSimpleThumbMode){
			// ---------------------------------------------
			// レベル補正
			// ---------------------------------------------
			mFboResult.bind();
			mFboResult.bindTexture(0);
			// First pass: the incoming frame in texture 0 of the input fbo is level-adjusted into
			// mFboResult with the chosen constants.
			mShaderLevel.draw(high, mid, low,
					fbo.getTexture(0), mVertexBuffer, mCoordBuffer1);
		
			// ---------------------------------------------
			// 通常合成
			// ---------------------------------------------
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			// Normal blend of the level result with tex1 into mFboResult2.
			mShaderNormalBlend.draw(mFboResult.getTexture(0),
					tex1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
		
			// ---------------------------------------------
			// ソフトライト合成
			// ---------------------------------------------
			mFboResult.bind();
			mFboResult.bindTexture(0);
			// Soft light of that result with tex2, written back into mFboResult.
			mShaderSoftLightBlend.draw(mFboResult2.getTexture(0),
					tex2, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
		
			// ---------------------------------------------
			// スクリーン合成
			// ---------------------------------------------
			fbo.bind();
			fbo.bindTexture(0);
			// Last pass: screen blend with tex3, written into the input fbo, whose original
			// content was already read by the level pass.
			mShaderScreenBlend.draw(mFboResult.getTexture(0),
					tex3, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
		}else{
			// ---------------------------------------------
			// レベル補正
			// ---------------------------------------------
			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderLevel.draw(high, mid, low,
					fbo.getTexture(0), mVertexBuffer, mCoordBuffer1);

			// ---------------------------------------------
			// 通常合成
			// ---------------------------------------------
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderNormalBlend.draw(mFboResult.getTexture(0),
					tex1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// ---------------------------------------------
			// ソフトライト合成
			// ---------------------------------------------
			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderSoftLightBlend.draw(mFboResult2.getTexture(0),
					tex2, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// ---------------------------------------------
			// スクリーン合成
			// ---------------------------------------------
			fbo.bind();
			fbo.bindTexture(0);
			mShaderScreenBlend.draw(mFboResult.getTexture(0),
					tex3, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
		}
	}

}
