package jp.co.solnevan.mtl.cameran.android.view.opengl;

import android.content.Context;
import android.opengl.GLES20;

import jp.co.solnevan.mtl.cameran.android.util.Logger;

/**
 * Base of every filter (ImageFilter*). OGLRenderer sets a filter up lazily on the GL thread
 * (loadGPUInfo, onSurfaceCreated, onSurfaceChanged, then mInitilized = true) and then calls
 * onDrawFrame with the fbo that holds the image: the filter reads its texture 0 and leaves the
 * result there.
 */
public abstract class Renderer {
	private static final String TAG = Renderer.class.getSimpleName();

	/** Render types a filter with modes steps through. */
	public static final int RENDER_TYPE_COUNT = 3;

	public boolean mInitilized = false;
	public boolean mExistsFace = false;

	/** Title string id of the filter, also its key in FilterActivity. */
	public int mTitleId;
	/** Mode of the filter, 1 to 3. */
	public int mRenderType = 1;
	/** Rotation of the image, 1 to 4 (quarter turns). */
	public int mRotation = 1;

	/** Set up for the thumbnail pass (small textures). */
	public boolean mThumbRender = false;
	/** With mThumbRender: draw the thumbnail in the simple way. */
	public boolean mSimpleThumbMode = false;
	/** Bilateral smoothing in ImageFilterGokusai; off, its other path is used. */
	public boolean mBilateralOn = false;

	/** Values of the adjustment sliders given with setAdjustValue. */
	public int mAdjustBrightness;
	public int mAdjustSaturation;
	public int mAdjustContrast;
	public int mAdjustRed;
	public int mAdjustGreen;
	public int mAdjustBlue;

	public Renderer() {
	}

	/**
	 * Logs the GPU the filter is set up on.
	 */
	public void loadGPUInfo() {
		Logger.d(TAG, "%s GPU:%s %s", getClass().getSimpleName(),
				GLES20.glGetString(GLES20.GL_VENDOR), GLES20.glGetString(GLES20.GL_RENDERER));
	}

	public abstract void onSurfaceCreated(Context context, ShaderManager smng, boolean thumb) throws Exception;

	public abstract void onSurfaceChanged(int width, int height) throws Exception;

	public abstract void onDrawFrame(Fbo fbo);

	public abstract void onDestroy();

	/**
	 * Steps to the next mode: 1, 2, 3, then 1 again.
	 */
	public void changeRenderType() {
		mRenderType = (mRenderType % RENDER_TYPE_COUNT) + 1;
	}

	public void setAdjustValue(int brightness, int saturation, int contrast, int red, int green, int blue) {
		mAdjustBrightness = brightness;
		mAdjustSaturation = saturation;
		mAdjustContrast = contrast;
		mAdjustRed = red;
		mAdjustGreen = green;
		mAdjustBlue = blue;
	}
}
