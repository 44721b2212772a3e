/*
 * Turns the frame in the caller's Fbo into a filtered image through a chain of full-screen shader
 * passes over five same-sized scratch Fbos. onSurfaceCreated must run first to fetch and prepare
 * every shader, then onSurfaceChanged to size the Fbos, before any onDrawFrame. Each frame runs a
 * shared pre-stage, one branch chosen by mRenderType, and a shared finish that writes the result
 * back into the caller's Fbo. Stages hand data over only through the Fbo fields, mainly
 * mFboResult, mFboResult3 and mFboResult4, and each pass draws into an Fbo other than those it
 * samples.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl.filter;

import android.content.Context;

import java.nio.FloatBuffer;

import jp.co.solnevan.mtl.cameran.android.util.Logger;
import jp.co.solnevan.mtl.cameran.android.view.opengl.Fbo;
import jp.co.solnevan.mtl.cameran.android.view.opengl.Renderer;
import jp.co.solnevan.mtl.cameran.android.view.opengl.ShaderManager;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageAlpha;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageAlphaBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageBihadaBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageBilateral;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageBilateral2;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageContrast;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageDarkenBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageExposure;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageFace;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageGokusai;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageGrayscale;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageHighlightShadow;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageLevel;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageLevels;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageLightenBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageMedian;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageMultiplyBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageSaturation;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageScreenBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.ShaderImageSoftLightBlend;
import jp.co.solnevan.mtl.cameran.android.view.opengl.util.GLES20Util;

/**
 * mRenderType, mBilateralOn and mThumbRender are not declared here; they are inherited from
 * Renderer and set outside this class, and the first two decide per frame which branch and which
 * smoothing path run.
 */
public class ImageFilterGokusai extends Renderer {
	private static final String TAG = ImageFilterGokusai.class.getSimpleName();

	/**
	 * The five scratch targets are sized together in onSurfaceChanged and reset together in
	 * onDestroy; within a frame each one is drawn into before it is first read, so nothing is
	 * carried over from the previous frame.
	 */
	private final Fbo mFboResult = new Fbo();
	private final Fbo mFboResult2 = new Fbo();
	private final Fbo mFboResult3 = new Fbo();
	private final Fbo mFboResult4 = new Fbo();
	private final Fbo mFboResult5 = new Fbo();
	/**
	 * Shader fields stay null until onSurfaceCreated fills them, so a draw before that throws
	 * NullPointerException at the first shader call.
	 */
	private ShaderImageMultiplyBlend mShaderMultiplyBlend;
	private ShaderImageGokusai mShaderGokusai;
	private ShaderImageSoftLightBlend mShaderSoftLightBlend;
	private ShaderImageHighlightShadow mShaderHighlightShadow;
	private ShaderImageAlphaBlend mShaderAlphaBlend;
	private ShaderImageFace mShaderFace;
	private ShaderImageScreenBlend mShaderScreenBlend;
	private ShaderImageAlpha mShaderAlpha;
	private ShaderImageGrayscale mShaderGrayscale;
	private ShaderImageContrast mShaderContrast;
	private ShaderImageSaturation mShaderSaturation;
	private ShaderImageMedian mShaderMedian;
	private ShaderImageLevels mShaderLevels;
	private ShaderImageBihadaBlend mShaderBihadaBlend;
	private ShaderImageBilateral mShaderBilateral;
	private ShaderImageBilateral2 mShaderBilateral2;
	private ShaderImageDarkenBlend mShaderDardkenBlend;
	private ShaderImageExposure mShaderExposure;
	private ShaderImageLightenBlend mShaderLightenBlend;
	private ShaderImageLevel mShaderLevel;

