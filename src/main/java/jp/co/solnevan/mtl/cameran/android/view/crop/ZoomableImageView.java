package jp.co.solnevan.mtl.cameran.android.view.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows a bitmap placed by a ZoomState. At zoom 1 the bitmap's shorter side is as long as the
 * view's shorter edge, which is the side of PhotoCaptureView's centred square, so an untouched
 * image fills that square with its middle part.
 */
public class ZoomableImageView extends View implements Observer {

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Matrix mMatrix = new Matrix();
	private ZoomState mZoomState;
	private Bitmap mBitmap;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setZoomState(ZoomState zoomState) {
		mZoomState = zoomState;
		mZoomState.addObserver(this);
		invalidate();
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		capture(canvas);
	}

	/**
	 * Draws the bitmap as the view shows it, in the view's coordinates.
	 */
	public void capture(Canvas canvas) {
		if (mBitmap == null) {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		int bw = mBitmap.getWidth();
		int bh = mBitmap.getHeight();
		float scale = Math.min(w, h) * mZoomState.getZoom() / Math.min(bw, bh);
		// The pan point goes to the view centre, and the bitmap is scaled around it.
		mMatrix.setTranslate(-mZoomState.getPanX() * bw, -mZoomState.getPanY() * bh);
		mMatrix.postScale(scale, scale);
		mMatrix.postTranslate(w / 2f, h / 2f);
		canvas.drawBitmap(mBitmap, mMatrix, mPaint);
	}
}
