package jp.co.solnevan.mtl.cameran.android.view.crop;

import java.util.Observable;

/**
 * Zoom and pan of the crop screen's image, watched by ZoomableImageView. Pan is the image point
 * shown at the view centre, as fractions of the image's width and height; zoom 1 is the size at
 * which the image's shorter side spans the crop square. The setters mark the state changed, and
 * the caller then calls notifyObservers.
 */
public class ZoomState extends Observable {

	private float mZoom = 1f;
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;

	public float getZoom() {
		return mZoom;
	}

	public void setZoom(float zoom) {
		mZoom = zoom;
		setChanged();
	}

	public float getPanX() {
		return mPanX;
	}

	public void setPanX(float panX) {
		mPanX = panX;
		setChanged();
	}

	public float getPanY() {
		return mPanY;
	}

	public void setPanY(float panY) {
		mPanY = panY;
		setChanged();
	}
}
