// Stands in for the OrangeSignal camera library (not served): only what CameraActivity calls.
package com.orangesignal.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

/**
 * Camera finder: opens a camera with {@link android.hardware.Camera}, shows its preview in a
 * {@link DefaultPreview} and takes pictures. The camera is opened by {@link #startPreview()} and
 * released by {@link #stopPreview()}.
 */
public class CameraView extends ViewGroup {

    public interface CaptureCallback {
        /**
         * Receives the picture as the camera took it (not rotated). Returning false lets the view
         * recycle the bitmap.
         */
        boolean onImageCapture(Bitmap bitmap);
    }

    public interface CameraStateListener {
        /** The camera is open; {@link CameraView#getCameraHelper()} can change its settings. */
        void onOpenCamera();

        void onStartPreview();

        void onReleaseCamera();

        /** The camera could not be opened (busy, missing or failing). */
        void onCameraOpenError(RuntimeException e);
    }

    /** Every camera of the app's devices is mounted turned by this angle to a portrait screen. */
    private static final int DISPLAY_ORIENTATION = 90;

    private final CameraHelper mCameraHelper = new CameraHelper(this);
    private CameraStateListener mListener;
    private DefaultPreview mPreview;
    private boolean mPreviewAlignCenter;
    private int mMaxSize;
    private boolean mPreviewing;

    /** Open camera, or null. */
    Camera mCamera;
    /** Camera opened by the next {@link #startPreview()}. */
    int mCameraId;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The preview keeps the camera's own frame, and the caller covers what lies outside its square,
     * so this needs no work here.
     */
    public void setSquareFrame(boolean squareFrame) {
    }

    /** true: the preview is centred vertically; false: it starts at the top. */
    public void setPreviewAlignCenter(boolean alignCenter) {
        mPreviewAlignCenter = alignCenter;
    }

    public void setCameraStateListener(CameraStateListener listener) {
        mListener = listener;
    }

    /**
     * Picture and preview sizes are the largest the camera offers whose shorter side is at most
     * this many pixels (the smallest it offers if none is).
     */
    public void setMaxSize(int maxSize) {
        mMaxSize = maxSize;
    }

    public void setPreview(DefaultPreview preview) {
        removeAllViews();
        mPreview = preview;
        preview.mCameraView = this;
        addView(preview);
    }

    public CameraHelper getCameraHelper() {
        return mCameraHelper;
    }

    /** Chooses the camera to use; an open camera is released and the new one opened. */
    public void switchCamera(int cameraId) {
        boolean open = mCamera != null;
        if (open) {
            stopPreview();
        }
        mCameraId = cameraId;
        if (open) {
            startPreview();
        }
    }

    /**
     * Opens the chosen camera if none is open, then starts its preview. An open failure goes to
     * {@link CameraStateListener#onCameraOpenError}.
     */
    public void startPreview() {
        if (mCamera == null) {
            try {
                mCamera = Camera.open(mCameraId);
            } catch (RuntimeException e) {
                mListener.onCameraOpenError(e);
                return;
            }
            Camera.Parameters params = mCamera.getParameters();
            Camera.Size picture = chooseSize(params.getSupportedPictureSizes());
            params.setPictureSize(picture.width, picture.height);
            Camera.Size preview = chooseSize(params.getSupportedPreviewSizes());
            params.setPreviewSize(preview.width, preview.height);
            mCamera.setParameters(params);
            mCamera.setDisplayOrientation(DISPLAY_ORIENTATION);
            mListener.onOpenCamera();
            requestLayout();
        }
        if (!mPreviewing) {
            try {
                mCamera.setPreviewDisplay(mPreview.getHolder());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            mCamera.startPreview();
            mPreviewing = true;
            mListener.onStartPreview();
        }
    }

    /** Stops the preview and releases the camera for other apps. */
    public void stopPreview() {
        if (mCamera == null) {
            return;
        }
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        mPreviewing = false;
        mListener.onReleaseCamera();
    }

    /**
     * Takes a picture, after focusing when autoFocus is true, and hands it to the callback. The
     * preview stays stopped afterwards until {@link #startPreview()} is called.
     */
    public void capture(final CaptureCallback callback, boolean autoFocus) {
        if (autoFocus) {
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    takePicture(callback);
                }
            });
        } else {
            takePicture(callback);
        }
    }

    private void takePicture(final CaptureCallback callback) {
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                mPreviewing = false;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (!callback.onImageCapture(bitmap)) {
                    bitmap.recycle();
                }
            }
        });
    }

    private Camera.Size chooseSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (Math.min(size.width, size.height) <= mMaxSize
                    && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        if (best == null) {
            for (Camera.Size size : sizes) {
                if (best == null || size.width * size.height < best.width * best.height) {
                    best = size;
                }
            }
        }
        return best;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * The preview spans the view's width and keeps the frame's shape, turned to portrait.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mPreview == null) {
            return;
        }
        int width = r - l;
        int height = b - t;
        int previewHeight = height;
        if (mCamera != null) {
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            previewHeight = width * size.width / size.height;
        }
        int top = mPreviewAlignCenter ? (height - previewHeight) / 2 : 0;
        mPreview.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(previewHeight, MeasureSpec.EXACTLY));
        mPreview.layout(0, top, width, top + previewHeight);
    }
}
