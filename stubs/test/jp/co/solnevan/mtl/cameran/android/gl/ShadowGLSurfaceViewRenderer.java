// Stand-in for the GL thread and EGL surface of android.opengl.GLSurfaceView under Robolectric.
package jp.co.solnevan.mtl.cameran.android.gl;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Runs the renderer on the main looper instead of a GL thread. A frame is drawn when one is asked
 * for (setRenderer, requestRender, onResume, attaching to a window; whatever the render mode) and
 * the view is attached: the first creates the surface (onSurfaceCreated), a new view size goes to
 * onSurfaceChanged, then onDrawFrame runs. Requests made before a frame runs give one frame.
 * queueEvent runs its runnable on the main looper, in order with the frames.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceViewRenderer extends ShadowGLSurfaceView {

    @RealObject
    private GLSurfaceView view;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean framePending;
    private boolean surfaceCreated;
    private int surfaceWidth = -1;
    private int surfaceHeight = -1;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            framePending = false;
            if (renderer == null || !view.isAttachedToWindow()) {
                return;
            }
            if (!surfaceCreated) {
                surfaceCreated = true;
                renderer.onSurfaceCreated(null, null);
            }
            if (view.getWidth() != surfaceWidth || view.getHeight() != surfaceHeight) {
                surfaceWidth = view.getWidth();
                surfaceHeight = view.getHeight();
                renderer.onSurfaceChanged(null, surfaceWidth, surfaceHeight);
            }
            renderer.onDrawFrame(null);
        }
    };

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        requestRender();
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        if (!framePending) {
            framePending = true;
            handler.post(frame);
        }
    }

    @Implementation
    protected void queueEvent(Runnable runnable) {
        handler.post(runnable);
    }

    @Implementation
    @Override
    protected void onResume() {
        requestRender();
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        requestRender();
    }
}
