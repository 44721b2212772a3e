package jp.co.solnevan.mtl.cameran.android.view.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

import jp.co.solnevan.mtl.cameran.android.view.opengl.shader.Shader;

/**
 * What the filters of one GL surface share: the photo, decoded at the render sizes, and one
 * instance of each shader class.
 */
public class ShaderManager {

	/** The photo at the main render size. */
	public Bitmap mOriginalBitmap;
	/** The photo at the thumbnail size. */
	public Bitmap mThumbBitmap;

	private final HashMap<String, Shader> mShaders = new HashMap<String, Shader>();

	public ShaderManager() {
	}

	public void loadOrignalTexture(String path, int size) {
		mOriginalBitmap = loadBitmap(path, size);
	}

	public void loadThumbTexture(String path, int size) {
		mThumbBitmap = loadBitmap(path, size);
	}

	/**
	 * Decodes the (square) photo file scaled to size x size.
	 */
	private static Bitmap loadBitmap(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= size
				&& options.outHeight / (options.inSampleSize * 2) >= size) {
			options.inSampleSize *= 2;
		}
		Bitmap decoded = BitmapFactory.decodeFile(path, options);
		if (decoded.getWidth() == size && decoded.getHeight() == size) {
			return decoded;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(decoded, size, size, true);
		decoded.recycle();
		return scaled;
	}

	/**
	 * The shared instance of a Shader class, created on first use.
	 */
	public Shader getShader(String className) throws Exception {
		Shader shader = mShaders.get(className);
		if (shader == null) {
			shader = (Shader) Class.forName(className).newInstance();
			mShaders.put(className, shader);
		}
		return shader;
	}

	/**
	 * Deletes the programs and forgets the shaders.
	 */
	public void clear() {
		for (Shader shader : mShaders.values()) {
			shader.deleteProgram();
		}
		mShaders.clear();
	}

	public void recycleBitmap() {
		if (mOriginalBitmap != null) {
			mOriginalBitmap.recycle();
			mOriginalBitmap = null;
		}
		if (mThumbBitmap != null) {
			mThumbBitmap.recycle();
			mThumbBitmap = null;
		}
	}
}
