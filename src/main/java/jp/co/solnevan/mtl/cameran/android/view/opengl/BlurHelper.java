/*
 * Turns touch points into parameters for two selective blurs, circle and liner, chosen by the
 * public mGaussianBlurMode, and onDrawFrame hands those parameters to the matching filter. Touch
 * coordinates are divided by the size from setRenderSize, so every position, radius and size is a
 * fraction of the render area. At gesture start, updateBasePoint or updateBaseMultiPointParam
 * records base points. On each move, updateBlur compares the new points with the base, applies the
 * difference through the clamping set*AjustParam methods, and then makes the new points the base.
 * Each filter sets itself up lazily on its first onDrawFrame in its mode, and init clears that so
 * setup runs again.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl;

import android.content.Context;
import android.util.FloatMath;

import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterGaussianSelectiveBlur;
import jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterTiltShiftRotation;

import static jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterGaussianSelectiveBlur.BLUR_CIRCLE;
import static jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterGaussianSelectiveBlur.BLUR_LINER;
import static jp.co.solnevan.mtl.cameran.android.view.opengl.filter.ImageFilterGaussianSelectiveBlur.BLUR_NONE;

public class BlurHelper {

	private Context mContext;

	private ShaderManager mSmng;

	/**
	 * Both filters are created once and reused; their GL setup waits until onDrawFrame first needs
	 * them.
	 */
	private ImageFilterGaussianSelectiveBlur filterGaussianBlur;
	private ImageFilterTiltShiftRotation filterTiltShiftRotation;

	/**
	 * Divisor for every touch normalization. setRenderSize must run with non-zero values first,
	 * because dividing by 0 gives infinity or NaN.
	 */
	private int renderWidth;

	private int renderHeight;

	public BlurHelper(Context context, ShaderManager smng) {
		mContext = context;

		mSmng = smng;

		filterGaussianBlur = new ImageFilterGaussianSelectiveBlur();
		filterTiltShiftRotation = new ImageFilterTiltShiftRotation();
	}

	/**
	 * Clears both setup flags, so the next onDrawFrame repeats loadGPUInfo, onSurfaceCreated and
	 * onSurfaceChanged for the active mode.
	 */
	public void init() {
		filterGaussianBlur.mInitilized = false;
		filterTiltShiftRotation.mInitilized = false;
	}

	/**
	 * Reports only the filter of the current mode; with BLUR_NONE it is false.
	 */
	public boolean initilized() {
		if (mGaussianBlurMode == BLUR_CIRCLE) {
			return filterGaussianBlur.mInitilized;
		} else if (mGaussianBlurMode == BLUR_LINER) {
			return filterTiltShiftRotation.mInitilized;
		} else {
			return false;
		}
	}

	/**
	 * Only stores the size. Filters already set up keep their old size until init forces
	 * onSurfaceChanged to run again.
	 */
	public void setRenderSize(int w, int h) {
		// 描画サイズ
		renderWidth = w;
		renderHeight = h;
	}

	/**
	 * Destroys both filters, whatever the current mode.
	 */
	public void onDestroy() {
		// blur関連破棄
		filterGaussianBlur.onDestroy();

		filterTiltShiftRotation.onDestroy();
	}

	// --------------------------------------------------
	public void onDrawFrame(Fbo fbo) throws Exception {

		try {

			// Setup order is loadGPUInfo, onSurfaceCreated, then onSurfaceChanged with the render
			// size. The flag is set last, so if a step throws, the next frame retries the whole
			// setup.
			if (mGaussianBlurMode == BLUR_CIRCLE) {
				if (!filterGaussianBlur.mInitilized) {
					filterGaussianBlur.loadGPUInfo();
					filterGaussianBlur.onSurfaceCreated(mContext, mSmng, false);
					filterGaussianBlur.onSurfaceChanged(renderWidth, renderHeight);
					filterGaussianBlur.mInitilized = true;
				}
				filterGaussianBlur.onDrawFrame(fbo, mCircleRadius, mCirclePointX, mCirclePointY);
			} else if (mGaussianBlurMode == BLUR_LINER) {
				if (!filterTiltShiftRotation.mInitilized) {
					filterTiltShiftRotation.loadGPUInfo();
					filterTiltShiftRotation.onSurfaceCreated(mContext, mSmng, false);
					filterTiltShiftRotation.onSurfaceChanged(renderWidth, renderHeight);
					filterTiltShiftRotation.mInitilized = true;
				}
				// In BLUR_NONE mode, neither branch runs and nothing is drawn.
				filterTiltShiftRotation.onDrawFrame(fbo, mLinerPointX, mLinerPointY, mLinerAngle, mLinerSize);
			}

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Delegates to the active filter's isInProcessAlpha; false when no blur mode is set.
	 */
	public boolean isInProcess() {
		if (mGaussianBlurMode == BLUR_CIRCLE) {
			return filterGaussianBlur.isInProcessAlpha();
		} else if (mGaussianBlurMode == BLUR_LINER) {
			return filterTiltShiftRotation.isInProcessAlpha();
		}
		return false;
	}

	/**
	 * Circle defaults: radius a quarter of the frame, centered. Every value is a fraction of the
	 * render size.
	 */
	private float mCircleRadius = 0.25f;
	private float mCirclePointX = 0.5f;
	private float mCirclePointY = 0.5f;

	private float mLinerSize = 0.1f;
	private float mLinerAngle = 0.0f;
	private float mLinerPointX = 0.5f;
	private float mLinerPointY = 0.5f;

	/**
	 * Finger-line angle in degrees at the last accepted event, compared with each new angle to get
	 * the rotation step.
	 */
	private float mLinerBaseAngle = 0.0f;

	/**
	 * Normalized positions of finger one and finger two at the last accepted event, plus their
	 * separation. Each move is measured against these, then they are overwritten.
	 */
	private float mCircleBasePointX1, mCircleBasePointY1;
	private float mCircleBasePointX2, mCircleBasePointY2;
	private float mCircleBaseDistance;

	private float mLinerBasePointX1, mLinerBasePointY1;
	private float mLinerBasePointX2, mLinerBasePointY2;
	private float mLinerBaseDistance;

	// 0: none, 1: circle blur, 2: liner (tilt shift) blur
	public int mGaussianBlurMode = BLUR_NONE;

	/**
	 * Does nothing in BLUR_NONE mode.
	 */
	public void updateBlur(float[] touchX, float[] touchY) {
		if (mGaussianBlurMode == BLUR_CIRCLE) {
			updateBlurCirclePosition(touchX, touchY);
		} else if (mGaussianBlurMode == BLUR_LINER) {
			updateBlurLinerPosition(touchX, touchY);
		}
	}

	/**
	 * Largest accepted jump per axis, as a fraction of the render size; on a 1080-pixel-wide
	 * render that is 54 pixels.
	 */
	private static final float TOUCH_MOVE_VALID_INTERVAL = 0.05f;

	/**
	 * Moves the center straight to the touch, with no clamping, unlike the adjust methods.
	 */
	public void updatePoint(float x, float y) {
		float px = x / (float) renderWidth;
		float py = y / (float) renderHeight;
		if (mGaussianBlurMode == BLUR_CIRCLE) {
			mCirclePointX = px;
			mCirclePointY = py;
		} else if (mGaussianBlurMode == BLUR_LINER) {
			mLinerPointX = px;
			mLinerPointY = py;
		}
	}

	/**
	 * Sets only finger one's base, so the first single-finger move measures from this touch.
	 */
	public void updateBasePoint(float x, float y) {
		if (mGaussianBlurMode == BLUR_CIRCLE) {
			mCircleBasePointX1 = x / (float) renderWidth;
			mCircleBasePointY1 = y / (float) renderHeight;
		} else if (mGaussianBlurMode == BLUR_LINER) {
			mLinerBasePointX1 = x / (float) renderWidth;
			mLinerBasePointY1 = y / (float) renderHeight;
		}
	}

	/**
	 * With fewer than two points, the base is left unchanged. Only touchX's length is checked, so
	 * touchY must hold at least as many values.
	 */
	public void updateBaseMultiPointParam(float[] touchX, float[] touchY) {
		if (touchX.length < 2) {
			return;
		}

		float renderW = renderWidth;
		float renderH = renderHeight;
		// 距離
		if (mGaussianBlurMode == BLUR_CIRCLE) {
			mCircleBasePointX1 = touchX[0] / renderW;
			mCircleBasePointY1 = touchY[0] / renderH;
			mCircleBasePointX2 = touchX[1] / renderW;
			mCircleBasePointY2 = touchY[1] / renderH;
			mCircleBaseDistance = getDistance(mCircleBasePointX1, mCircleBasePointY1, mCircleBasePointX2,
					mCircleBasePointY2);
		} else if (mGaussianBlurMode == BLUR_LINER) {
			mLinerBasePointX1 = touchX[0] / renderW;
			mLinerBasePointY1 = touchY[0] / renderH;
			mLinerBasePointX2 = touchX[1] / renderW;
			mLinerBasePointY2 = touchY[1] / renderH;
			mLinerBaseDistance = getDistance(mLinerBasePointX1, mLinerBasePointY1, mLinerBasePointX2, mLinerBasePointY2);
			// 回転角
			mLinerBaseAngle = getRotation(mLinerBasePointX1, mLinerBasePointY1, mLinerBasePointX2, mLinerBasePointY2);
		}
	}

	public void setCircleAjustParam(float ajustRadius, float ajustPointX, float ajustPointY) {

		// Out-of-range handling is not symmetric: 0.95 plus 0.1 gives 1.05, which resets to 0.5,
		// while values below 0.15 stick at 0.15.
		mCircleRadius += ajustRadius;
		if (mCircleRadius > 1.0f) {
			mCircleRadius = 0.5f;
		} else if (mCircleRadius < 0.15f) {
			mCircleRadius = 0.15f;
		}

		// The center is clamped to the 0..1 frame on each axis.
		mCirclePointX += ajustPointX;
		if (mCirclePointX > 1.0f) {
			mCirclePointX = 1.0f;
		} else if (mCirclePointX < 0.0f) {
			mCirclePointX = 0.0f;
		}

		mCirclePointY += ajustPointY;
		if (mCirclePointY > 1.0f) {
			mCirclePointY = 1.0f;
		} else if (mCirclePointY < 0.0f) {
			mCirclePointY = 0.0f;
		}
	}

	public void setLinerAjustParam(float ajustSize, float ajustAngle, float ajustPointX, float ajustPointY) {

		// Same pattern as the circle radius: above 1.0 resets to 0.5, and the lower bound is 0.05.
		mLinerSize += ajustSize;
		if (mLinerSize > 1.0f) {
			mLinerSize = 0.5f;
		} else if (mLinerSize < 0.05f) {
			mLinerSize = 0.05f;
		}

		// The angle accumulates without limit or wrap.
		mLinerAngle += ajustAngle;

		mLinerPointX += ajustPointX;
		if (mLinerPointX > 1.0f) {
			mLinerPointX = 1.0f;
		} else if (mLinerPointX < 0.0f) {
			mLinerPointX = 0.0f;
		}

		mLinerPointY += ajustPointY;
		if (mLinerPointY > 1.0f) {
			mLinerPointY = 1.0f;
		} else if (mLinerPointY < 0.0f) {
			mLinerPointY = 0.0f;
		}
	}

	/**
	 * Sets the flag on both filters, whatever the mode.
	 */
	public void setInProcess(boolean inProcess) {
		filterGaussianBlur.mInProcess = inProcess;
		filterTiltShiftRotation.mInProcess = inProcess;
	}

	private void updateBlurCirclePosition(float[] touchX, float[] touchY) {

		float px = touchX[0] / (float) renderWidth;
		float py = touchY[0] / (float) renderHeight;

		// 前回と比べて大きく位置が変わったタッチは無効とする
		if (StrictMath.abs(px - mCircleBasePointX1) > TOUCH_MOVE_VALID_INTERVAL
				&& StrictMath.abs(py - mCircleBasePointY1) > TOUCH_MOVE_VALID_INTERVAL) {
			// Rejected only when both axes jump past the limit. A move of 0.2 in x but 0.01 in y
			// still passes.
			return;
		}

		// Out-of-range touches return before the base is updated, so the next event is still
		// measured from the last accepted one.
		if (!(px >= 0 && px <= 1.0f)) {
			// 範囲外
			return;
		}

		if (!(py >= 0 && py <= 1.0f)) {
			// 範囲外
			return;
		}

		// The radius grows by half the change in finger separation; separation going from 0.3 to
		// 0.4 adds 0.05.
		if (touchX.length > 1) {

			float px2 = touchX[1] / (float) renderWidth;
			float py2 = touchY[1] / (float) renderHeight;

			float differRadius;
			float currentRadius;
			float ajustRadius;
			float px_ajust, py_ajust;
			float px2_ajust, py2_ajust;

			// --------------------------------------------------
			// （現在長と変化率を知る）
			// 現在長
			currentRadius = getDistance(px, py, px2, py2);
			// 変化率
			differRadius = currentRadius - mCircleBaseDistance;
			// 動作時にこの値を調整
			ajustRadius = differRadius / 2.0f;

			// （パン操作の為の動きを知る）
			// 指１
			px_ajust = px - mCircleBasePointX1;
			py_ajust = py - mCircleBasePointY1;
			// 指２
			px2_ajust = px2 - mCircleBasePointX2;
			py2_ajust = py2 - mCircleBasePointY2;
			float px_ajust_result, py_ajust_result;

			// 前とくらべて、近くなっているか？離れているか
			// （基準点ー＞現在）
			// 指１
			float distance1_ba = getDistance(mCircleBasePointX1, mCircleBasePointY1, px, py);
			// 指２
			float distance2_ba = getDistance(mCircleBasePointX2, mCircleBasePointY2, px2, py2);

			// Pans by half the difference of the two fingers' displacements, signed toward the
			// finger that moved farther (ties take the else branch). If finger two moves +0.04 in
			// x and finger one stays, the center moves +0.02. If both fingers move +0.04 together,
			// the center does not move.
			if (distance2_ba > distance1_ba) {
				px_ajust_result = (px2_ajust - px_ajust) / 2.0f;
				py_ajust_result = (py2_ajust - py_ajust) / 2.0f;
			} else {
				px_ajust_result = (px_ajust - px2_ajust) / 2.0f;
				py_ajust_result = (py_ajust - py2_ajust) / 2.0f;
			}

			// --------------------------------------------------
			setCircleAjustParam(ajustRadius, px_ajust_result, py_ajust_result);

			// 情報更新
			mCircleBaseDistance = currentRadius;
			// Rebasing makes each later event apply only its own increment.
			mCircleBasePointX1 = px;
			mCircleBasePointY1 = py;
			mCircleBasePointX2 = px2;
			mCircleBasePointY2 = py2;

		} else {

			// 変化率
			float px_ajust = px - mCircleBasePointX1;
			float py_ajust = py - mCircleBasePointY1;

			// With one finger, the center follows that finger's displacement one to one, and the
			// radius is unchanged.
			setCircleAjustParam(0.0f, px_ajust, py_ajust);

			// 情報更新
			mCircleBasePointX1 = px;
			mCircleBasePointY1 = py;
		}
	}

	/**
	 * Works like updateBlurCirclePosition, except the size step is a quarter of the change in
	 * separation and the rotation is also tracked.
	 */
	private void updateBlurLinerPosition(float[] touchX, float[] touchY) {

		float px = touchX[0] / (float) renderWidth;
		float py = touchY[0] / (float) renderHeight;

		// 前回と比べて大きく位置が変わったタッチは無効とする
		if (StrictMath.abs(px - mLinerBasePointX1) > TOUCH_MOVE_VALID_INTERVAL
				&& StrictMath.abs(py - mLinerBasePointY1) > TOUCH_MOVE_VALID_INTERVAL) {
			return;
		}

		if (!(px >= 0 && px <= 1.0f)) {
			// 範囲外
			return;
		}

		if (!(py >= 0 && py <= 1.0f)) {
			// 範囲外
			return;
		}

		if (touchX.length > 1) {

			float px2 = touchX[1] / (float) renderWidth;
			float py2 = touchY[1] / (float) renderHeight;

			float differSize;
			float currentSize;
			float ajustSize;
			float px_ajust, py_ajust;
			float px2_ajust, py2_ajust;

			// --------------------------------------------------
			// （現在長と変化率を知る）
			// 現在長
			currentSize = getDistance(px, py, px2, py2);
			// 変化率
			differSize = currentSize - mLinerBaseDistance;
			// 動作時にこの値を調整
			ajustSize = differSize / 4.0f;

			// （パン操作の為の動きを知る）
			// 指１
			px_ajust = px - mLinerBasePointX1;
			py_ajust = py - mLinerBasePointY1;
			// 指２
			px2_ajust = px2 - mLinerBasePointX2;
			py2_ajust = py2 - mLinerBasePointY2;

			// 前とくらべて、近くなっているか？離れているか
			// （基準点ー＞現在）
			// 指１
			float distance1_ba = getDistance(mLinerBasePointX1, mLinerBasePointY1, px, py);
			// 指２
			float distance2_ba = getDistance(mLinerBasePointX2, mLinerBasePointY2, px2, py2);

			float px_ajust_result, py_ajust_result;
			if (distance2_ba > distance1_ba) {
				px_ajust_result = (px2_ajust - px_ajust) / 2.0f;
				py_ajust_result = (py2_ajust - py_ajust) / 2.0f;
			} else {
				px_ajust_result = (px_ajust - px2_ajust) / 2.0f;
				py_ajust_result = (py_ajust - py2_ajust) / 2.0f;
			}

			float currentAngle = getRotation(px, py, px2, py2);

			// Base minus current: 10° to 30° gives -20°. Crossing ±180 jumps, so a base of 179 and
			// a current of -179 give +358.
			float ajustAngle = mLinerBaseAngle - currentAngle;

			// --------------------------------------------------
			// 回転角
			setLinerAjustParam(ajustSize, ajustAngle, px_ajust_result, py_ajust_result);

			// 情報更新
			mLinerBaseDistance = currentSize;
			mLinerBasePointX1 = px;
			mLinerBasePointY1 = py;
			mLinerBasePointX2 = px2;
			mLinerBasePointY2 = py2;
			mLinerBaseAngle = currentAngle;

		} else {
			// 変化率
			float px_ajust = px - mLinerBasePointX1;
			float py_ajust = py - mLinerBasePointY1;

			// With one finger, only the center moves; size and angle change by 0.
			setLinerAjustParam(0.0f, 0.0f, px_ajust, py_ajust);

			// 情報更新
			mLinerBasePointX1 = px;
			mLinerBasePointY1 = py;
		}

	}

	// --------------------------------------------------
	private float getDistance(float px1, float py1, float px2, float py2) {
		// Straight-line distance in normalized units, so x and y are scaled by different render
		// sides.
		float x = px1 - px2;
		float y = py1 - py2;

		return FloatMath.sqrt((x * x) + (y * y));
	}

	/**
	 * Angle of the vector from point two to point one, in degrees in (-180, 180]. For example,
	 * (1,0) from (0,0) gives 0, and (0,1) from (0,0) gives 90.
	 */
	private float getRotation(float px1, float py1, float px2, float py2) {
		double delta_x = px1 - px2;
		double delta_y = py1 - py2;
		double radians = Math.atan2(delta_y, delta_x);

		return (float) Math.toDegrees(radians);
	}

}
