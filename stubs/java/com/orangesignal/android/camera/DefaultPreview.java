// Stands in for the OrangeSignal camera library (not served): only what CameraActivity calls.
package com.orangesignal.android.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.Collections;
import java.util.List;

/**
 * Surface that shows a {@link CameraView}'s preview. With touch autofocus on, a tap inside the
 * finder focuses there and marks the spot with the {@link CameraFocusRangeView}.
 */
public class DefaultPreview extends SurfaceView {

    /** Half the side of the focus area, in the camera's -1000..1000 area units. */
    private static final int FOCUS_AREA_HALF = 100;

    /** Set by {@link CameraView#setPreview}. */
    CameraView mCameraView;

    private boolean mTouchAutoFocus;
    private CameraFocusRangeView mFocusView;
    private int mFinderWidth;
    private int mFinderTop;
    private int mFinderBottom;

    public DefaultPreview(Context context) {
        super(context);
    }

    public void setOnTouchAutoFocus(boolean touchAutoFocus) {
        mTouchAutoFocus = touchAutoFocus;
    }

    /**
     * Sets the focus mark and the finder it may show in: x from 0 to width, y from top to bottom,
     * in the mark's coordinates.
     */
    public void setCameraFocusRangeView(CameraFocusRangeView view, int width, int top, int bottom) {
        mFocusView = view;
        mFinderWidth = width;
        mFinderTop = top;
        mFinderBottom = bottom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Camera camera = mCameraView.mCamera;
        if (!mTouchAutoFocus || mFocusView == null || camera == null) {
            return false;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return true;
        }
        int[] here = new int[2];
        int[] mark = new int[2];
        getLocationOnScreen(here);
        mFocusView.getLocationOnScreen(mark);
        float x = event.getX() + here[0] - mark[0];
        float y = event.getY() + here[1] - mark[1];
        Camera.Parameters params = camera.getParameters();
        List<String> modes = params.getSupportedFocusModes();
        if (x > mFinderWidth || y < mFinderTop || y > mFinderBottom || modes == null
                || !modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return true;
        }
        if (params.getMaxNumFocusAreas() > 0) {
            // The sensor's frame is shown turned by 90 degrees: its x runs down the view and its
            // y runs from the view's right edge to its left.
            int sx = (int) (event.getY() * 2000 / getHeight()) - 1000;
            int sy = 1000 - (int) (event.getX() * 2000 / getWidth());
            Rect area = new Rect(Math.max(sx - FOCUS_AREA_HALF, -1000), Math.max(sy - FOCUS_AREA_HALF, -1000),
                    Math.min(sx + FOCUS_AREA_HALF, 1000), Math.min(sy + FOCUS_AREA_HALF, 1000));
            params.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            camera.setParameters(params);
        }
        mFocusView.showAt(x, y);
        camera.cancelAutoFocus();
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
            }
        });
        return true;
    }
}
