// Stand-in for the device's OpenGL ES texture upload from a Bitmap (android.opengl.GLUtils) under Robolectric.
package jp.co.solnevan.mtl.cameran.android.gl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Uploads the bitmap into the texture bound in ShadowGLES20Renderer.
 */
@Implements(GLUtils.class)
public class ShadowGLUtilsRenderer {

    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        ShadowGLES20Renderer.upload(bitmap);
    }
}
