package jp.co.solnevan.mtl.cameran.android.util;

import android.graphics.Bitmap;

/**
 * Bitmaps from glReadPixels output.
 */
public class BitmapUtil2 {

	private BitmapUtil2() {
	}

	/**
	 * pixels holds RGBA bytes (GL_RGBA, GL_UNSIGNED_BYTE) read into ints on a little-endian
	 * device, so each int is 0xAABBGGRR; the rows run bottom-up as GL reads them. With
	 * upsideDown the rows are flipped.
	 */
	public static Bitmap createBitmap(int[] pixels, int width, int height, Bitmap.Config config, boolean upsideDown) {
		int[] colors = new int[width * height];
		for (int y = 0; y < height; y++) {
			int from = (upsideDown ? height - 1 - y : y) * width;
			int to = y * width;
			for (int x = 0; x < width; x++) {
				int p = pixels[from + x];
				// swap R and B: 0xAABBGGRR -> 0xAARRGGBB
				colors[to + x] = (p & 0xff00ff00) | ((p << 16) & 0x00ff0000) | ((p >> 16) & 0x000000ff);
			}
		}
		return Bitmap.createBitmap(colors, width, height, config);
	}
}