	/**
	 * Surface size from onSurfaceChanged; besides sizing the Fbos it sets the median step in
	 * drawCommonPre.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * Fetched again at the start of every onDrawFrame; single-texture shaders take mCoordBuffer1
	 * only, while the two-texture blend shaders also take mCoordBuffer2.
	 */
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCoordBuffer1;
	private FloatBuffer mCoordBuffer2;

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy thumb:%s", mThumbRender);
		// Only the Fbos are released here; the shader objects were obtained from the ShaderManager
		// and are left alone.
		mFboResult.reset();
		mFboResult2.reset();
		mFboResult3.reset();
		mFboResult4.reset();
		mFboResult5.reset();
	}

	@Override
	public void onSurfaceCreated(Context context, ShaderManager smng, boolean thumb)
			throws Exception {
		Logger.d(TAG, "onSurfaceCreated thumb:%s", thumb);
		// Within this class the flag is only read by log statements.
		mThumbRender = thumb;
		// Each lookup is keyed by the shader's class name and cast to that class, so a mismatched
		// entry throws ClassCastException, which leaves through the throws clause; a null entry
		// throws NullPointerException at its setProgram call below.
		mShaderMultiplyBlend = (ShaderImageMultiplyBlend) smng
				.getShader(ShaderImageMultiplyBlend.class.getName());
		mShaderGokusai = (ShaderImageGokusai) smng.getShader(ShaderImageGokusai.class.getName());
		mShaderSoftLightBlend = (ShaderImageSoftLightBlend) smng
				.getShader(ShaderImageSoftLightBlend.class.getName());
		mShaderHighlightShadow = (ShaderImageHighlightShadow) smng
				.getShader(ShaderImageHighlightShadow.class.getName());

		mShaderAlphaBlend = (ShaderImageAlphaBlend) smng.getShader(ShaderImageAlphaBlend.class
				.getName());
		mShaderFace = (ShaderImageFace) smng.getShader(ShaderImageFace.class.getName());
		mShaderScreenBlend = (ShaderImageScreenBlend) smng.getShader(ShaderImageScreenBlend.class
				.getName());
		mShaderAlpha = (ShaderImageAlpha) smng.getShader(ShaderImageAlpha.class.getName());
		mShaderGrayscale = (ShaderImageGrayscale) smng.getShader(ShaderImageGrayscale.class
				.getName());
		mShaderContrast = (ShaderImageContrast) smng.getShader(ShaderImageContrast.class.getName());
		mShaderSaturation = (ShaderImageSaturation) smng.getShader(ShaderImageSaturation.class
				.getName());
		mShaderMedian = (ShaderImageMedian) smng.getShader(ShaderImageMedian.class.getName());
		mShaderLevels = (ShaderImageLevels) smng.getShader(ShaderImageLevels.class.getName());
		mShaderBihadaBlend = (ShaderImageBihadaBlend) smng.getShader(ShaderImageBihadaBlend.class
				.getName());
		mShaderBilateral = (ShaderImageBilateral) smng.getShader(ShaderImageBilateral.class
				.getName());
		mShaderBilateral2 = (ShaderImageBilateral2) smng.getShader(ShaderImageBilateral2.class
				.getName());

		mShaderDardkenBlend = (ShaderImageDarkenBlend) smng.getShader(ShaderImageDarkenBlend.class
				.getName());
		mShaderExposure = (ShaderImageExposure) smng.getShader(ShaderImageExposure.class.getName());
		mShaderLightenBlend = (ShaderImageLightenBlend) smng.getShader(ShaderImageLightenBlend.class
				.getName());
		mShaderLevel = (ShaderImageLevel) smng.getShader(ShaderImageLevel.class.getName());
		// prepare
		mShaderMultiplyBlend.setProgram();
		// setProgram runs here once per surface creation for every shader fetched above, rather
		// than once per frame.
		mShaderGokusai.setProgram();
		mShaderSoftLightBlend.setProgram();
		mShaderHighlightShadow.setProgram();

		mShaderAlphaBlend.setProgram();
		mShaderFace.setProgram();
		mShaderScreenBlend.setProgram();
		mShaderAlpha.setProgram();
		mShaderGrayscale.setProgram();
		mShaderContrast.setProgram();
		mShaderSaturation.setProgram();
		mShaderMedian.setProgram();
		mShaderLevels.setProgram();
		mShaderBihadaBlend.setProgram();
		mShaderBilateral.setProgram();
		mShaderBilateral2.setProgram();

		mShaderDardkenBlend.setProgram();
		mShaderExposure.setProgram();
		mShaderLightenBlend.setProgram();
		mShaderLevel.setProgram();
	}

	@Override
	public void onSurfaceChanged(int width, int height) throws Exception {
		// Called again on every size change; each scratch Fbo is re-initialised to exactly the
		// surface size so that all passes read and write buffers of one size.
		mWidth = width;
		mHeight = height;
		Logger.d(TAG, "onSurfaceChanged %dx%d thumb:%s", mWidth, mHeight, mThumbRender);
		// initialize
		mFboResult.init(mWidth, mHeight, 1, false, false);
		mFboResult2.init(mWidth, mHeight, 1, false, false);
		mFboResult3.init(mWidth, mHeight, 1, false, false);
		mFboResult4.init(mWidth, mHeight, 1, false, false);
		mFboResult5.init(mWidth, mHeight, 1, false, false);
	}

	@Override
	public void onDrawFrame(final Fbo fbo) {
		// The draw helpers read these fields instead of taking parameters, so they must be set
		// before drawCommonPre runs.
		mVertexBuffer = GLES20Util.getVertexBuffer();
		mCoordBuffer1 = GLES20Util.getCoordBufferFromMap(1);
		mCoordBuffer2 = GLES20Util.getCoordItemBuffer(1);

		// drawCommonPre must come first: it leaves the same image in mFboResult and mFboResult3
		// and a blended image in mFboResult4, which every branch and drawCommonFinish read.
		drawCommonPre(fbo);
		// 2=MIDDLE 3=LOW それ以外=HIGH
		if (mRenderType == 2) {
			drawMiddle(fbo);
		} else if (mRenderType == 3) {
			drawLow(fbo);
		} else {
			drawHigh(fbo);
		}
		// Reads the branch result in mFboResult3, the possibly rewritten mFboResult and the
		// pre-stage mFboResult4; its last draw always targets fbo, overwriting anything drawLow
		// left there as scratch.
		drawCommonFinish(fbo);
	}

	/**
	 * Copies the input into mFboResult, builds the BihadaBlend image in mFboResult4, then derives
	 * a grayscale-lightened image that ends up in both mFboResult3 and mFboResult.
	 */
	private void drawCommonPre(final Fbo fbo) {

		boolean bUseCoundownTex = false;

		if (bUseCoundownTex) {
			// 元絵を mFboResult , mFboResult4 に書き出す
			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderAlpha.draw(1.0f, fbo.getTexture(0), mVertexBuffer, mCoordBuffer1);
			mFboResult4.bind();
			mFboResult4.bindTexture(0);
			mShaderAlpha.draw(1.0f, fbo.getTexture(0), mVertexBuffer, mCoordBuffer1);
		} else {
			// Pass 3, Shader2 Fbo->Fbo
			// 元絵を mFboResult に書き出す
			mFboResult.bind();
			// Copying at alpha 1.0 means later passes sample mFboResult rather than the caller's
			// Fbo, whose texture drawLow later reuses as scratch.
			mFboResult.bindTexture(0);
			mShaderAlpha.draw(1.0f, fbo.getTexture(0), mVertexBuffer, mCoordBuffer1);

			// Pass 4, Shader3 mFboResult->Fbo2 次で使う肌色だけの画像を mFboResult4 に作る
			final int alg = mBilateralOn ? 1 : 2; // 1=Bilateral 2=YCC+Pop.Levels 3=Median

			boolean debug_mode = false;

			if (debug_mode) {
				mFboResult4.bind();
				mFboResult4.bindTexture(0);
				mShaderBihadaBlend.draw(mFboResult.getTexture(0), mFboResult.getTexture(0),
						mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
			} else {

				// mBilateralOn true takes the bilateral path, false the single BihadaBlend path;
				// either way mFboResult4 ends with a BihadaBlend result and mFboResult3 with an
				// image Pass 6 can lighten-blend.
				if (alg == 1) {
					// 2pass連続バイラテラル
					mFboResult2.bind();
					mFboResult2.bindTexture(0);
					// Two passes of the same Bilateral2 filter, ping-ponged through mFboResult2
					// into mFboResult3, so the second smooths the output of the first.
					mShaderBilateral2.draw(8.0f, 40.0f, 0.0f, 0.0f, mFboResult.getTexture(0),
							mVertexBuffer, mCoordBuffer1);
					mFboResult3.bind();
					mFboResult3.bindTexture(0);
					mShaderBilateral2.draw(8.0f, 40.0f, 0.0f, 0.0f, mFboResult2.getTexture(0),
							mVertexBuffer, mCoordBuffer1);

					mFboResult4.bind();
					mFboResult4.bindTexture(0);
					// Blends the unfiltered copy with the twice-filtered image into mFboResult4,
					// which drawCommonFinish later multiplies in; no branch writes mFboResult4, so
					// this value lasts until the finish.
					mShaderBihadaBlend.draw(mFboResult.getTexture(0), mFboResult3.getTexture(0),
							mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

					mFboResult2.bind();
					mFboResult2.bindTexture(0);
					// Two further Bilateral passes, with 4 instead of 40 as second argument,
					// smooth mFboResult4 into mFboResult3 via mFboResult2, leaving mFboResult4
					// itself unchanged.
					mShaderBilateral.draw(8.0f, 4.0f, 0.0f, 0.0f, mFboResult4.getTexture(0),
							mVertexBuffer, mCoordBuffer1);
					mFboResult3.bind();
					mFboResult3.bindTexture(0);
					mShaderBilateral.draw(8.0f, 4.0f, 0.0f, 0.0f, mFboResult2.getTexture(0),
							mVertexBuffer, mCoordBuffer1);
				} else

				if (alg == 2) { // YCC&Popup.Levels
					mFboResult4.bind();
					// Both inputs are the same unfiltered copy, so no filtered second layer enters
					// this blend.
					mFboResult4.bindTexture(0);
					mShaderBihadaBlend.draw(mFboResult.getTexture(0), mFboResult.getTexture(0),
							mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

					mFboResult3.bind();
					mFboResult3.bindTexture(0);
					// mFboResult3 gets a plain copy of mFboResult4 so that Pass 6 finds an image
					// there, as on the bilateral path.
					mShaderAlpha.draw(1.0f, mFboResult4.getTexture(0), mVertexBuffer, mCoordBuffer1);

				} else

				if (alg == 3) { // Median
					// mFboResult->mFboResult2
					mFboResult2.bind();
					mFboResult2.bindTexture(0);
					float kw = 1.0f / mWidth, kh = 1.0f / mHeight;
					mShaderMedian.draw(kw, kh, mFboResult.getTexture(0), mVertexBuffer, mCoordBuffer1);
					// mFboResult,mFboResult2->mFboResult4
					mFboResult4.bind();
					mFboResult4.bindTexture(0);
					mShaderBihadaBlend.draw(mFboResult.getTexture(0), mFboResult2.getTexture(0),
							mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
					// mFboResult4->mFboResult3
					mFboResult3.bind();
					mFboResult3.bindTexture(0);
					mShaderMedian.draw(kw, kh, mFboResult4.getTexture(0), mVertexBuffer, mCoordBuffer1);
				}
			}

			// Pass 5, mFboResult4 をメディアンで平滑化し mFboResult2 に作る
			{
				mFboResult2.bind();
				mFboResult2.bindTexture(0);
				// kw and kh are one pixel as a fraction of the full size, e.g. 1/1080 ≈ 0.000926
				// for a width of 1080; a zero size gives Infinity rather than an exception, since
				// this is float division.
				float kw = 1.0f / mWidth, kh = 1.0f / mHeight;
				mShaderMedian.draw(kw, kh, mFboResult4.getTexture(0), mVertexBuffer, mCoordBuffer1);
				// Fbo2->Fbo5 Pop.Levels
				mFboResult5.bind();
				mFboResult5.bindTexture(0);
				// Level runs with fixed constants on the median output, leaving its result in
				// mFboResult5 and freeing mFboResult2 for reuse.
				mShaderLevel.draw(235.0f, 1.0f, 20.0f, mFboResult2.getTexture(0), mVertexBuffer, mCoordBuffer1);
			}

			// Pass 6, グレースケールを比較(明)合成して mFboResult3 に作る
			{
				mFboResult2.bind();
				mFboResult2.bindTexture(0);
				// mFboResult2 serves as scratch twice in this pass: first for the grayscale of the
				// Level result, lightened over mFboResult3 into mFboResult5, then for the
				// grayscale of mFboResult4, lightened over that into mFboResult3.
				mShaderGrayscale.draw(mFboResult5.getTexture(0), mVertexBuffer, mCoordBuffer1);

				mFboResult5.bind();
				mFboResult5.bindTexture(0);
				mShaderLightenBlend.draw(mFboResult3.getTexture(0), mFboResult2.getTexture(0),
						mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

				// mFboResult4->mFboResult2 グレースケール
				mFboResult2.bind();
				mFboResult2.bindTexture(0);
				mShaderGrayscale.draw(mFboResult4.getTexture(0), mVertexBuffer, mCoordBuffer1);

				mFboResult3.bind();
				mFboResult3.bindTexture(0);
				mShaderLightenBlend.draw(mFboResult5.getTexture(0), mFboResult2.getTexture(0),
						mVertexBuffer, mCoordBuffer1, mCoordBuffer2);
			}

			// Pass 7, mFboResult3 を mFboResult に書き出す
			{
				mFboResult.bind();
				mFboResult.bindTexture(0);
				// After this copy mFboResult and mFboResult3 hold the same image; every branch
				// starts by reading mFboResult.
				mShaderAlpha.draw(1.0f, mFboResult3.getTexture(0), mVertexBuffer, mCoordBuffer1);
			}
		}
	}

	/**
	 * Combines the branch result with mFboResult and the pre-stage mFboResult4, then applies
	 * saturation, exposure and, for render types 2 and 3, a highlight-shadow pass before the last
	 * draw into fbo.
	 */
	private void drawCommonFinish(final Fbo fbo) {

		boolean debug_mode = false;

		if (debug_mode) {
			fbo.bind();
			fbo.bindTexture(0);
			mShaderAlpha.draw(1.0f, mFboResult3.getTexture(0), mVertexBuffer, mCoordBuffer1);
		} else {
			// Pass 6, mFboResult3 と mFboResult を比較(暗)合成
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			// The branch result is copied out first so that the darken blend below, which targets
			// mFboResult3, does not sample the Fbo it draws into.
			mShaderAlpha.draw(1.0f, mFboResult3.getTexture(0), mVertexBuffer, mCoordBuffer1);

			mFboResult3.bind();
			mFboResult3.bindTexture(0);
			// mFboResult here is the pre-stage image for HIGH, but for MIDDLE and LOW it is
			// whatever those branches last drew there.
			mShaderDardkenBlend.draw(mFboResult2.getTexture(0), mFboResult.getTexture(0), mVertexBuffer,
					mCoordBuffer1, mCoordBuffer2);

			// Pass 7, mFboResult のグレースケールを比較(明)合成 (mFboResult5)
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderGrayscale.draw(mFboResult.getTexture(0), mVertexBuffer, mCoordBuffer1);

			mFboResult5.bind();
			mFboResult5.bindTexture(0);
			mShaderLightenBlend.draw(mFboResult3.getTexture(0), mFboResult2.getTexture(0), mVertexBuffer,
					mCoordBuffer1, mCoordBuffer2);

			// Pass 7, mFboResult5,mFboResult4->mFboResult2 乗算する
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			// mFboResult4 still holds the BihadaBlend image from drawCommonPre, since no branch
			// draws into it.
			mShaderMultiplyBlend.draw(mFboResult5.getTexture(0), mFboResult4.getTexture(0),
					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// Pass 8, 彩度調整 (mFboResult2->mFboResult3)
			mFboResult3.bind();
			mFboResult3.bindTexture(0);
			// Traced: mRenderType 2 gives 2.3, 3 gives 1.5, and any other value, HIGH included,
			// keeps 3.0.
			float kk = 3.0f; // low と high それぞれ色味を変える
			if (mRenderType == 2) {
				kk = 2.3f;
			} else if (mRenderType == 3) {
				kk = 1.5f;
			}
			mShaderSaturation.draw(kk, mFboResult2.getTexture(0), mVertexBuffer, mCoordBuffer1);

			// 露出補正 mFboResult3->mFboResult2
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			// Exposure uses 0.8 for every render type; its output in mFboResult2 is the input of
			// the last step.
			mShaderExposure.draw(0.8f, mFboResult3.getTexture(0), mVertexBuffer, mCoordBuffer1);

			// シャドウ補正 (MIDDLE/LOW のみ)
			if (mRenderType == 2) {
				// Rewriting mFboResult4 here does no harm because drawCommonPre rebuilds it every
				// frame; type 2 passes 0.4 and type 3 passes 0.3 as first argument.
				mFboResult4.bind();
				mFboResult4.bindTexture(0);
				mShaderHighlightShadow.draw(0.4f, 1.0f, mFboResult2.getTexture(0), mVertexBuffer, mCoordBuffer1);
			} else if (mRenderType == 3) {
				mFboResult4.bind();
				mFboResult4.bindTexture(0);
				mShaderHighlightShadow.draw(0.3f, 1.0f, mFboResult2.getTexture(0), mVertexBuffer, mCoordBuffer1);
			} else {
				// Any other render type skips the highlight-shadow step and returns right after
				// copying the exposure result into fbo, so the shared copy below runs only for
				// types 2 and 3.
				fbo.bind();
				fbo.bindTexture(0);
				mShaderAlpha.draw(1.0f, mFboResult2.getTexture(0), mVertexBuffer, mCoordBuffer1);
				return;
			}
			// highlight ,midもlowも両方従う
			fbo.bind();
			fbo.bindTexture(0);
			mShaderAlpha.draw(1.0f, mFboResult4.getTexture(0), mVertexBuffer, mCoordBuffer1);
		}
	}

	/**
	 * Reads mFboResult and writes only mFboResult2, mFboResult3 and mFboResult5, leaving the
	 * result in mFboResult3; mFboResult and mFboResult4 are untouched, so the finish sees the
	 * pre-stage images in both.
	 */
	private void drawHigh(final Fbo fbo) {
		Logger.d(TAG, "drawHigh");

		boolean debug_mode = false;

		if (debug_mode) {
			mFboResult3.bind();
			mFboResult3.bindTexture(0);
			mShaderAlpha.draw(1.0f, mFboResult.getTexture(0), mVertexBuffer, mCoordBuffer1);
		} else {

			// Pass 9, mFboResult (Entry=Fbo2)
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			// mFboResult2 becomes the working copy of the pre-stage image that the first blend
			// below multiplies with the Gokusai output.
			mShaderAlpha.draw(1.0f, mFboResult.getTexture(0), mVertexBuffer, mCoordBuffer1);

			// Pass 9, ShaderGokusai high mFboResult2->mFboResult3
			mFboResult3.bind();
			mFboResult3.bindTexture(0);
			// The Gokusai output in mFboResult3 is the second input of every blend that follows,
			// until the last step overwrites it.
			mShaderGokusai.draw(1.0f, mFboResult2.getTexture(0), mVertexBuffer, mCoordBuffer1);

			// mFboResult2,mFboResult3->mFboResult5 (乗算で重ねる)
			mFboResult5.bind();
			mFboResult5.bindTexture(0);
			mShaderMultiplyBlend.draw(mFboResult2.getTexture(0), mFboResult3.getTexture(0), mVertexBuffer,
					mCoordBuffer1, mCoordBuffer2);

			// Pass 10, mFboResult5,mFboResult3->mFboResult2 (乗算で重ねる)
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			// The Gokusai layer is multiplied in a second time, over the first product in
			// mFboResult5, with mFboResult2 now free as target.
			mShaderMultiplyBlend.draw(mFboResult5.getTexture(0), mFboResult3.getTexture(0), mVertexBuffer,
					mCoordBuffer1, mCoordBuffer2);

			// mFboResult2,mFboResult3->mFboResult5 ソフトライト合成
			mFboResult5.bind();
			mFboResult5.bindTexture(0);
			mShaderSoftLightBlend.draw(mFboResult2.getTexture(0), mFboResult3.getTexture(0),
					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// ハイライト・シャドウ補正 mFboResult5->mFboResult3
			mFboResult3.bind();
			mFboResult3.bindTexture(0);
			// The result in mFboResult3 is what drawCommonFinish reads as the branch output.
			mShaderHighlightShadow.draw(1.0f, 1.0f, mFboResult5.getTexture(0), mVertexBuffer,
					mCoordBuffer1);
		}
	}

	/**
	 * Like drawHigh but with one multiply and a 50/50 mix; it also overwrites mFboResult, so the
	 * finish's darken and grayscale steps work on that mix instead of the pre-stage image.
	 */
	private void drawMiddle(final Fbo fbo) {
		Logger.d(TAG, "drawMiddle");

		boolean debug_mode = false;

		if (debug_mode) {
			mFboResult3.bind();
			mFboResult3.bindTexture(0);
			mShaderAlpha.draw(1.0f, mFboResult.getTexture(0), mVertexBuffer, mCoordBuffer1);
		} else {
			// Pass 9, mFboResult (Entry=Fbo2)
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderAlpha.draw(1.0f, mFboResult.getTexture(0), mVertexBuffer, mCoordBuffer1);

			// Pass 9, ShaderGokusai middle mFboResult2->mFboResult3
			mFboResult3.bind();
			mFboResult3.bindTexture(0);
			mShaderGokusai.draw(1.0f, mFboResult2.getTexture(0), mVertexBuffer, mCoordBuffer1);

			mFboResult5.bind();
			mFboResult5.bindTexture(0);
			// One multiply only, where drawHigh applies the Gokusai layer twice.
			mShaderMultiplyBlend.draw(mFboResult2.getTexture(0), mFboResult3.getTexture(0),
					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			// Soft light goes over the single multiply result here, whereas drawHigh applies it
			// over the second product.
			mShaderSoftLightBlend.draw(mFboResult5.getTexture(0), mFboResult3.getTexture(0),
					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// 乗算結果とソフトライト結果を半分ずつ混ぜて補正
			{
				mFboResult.bind();
				mFboResult.bindTexture(0);
				// mFboResult can be the target because its pre-stage copy is read only by the
				// first step of this method.
				mShaderAlphaBlend.draw(0.5f, mFboResult5.getTexture(0), mFboResult2.getTexture(0),
						mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

				mFboResult3.bind();
				mFboResult3.bindTexture(0);
				// First argument 0.9, where drawHigh passes 1.0; the result lands in mFboResult3
				// for drawCommonFinish.
				mShaderHighlightShadow.draw(0.9f, 1.0f, mFboResult.getTexture(0), mVertexBuffer, mCoordBuffer1);
			}
		}
	}

	/**
	 * Alternates multiply, alpha, soft-light, face and screen passes and uses the caller's fbo as
	 * extra scratch; its input is no longer needed since drawCommonPre copied it into mFboResult,
	 * and drawCommonFinish ends by drawing over it.
	 */
	private void drawLow(final Fbo fbo) {
		Logger.d(TAG, "drawLow");

		boolean debug_mode = false;

		if (debug_mode) {
			mFboResult3.bind();
			mFboResult3.bindTexture(0);
			mShaderAlpha.draw(1.0f, mFboResult.getTexture(0), mVertexBuffer, mCoordBuffer1);
		} else {

			// Pass 9, mFboResult
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			// mFboResult2 keeps this copy of the pre-stage image unchanged until the face pass
			// reads it.
			mShaderAlpha.draw(1.0f, mFboResult.getTexture(0), mVertexBuffer, mCoordBuffer1);

			// Pass 9, ShaderGokusai low mFboResult2->mFboResult3
			mFboResult3.bind();
			mFboResult3.bindTexture(0);
			mShaderGokusai.draw(1.0f, mFboResult2.getTexture(0), mVertexBuffer, mCoordBuffer1);
			// Pass 10, mFboResult2,mFboResult3->mFboResult 乗算
			mFboResult.bind();
			mFboResult.bindTexture(0);
			// mFboResult is overwritten from here on; its pre-stage content survives only as the
			// copy in mFboResult2.
			mShaderMultiplyBlend.draw(mFboResult2.getTexture(0), mFboResult3.getTexture(0),
					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// Pass 11, mFboResult2,mFboResult->mFboResult5 ブレンド
			mFboResult5.bind();
			mFboResult5.bindTexture(0);
			// The 0.5 mix goes to mFboResult5 because mFboResult, one of its sources, cannot also
			// be the target.
			mShaderAlphaBlend.draw(0.5f, mFboResult2.getTexture(0), mFboResult.getTexture(0),
					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// Pass 12, mFboResult5,mFboResult3->mFboResult 乗算
			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderMultiplyBlend.draw(mFboResult5.getTexture(0), mFboResult3.getTexture(0),
					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// Pass 13, mFboResult5,mFboResult->fbo ブレンド
			fbo.bind();
			// fbo now serves as scratch; the next passes keep rotating targets among fbo,
			// mFboResult5 and mFboResult so that no draw samples its own target.
			fbo.bindTexture(0);
			mShaderAlphaBlend.draw(0.5f, mFboResult5.getTexture(0), mFboResult.getTexture(0),
					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// Pass 12, fbo,mFboResult3->mFboResult5 乗算
			mFboResult5.bind();
			mFboResult5.bindTexture(0);
			// mFboResult3 still holds the Gokusai output here and stays unchanged until the last
			// step of this method.
			mShaderMultiplyBlend.draw(fbo.getTexture(0), mFboResult3.getTexture(0), mVertexBuffer,
					mCoordBuffer1, mCoordBuffer2);

			// Pass 13, fbo,mFboResult5->mFboResult ブレンド
			mFboResult.bind();
			mFboResult.bindTexture(0);
			mShaderAlphaBlend.draw(0.5f, fbo.getTexture(0), mFboResult5.getTexture(0),
					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// Pass 12, mFboResult,mFboResult3->fbo ソフトライト合成
			fbo.bind();
			fbo.bindTexture(0);
			mShaderSoftLightBlend.draw(mFboResult.getTexture(0), mFboResult3.getTexture(0),
					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// Pass 13, mFboResult,fbo->mFboResult5 ブレンド
			mFboResult5.bind();
			mFboResult5.bindTexture(0);
			// Unlike the other mixes this one weights 0.6 instead of 0.5.
			mShaderAlphaBlend.draw(0.6f, mFboResult.getTexture(0), fbo.getTexture(0),
					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// Pass 12, mFboResult2->mFboResult フェイス補正
			mFboResult.bind();
			mFboResult.bindTexture(0);
			// Face works on the untouched pre-stage copy in mFboResult2, not on the blended chain.
			mShaderFace.draw(mFboResult2.getTexture(0), mVertexBuffer, mCoordBuffer1);

			// Pass 13, mFboResult5,mFboResult->mFboResult2 スクリーン合成
			mFboResult2.bind();
			mFboResult2.bindTexture(0);
			mShaderScreenBlend.draw(mFboResult5.getTexture(0), mFboResult.getTexture(0),
					mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

			// Pass 12, ブレンドとスクリーン合成で mFboResult3 に作る
			{
				fbo.bind();
				fbo.bindTexture(0);
				// A 0.1 mix of mFboResult5 and the screen result, drawn into fbo as scratch.
				mShaderAlphaBlend.draw(0.1f, mFboResult5.getTexture(0), mFboResult2.getTexture(0),
						mVertexBuffer, mCoordBuffer1, mCoordBuffer2);

				mFboResult2.bind();
				mFboResult2.bindTexture(0);
				// Screen-blends that mix with the Gokusai layer still in mFboResult3; mFboResult2
				// is the target since both sources live elsewhere.
				mShaderScreenBlend.draw(fbo.getTexture(0), mFboResult3.getTexture(0), mVertexBuffer,
						mCoordBuffer1, mCoordBuffer2);

				mFboResult3.bind();
				mFboResult3.bindTexture(0);
				// This mix must come last because it overwrites mFboResult3, whose Gokusai layer
				// the screen blend just above still reads; drawCommonFinish takes the result from
				// mFboResult3.
				mShaderAlphaBlend.draw(0.5f, fbo.getTexture(0), mFboResult2.getTexture(0), mVertexBuffer,
						mCoordBuffer1, mCoordBuffer2);

			}
		}
	}

}
