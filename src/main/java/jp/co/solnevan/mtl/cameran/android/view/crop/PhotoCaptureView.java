/*
 * Draws a square frame: the largest square that fits the view, centered, with the area outside it
 * dimmed and a white stroke along its edge. onSizeChanged recomputes the square on each resize,
 * and onDraw paints from it.
 */
package jp.co.solnevan.mtl.cameran.android.view.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import jp.co.solnevan.mtl.cameran.android.R;

public final class PhotoCaptureView extends View {

	private final Rect mSquareRect = new Rect();
	private final Paint mSquareRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Fill for the area outside the square: black with alpha 0x80, so the photo is dimmed there
	 * rather than hidden.
	 */
	private final int mBackgroundColor = Color.parseColor("#80000000");

	public PhotoCaptureView(Context context) {
		super(context);
		init();
	}

	public PhotoCaptureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PhotoCaptureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mSquareRectPaint.setColor(Color.WHITE);
		mSquareRectPaint.setStyle(Paint.Style.STROKE);
		mSquareRectPaint.setStrokeJoin(Paint.Join.ROUND);
		mSquareRectPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.capture_rect_stroke_width));
	}

	/**
	 * Returns the live field, not a copy, so callers see each resize, and any change they make
	 * alters what onDraw paints.
	 */
	public Rect getSquareRect() {
		return mSquareRect;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int size = Math.min(w, h);
		int previewWidth = size;
		int previewHeight = size;
		// Both preview sides equal min(w, h), so this test reduces to w > h. For example, w=1080
		// and h=720 give a square from x=180 to x=900 at full height; otherwise the square spans
		// the full width and is centered vertically.
		if (w * previewHeight > h * previewWidth) {
			final int scaledChildWidth = previewWidth * h / previewHeight;
			mSquareRect.left = (w - scaledChildWidth) / 2;
			mSquareRect.top = 0;
			mSquareRect.right = (w + scaledChildWidth) / 2;
			mSquareRect.bottom = h;
		} else {
			final int scaledChildHeight = previewHeight * w / previewWidth;
			mSquareRect.left = 0;
			mSquareRect.top = (h - scaledChildHeight) / 2;
			mSquareRect.right = w;
			mSquareRect.bottom = (h + scaledChildHeight) / 2;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// DIFFERENCE clipping keeps the dim fill outside the square; restore removes the clip
		// before the border is stroked over the square's edge.
		canvas.clipRect(mSquareRect, Region.Op.DIFFERENCE);
		canvas.drawColor(mBackgroundColor);
		canvas.restore();
		canvas.save();
		canvas.drawRect(mSquareRect, mSquareRectPaint);
		canvas.restore();
	}

}
