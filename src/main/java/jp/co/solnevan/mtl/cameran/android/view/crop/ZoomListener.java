package jp.co.solnevan.mtl.cameran.android.view.crop;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handler that turns one-finger drags into pan changes and two-finger pinches into zoom
 * changes on the ZoomState set by setZoomState, which must be set before touches arrive.
 */
public final class ZoomListener implements View.OnTouchListener {

	private enum Mode {
		PAN, ZOOM
	}

	private Mode mMode = Mode.ZOOM;
	private float mX;
	private float mY;
	private float mSpacing;
	private float mZoom = 1.0f;
	private ZoomState mZoomState;

	public void setZoomState(ZoomState state) {
		mZoomState = state;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Mode is re-decided on every event, so lifting one finger of a pinch switches straight to
		// panning.
		if (event.getPointerCount() > 1) {
			mMode = Mode.ZOOM;
		} else {
			mMode = Mode.PAN;
		}

		int index = getPointerIndex(event);
		float x, y;

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			mX = event.getX(index);
			mY = event.getY(index);
			if (event.getPointerCount() > 1) {
				// Baseline finger spacing for the pinch; spacing needs at least two pointers, so
				// it is only called when more than one is down.
				mSpacing = spacing(event);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			x = event.getX(index);
			y = event.getY(index);
			if (mMode == Mode.ZOOM) {
				// Zoom scales from the value held when the last finger lifted. Example: mZoom 1.0,
				// spacing 200px at pointer down and 300px now gives 1.5.
				mZoomState.setZoom(mZoom * spacing(event) / mSpacing);
				mZoomState.notifyObservers();
			} else {
				// Movement as a fraction of the view size, subtracted from the pan values. A jump
				// of more than a tenth of the view, either way, is dropped.
				float dx = (x - mX) / v.getWidth();
				float dy = (y - mY) / v.getHeight();
				if (Math.abs(dx) <= 0.1f && Math.abs(dy) <= 0.1f) {

					mZoomState.setPanX(mZoomState.getPanX() - dx);
					mZoomState.setPanY(mZoomState.getPanY() - dy);

					mZoomState.notifyObservers();
				}
			}
			// The last position is stored each move, so deltas are per event, not from the
			// touch-down point.
			mX = x;
			mY = y;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Keeps the current zoom as the base for the next pinch.
			mZoom = mZoomState.getZoom();
			break;

		default:
			break;
		}

		return true;
	}

	private static float spacing(MotionEvent event) {
		return (float) Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2)
				+ Math.pow(event.getY(0) - event.getY(1), 2));
	}

	private static int getPointerIndex(MotionEvent event) {
		int index;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			index = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			break;

		default:
			index = 0;
			break;
		}
		return index;
	}
}
