/*
 * GL surface that reports taps and, while the renderer's blur is on, passes touch events to the
 * renderer. Every event first goes to a gesture detector, which calls the click listener on a
 * single tap. When blur is on, the pointer data is copied on the UI thread and queued to the GL
 * thread, where the matching renderer handle* method runs. setGLRenderer must be called before
 * touches reach the renderer.
 */
package jp.co.solnevan.mtl.cameran.android.view.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import jp.co.solnevan.mtl.cameran.android.view.opengl.listener.SurfaceViewOnClickListener;

/**
 * The filter screen's GL surface. A tap is reported to the click listener; while blur is on,
 * touches edit the blur through the renderer's handle* methods, on the GL thread.
 */
public class OGLSurfaceView extends GLSurfaceView {

	private OGLRenderer mRenderer;
	private SurfaceViewOnClickListener mOnClickListener;
	private final GestureDetector mGestureDetector;

	public OGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (mOnClickListener != null) {
					mOnClickListener.onClickSurfaceView();
				}
				return true;
			}
		});
	}

	public void setSurfaceViewOnClickListener(SurfaceViewOnClickListener listener) {
		mOnClickListener = listener;
	}

	/**
	 * Starts rendering with OpenGL ES 2.0. The flag is not used (callers pass false).
	 */
	public void setGLRenderer(OGLRenderer renderer, boolean option) {
		mRenderer = renderer;
		setEGLContextClientVersion(2);
		setRenderer(renderer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Sees every event, blur or not, so a tap still reaches the click listener.
		mGestureDetector.onTouchEvent(event);
		// Returning true keeps the gesture's later events coming to this view.
		if (mRenderer == null || !mRenderer.mGaussianBlurOn) {
			return true;
		}

		// Values are copied out here because the MotionEvent is reused after this method returns
		// and can't be read later on the GL thread.
		final int action = event.getActionMasked();
		final int index = event.getActionIndex();
		// Pointer that went down or up in this event; the arrays hold every pointer for
		// multi-touch.
		final int id = event.getPointerId(index);
		final float x = event.getX(index);
		final float y = event.getY(index);
		final int count = event.getPointerCount();
		final int[] ids = new int[count];
		final float[] xs = new float[count];
		final float[] ys = new float[count];
		for (int i = 0; i < count; i++) {
			ids[i] = event.getPointerId(i);
			xs[i] = event.getX(i);
			ys[i] = event.getY(i);
		}

		// queueEvent runs the renderer calls on the GL thread, where the renderer's state is used
		// while drawing.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					mRenderer.handleActionDown(id, x, y);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					mRenderer.handleActionPointerDown(ids, xs, ys);
					break;
				case MotionEvent.ACTION_MOVE:
					mRenderer.handleActionMove(ids, xs, ys);
					break;
				case MotionEvent.ACTION_UP:
					mRenderer.handleActionUp(id, x, y);
					break;
				case MotionEvent.ACTION_CANCEL:
					mRenderer.handleActionCancel(ids, xs, ys);
					break;
				// ACTION_POINTER_UP and other actions are not passed on.
				default:
					break;
				}
			}
		});
		return true;
	}
}
