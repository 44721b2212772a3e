/*
 * Applies a four-pass light filter to the frame held in the caller's Fbo: a level correction, then
 * lighten, overlay and screen blends, each of the last three mixing in one filter image.
 * onSurfaceCreated must run first to fetch the shaders and load the images, and onSurfaceChanged
 * must size the two working buffers before onDrawFrame uses them. The passes alternate between
 * mFboResult and mFboResult2 so that no pass samples the texture it is drawing into, and the final
 * pass writes back into the caller's Fbo. The inherited mRenderType and thumbnail flags pick both
 * the filter images and the level values.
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
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageOverlayBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageScreenBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

/**
 * ライトのレンダラ
 * 
 * 1.ShaderImageLevel
 * 2.ShaderImageLightenBlend
 * 3.ShaderImageOverlayBlend
 * 4.ShaderImageScreenBlend
 */
public class ImageFilterLight3 extends Renderer {

	private static final String TAG = ImageFilterLight3.class.getSimpleName();

	/**
	 * シェーダ
	 */
	// レベル補正
	private ShaderImageLevel mShaderLevel;
	// 合成
	private ShaderImageLightenBlend mShaderLightenBlend;
	// 合成
	private ShaderImageOverlayBlend mShaderOverlayBlend;
	// 合成
	private ShaderImageScreenBlend mShaderScreenBlend;

	/**
	 * バッファ
	 */
	// ポジション（常に定数）
	private FloatBuffer mVertexBuffer;
	// テクスチャ(FBOで使用)
	private FloatBuffer mCoordBuffer1;
	// テクスチャ(テクスチャ画像で使用)
	private FloatBuffer mCoordBuffer2;

	/**
	 * テクスチャ
	 */
	// 作業用FBO
	private final Fbo mFboResult = new Fbo();
	/**
	 * Second working buffer; with mFboResult it forms a ping-pong pair, each pass reading one and
	 * writing the other.
	 */
	private final Fbo mFboResult2 = new Fbo();

	// フィルタ画像 : [1~3]通常, [4~6]mRenderType 3用
	private final int[] mTextures = new int[7];

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);

		mFboResult.reset();
		mFboResult2.reset();

		// Deletes every slot, including slot 0 and any slot left unloaded; those still hold 0, and
		// glDeleteTextures ignores the name 0, so those entries have no effect.
		GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
	}

	@Override
	public void onSurfaceCreated(Context context, ShaderManager smng, boolean isThumb) throws Exception {
		mThumbRender = isThumb;

		// ShaderをShaderManagerに取りに行く
		mShaderLevel = (ShaderImageLevel) smng.getShader(ShaderImageLevel.class.getName());
		mShaderLightenBlend = (ShaderImageLightenBlend) smng.getShader(ShaderImageLightenBlend.class.getName());
		mShaderOverlayBlend = (ShaderImageOverlayBlend) smng.getShader(ShaderImageOverlayBlend.class.getName());
		mShaderScreenBlend = (ShaderImageScreenBlend) smng.getShader(ShaderImageScreenBlend.class.getName());

		// 初期化.
		mShaderLevel.setProgram();
		mShaderLightenBlend.setProgram();
		mShaderOverlayBlend.setProgram();
		mShaderScreenBlend.setProgram();

		// Simple thumbnail renderers load only slots 1–3. Slots 4–6, used when mRenderType is 3,
		// are loaded for every other render, and slot 0 is never loaded.
		if (mThumbRender && mSimpleThumbMode) {
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.light3_filter01_thumb);
			mTextures[2] = GLES20Util.loadTexture(context, R.drawable.light3_filter02_thumb);
			mTextures[3] = GLES20Util.loadTexture(context, R.drawable.light3_filter03_thumb);
		} else {
			mTextures[1] = GLES20Util.loadTexture(context, R.drawable.light3_filter01);
			mTextures[2] = GLES20Util.loadTexture(context, R.drawable.light3_filter02);
			mTextures[3] = GLES20Util.loadTexture(context, R.drawable.light3_filter03);
			mTextures[4] = GLES20Util.loadTexture(context, R.drawable.light3_3_filter01);
			mTextures[5] = GLES20Util.loadTexture(context, R.drawable.light3_3_filter02);
			mTextures[6] = GLES20Util.loadTexture(context, R.drawable.light3_3_filter03);
		}

	}

	@Override
	public void onSurfaceChanged(int width, int height) throws Exception {
		// Both working buffers take the surface size so every intermediate pass matches the
		// incoming frame; this has to happen before the first onDrawFrame.
		mFboResult.init(width, height, 1, false, false);
		mFboResult2.init(width, height, 1, false, false);
	}

	@Override
	public void onDrawFrame(Fbo fboBef) {
		// Buffers are fetched on each frame: mCoordBuffer1 maps the working FBO textures, while
		// mCoordBuffer2 varies with mRenderType and maps the filter images.
		mVertexBuffer = GLES20Util.getVertexBuffer();
		mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
		mCoordBuffer2 = GLES20Util.getCoordItemBuffer(mRenderType);

		float high, mid, low;
		int tex1, tex2, tex3;
		// A simple thumbnail ignores mRenderType when picking levels and images, because only
		// slots 1 to 3 were loaded for it; mCoordBuffer2 still follows mRenderType.
		if (mThumbRender && mSimpleThumbMode) {
			high = 238.0f;
			mid = 2.62f;
			low = 36.0f;
			tex1 = mTextures[1];
			tex2 = mTextures[2];
			tex3 = mTextures[3];
			mFboResult.bind();
			mFboResult.bindTexture(0);
			// Pass 1 corrects the levels of the incoming frame into mFboResult; it takes only the
			// FBO coordinates because no filter image is read here.
			mShaderLevel.draw(high, mid, low, fboBef.getTexture(0), mVertexBuffer, mCoordBuffer1);

			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderLightenBlend.draw(mFboResult.getTexture(0), tex1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderOverlayBlend.draw(mFboResult2.getTexture(0), tex2, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// The last pass writes into fboBef, whose texture was only read in pass 1, so the
			// finished image ends up in the caller's buffer.
			fboBef.bind();
			fboBef.bindTexture(0);
			mShaderScreenBlend.draw(mFboResult.getTexture(0), tex3, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
		} else {
			// Example: mRenderType 3 gives levels 235, 1.69 and 46 with slots 4 to 6; any other
			// value, such as 0, gives 238, 2.62 and 36 with slots 1 to 3, the same values the
			// simple thumbnail uses.
			if (mRenderType != 3) {
				high = 238.0f;
				mid = 2.62f;
				low = 36.0f;
				tex1 = mTextures[1];
				tex2 = mTextures[2];
				tex3 = mTextures[3];
			} else {
				high = 235.0f;
				mid = 1.69f;
				low = 46.0f;
				tex1 = mTextures[4];
				tex2 = mTextures[5];
				tex3 = mTextures[6];
			}
			// Same four passes as the thumbnail branch: mFboResult, then mFboResult2, then
			// mFboResult again, then fboBef, blending in tex1, tex2 and tex3 in that order.
			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderLevel.draw(high, mid, low, fboBef.getTexture(0), mVertexBuffer, mCoordBuffer1);

			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderLightenBlend.draw(mFboResult.getTexture(0), tex1, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderOverlayBlend.draw(mFboResult2.getTexture(0), tex2, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			fboBef.bind();
			fboBef.bindTexture(0);
			mShaderScreenBlend.draw(mFboResult.getTexture(0), tex3, mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
		}
	}
}
