package jp.co.solnevan.mtl.cameran.android.view.opengl.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Textures and the quad every pass draws.
 * <p>
 * The quad covers the viewport as a triangle strip: bottom left, bottom right, top left, top
 * right. A bitmap's first row is uploaded as the texture's bottom row (t = 0), so passes between
 * fbos keep the coordinates as they are (set 1) and only the pass to the screen turns the image
 * upright (set 4, flipped vertically).
 */
public class GLES20Util {

	private static final float[] VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };

	/** Coordinate sets for getCoordBufferFromMap: 1 as is, 4 flipped vertically. */
	private static final SparseArray<float[]> COORDS = new SparseArray<float[]>();
	static {
		COORDS.put(1, new float[] { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f });
		COORDS.put(4, new float[] { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f });
	}

	/** Image coordinates for rotations 1 to 4: the shown image turned clockwise by 0, 90, 180, 270 degrees. */
	private static final float[][] ROTATION_COORDS = {
		{ 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f },
		{ 0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f },
		{ 1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f },
		{ 1f, 0f, 1f, 1f, 0f, 0f, 0f, 1f },
	};

	/** Overlay coordinates for render types 1 to 3: type 2 mirrors the overlay left to right. */
	private static final float[][] ITEM_COORDS = {
		{ 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f },
		{ 1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f },
		{ 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f },
	};

	private GLES20Util() {
	}

	/**
	 * Uploads a drawable (unscaled) as a new texture.
	 */
	public static int loadTexture(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
		int texture = loadTexture(bitmap);
		bitmap.recycle();
		return texture;
	}

	/**
	 * Uploads the bitmap as a new texture; the bitmap is kept.
	 */
	public static int loadTexture(Bitmap bitmap) {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		return textures[0];
	}

	public static FloatBuffer getVertexBuffer() {
		return toBuffer(VERTICES);
	}

	public static FloatBuffer getCoordBufferFromMap(int key) {
		return toBuffer(COORDS.get(key));
	}

	public static FloatBuffer getCoordRotationBuffer(int rotation) {
		return toBuffer(ROTATION_COORDS[rotation - 1]);
	}

	public static FloatBuffer getCoordItemBuffer(int renderType) {
		return toBuffer(ITEM_COORDS[renderType - 1]);
	}

	private static FloatBuffer toBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}

	/**
	 * Shows a toast from any thread (the GL thread has no looper).
	 */
	public static void showToast(final Context context, final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
