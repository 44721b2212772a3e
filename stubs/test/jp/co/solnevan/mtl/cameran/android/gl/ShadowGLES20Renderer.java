// Stand-in for the device's OpenGL ES 2.0 renderer (GPU): a plain software renderer under Robolectric.
package jp.co.solnevan.mtl.cameran.android.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Adds to Robolectric's ShadowGLES20 (object ids, compile, link and framebuffer status) what the
 * filter pipeline needs: a shader compiler, and pixels. Shaders are not run (their sources are
 * hidden): a draw copies the texture on unit 0 through the quad of attribute 0 (positions) and 1
 * (its coordinates) into the bound framebuffer's texture, or the screen, within the viewport.
 * Images are kept in GL row order (row 0 at the bottom); glReadPixels reads the bound target.
 */
@Implements(GLES20.class)
public class ShadowGLES20Renderer extends ShadowGLES20 {

    /** ARGB pixels, row 0 at the bottom. */
    private static final class Image {
        final int width;
        final int height;
        final int[] pixels;

        Image(int width, int height) {
            this.width = width;
            this.height = height;
            this.pixels = new int[width * height];
        }
    }

    private static final Map<Integer, Image> textures = new HashMap<Integer, Image>();
    /** framebuffer to its colour texture */
    private static final Map<Integer, Integer> attachments = new HashMap<Integer, Integer>();
    private static final int[] boundTextures = new int[32];
    private static final FloatBuffer[] attributes = new FloatBuffer[2];
    private static int activeUnit;
    private static int framebuffer;
    private static Image screen = new Image(1, 1);
    private static int viewportX, viewportY, viewportWidth, viewportHeight;
    private static int clearColor;
    /** The texture names bound on unit 1 (a blend's overlay), in order, for tests to look at. */
    public static final List<Integer> unit1Textures = new ArrayList<Integer>();

    @Implementation
    protected static void glGetBooleanv(int pname, boolean[] params, int offset) {
        if (pname == GLES20.GL_SHADER_COMPILER) {
            params[offset] = true;
        }
    }

    @Implementation
    protected static void glActiveTexture(int texture) {
        activeUnit = texture - GLES20.GL_TEXTURE0;
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        boundTextures[activeUnit] = texture;
        if (activeUnit == 1) {
            unit1Textures.add(texture);
        }
    }

    /** Allocates the bound texture (transparent black); uploaded data is not kept. */
    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
            int format, int type, Buffer pixels) {
        textures.put(boundTextures[activeUnit], new Image(width, height));
    }

    /** GLUtils.texImage2D: the bitmap's first row becomes row 0. */
    static void upload(Bitmap bitmap) {
        Image image = new Image(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(image.pixels, 0, image.width, 0, 0, image.width, image.height);
        textures.put(boundTextures[activeUnit], image);
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) {
            textures.remove(ids[offset + i]);
        }
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int id) {
        framebuffer = id;
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        attachments.put(framebuffer, texture);
    }

    @Implementation
    protected static void glDeleteFramebuffers(int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) {
            attachments.remove(ids[offset + i]);
        }
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
        clearColor = (channel(alpha) << 24) | (channel(red) << 16) | (channel(green) << 8) | channel(blue);
    }

    private static int channel(float value) {
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
    }

    @Implementation
    protected static void glClear(int mask) {
        Image target = target();
        if (target != null && (mask & GLES20.GL_COLOR_BUFFER_BIT) != 0) {
            Arrays.fill(target.pixels, clearColor);
        }
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer ptr) {
        if (index < attributes.length) {
            attributes[index] = ((FloatBuffer) ptr).duplicate();
        }
    }

    /** The 4 vertices from first, as a rectangle: each pixel takes the texel its coordinates interpolate to. */
    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        Image source = textures.get(boundTextures[0]);
        Image target = target();
        if (source == null || target == null || attributes[0] == null || attributes[1] == null || count < 4) {
            return;
        }
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = first; i < first + 4; i++) {
            minX = Math.min(minX, attributes[0].get(i * 2));
            maxX = Math.max(maxX, attributes[0].get(i * 2));
            minY = Math.min(minY, attributes[0].get(i * 2 + 1));
            maxY = Math.max(maxY, attributes[0].get(i * 2 + 1));
        }
        // texture coordinates at the corners: bottom left, bottom right, top left, top right
        float[] corners = new float[8];
        for (int i = first; i < first + 4; i++) {
            int corner = (attributes[0].get(i * 2) > minX ? 1 : 0) + (attributes[0].get(i * 2 + 1) > minY ? 2 : 0);
            corners[corner * 2] = attributes[1].get(i * 2);
            corners[corner * 2 + 1] = attributes[1].get(i * 2 + 1);
        }
        for (int y = Math.max(0, viewportY); y < Math.min(target.height, viewportY + viewportHeight); y++) {
            float fy = (((y + 0.5f - viewportY) / viewportHeight) * 2f - 1f - minY) / (maxY - minY);
            for (int x = Math.max(0, viewportX); x < Math.min(target.width, viewportX + viewportWidth); x++) {
                float fx = (((x + 0.5f - viewportX) / viewportWidth) * 2f - 1f - minX) / (maxX - minX);
                if (fx < 0f || fx > 1f || fy < 0f || fy > 1f) {
                    continue;
                }
                float s = mix(mix(corners[0], corners[2], fx), mix(corners[4], corners[6], fx), fy);
                float t = mix(mix(corners[1], corners[3], fx), mix(corners[5], corners[7], fx), fy);
                int sx = Math.max(0, Math.min(source.width - 1, (int) (s * source.width)));
                int sy = Math.max(0, Math.min(source.height - 1, (int) (t * source.height)));
                target.pixels[y * target.width + x] = source.pixels[sy * source.width + sx];
            }
        }
    }

    private static float mix(float a, float b, float f) {
        return a + (b - a) * f;
    }

    /** RGBA bytes, rows from the bottom; into an IntBuffer as a little-endian device packs them. */
    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        Image source = target();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int sx = x + col;
                int sy = y + row;
                int argb = source != null && sx < source.width && sy < source.height ? source.pixels[sy * source.width + sx] : 0;
                int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff, a = (argb >>> 24);
                int index = pixels.position() + row * width + col;
                if (pixels instanceof IntBuffer) {
                    ((IntBuffer) pixels).put(index, (a << 24) | (b << 16) | (g << 8) | r);
                } else {
                    ByteBuffer bytes = (ByteBuffer) pixels;
                    bytes.put(index * 4, (byte) r).put(index * 4 + 1, (byte) g).put(index * 4 + 2, (byte) b).put(index * 4 + 3, (byte) a);
                }
            }
        }
    }

    /** The bound framebuffer's texture, or the screen (sized by the viewport). */
    private static Image target() {
        if (framebuffer == 0) {
            if (screen.width != viewportX + viewportWidth || screen.height != viewportY + viewportHeight) {
                screen = new Image(Math.max(1, viewportX + viewportWidth), Math.max(1, viewportY + viewportHeight));
            }
            return screen;
        }
        Integer texture = attachments.get(framebuffer);
        return texture == null ? null : textures.get(texture);
    }
}
