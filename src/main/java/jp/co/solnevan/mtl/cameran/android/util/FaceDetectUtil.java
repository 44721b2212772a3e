package jp.co.solnevan.mtl.cameran.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.FaceDetector;

/**
 * 顔検出のユーティリティクラスです。
 *
 */
public class FaceDetectUtil {
	private static final String TAG = FaceDetectUtil.class.getSimpleName(); 
	private FaceDetectUtil() {}
	
	/** 検出する顔の数 */
	private static final int MAX_FACES = 2;
	
	/**
	 * 指定されたBitmapに顔があるか否かを返します.
	 */
	public static boolean isFindFace(final Bitmap bp, final boolean bitmapRecycle) {
		// When bitmapRecycle is true the caller's bitmap is recycled and must not be used
		// afterwards.
		return findFaces(bp, bitmapRecycle) > 0;
	}
	
	/**
	 * 顔検出します。
	 * @return The number of faces found. The faces are placed in the array such that the 
	 * empty slots are all at the end of the array. Each face is an instance of 
	 * FaceDetector.Face and defines a face region according to the class definition.
	 */
	private static int findFaces(final Bitmap bp, final boolean bitmapRecycle) {
		/* 顔認識 */
		// Bitmap フォーマットRGB_565. The detector needs an even width, so an odd width loses its
		// last column in the copy.
		Bitmap bp16 = Bitmap.createBitmap(bp.getWidth() & ~1, bp.getHeight(), Bitmap.Config.RGB_565);
		new Canvas(bp16).drawBitmap(bp, 0, 0, null);
		
		/* Bitmap を用意 */
		final Bitmap srcFaces = bp16;
		
		// 顔インスタンスの配列
		FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
		// FaceDetectorを用意
		FaceDetector detector = new FaceDetector(srcFaces.getWidth(), srcFaces.getHeight(), faces.length);
		
		/* 検出開始 */
		long start = System.currentTimeMillis();
		// The detector was built for this copy's size and at most MAX_FACES faces. The RGB_565
		// copy of even width is needed because FaceDetector accepts only that.
		int FACE_COUNT = detector.findFaces(srcFaces, faces);
		Logger.d(TAG, "bitmap %dx%d findFaces %d faces find time:%d[msec]", bp16.getWidth(), bp16.getHeight(), FACE_COUNT, System.currentTimeMillis() - start);
		
		if (bitmapRecycle) {
			try {
				bp.recycle();
			} catch (Exception e) {
			}
		}
		// The copy never leaves this method, so it is always recycled. Recycle errors are ignored.
		try {
			bp16.recycle();
		} catch (Exception e) {
		}
		return FACE_COUNT;
	}
}
