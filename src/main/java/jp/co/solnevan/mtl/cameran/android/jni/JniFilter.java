/*
 * Declares three native sepia-filter entry points from the glfilter library, which is loaded once
 * when the class is first initialized.
 */
package jp.co.solnevan.mtl.cameran.android.jni;

public class JniFilter {
	private static final String LIBRARY_NAME = "glfilter";

	static {
		// The load has to happen before any native method runs, and if the library is missing,
		// class initialization fails with UnsatisfiedLinkError.
		System.loadLibrary(LIBRARY_NAME);
	}

	public static native void sepiaOnSurfaceCreated(int[] textureIds, int textureWidth, int textureHeight);

	public static native void sepiaOnDrawFrame();

	public static native void sepiaOnSurfaceChanged(int width, int height);

}
