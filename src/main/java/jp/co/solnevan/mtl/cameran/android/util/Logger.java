/*
 * Routes log calls to android.util.Log and emits them only while CameranApp.IS_DEBUGGABLE is true.
 * Each public method picks a level and forwards to one of two private Logprint overloads. The
 * varargs forms apply String.format only after the debuggable check, so release builds skip the
 * formatting.
 */
package jp.co.solnevan.mtl.cameran.android.util;

import android.util.Log;

import javax.microedition.khronos.egl.EGL10;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

/**
 * ログユーティリティクラスです。
 *
 */
public class Logger {
	private Logger(){}
	
	public static void v(final String tag, final String msg) {
		Logprint(Log.VERBOSE, tag, msg);
	}
	public static void d(final String tag, final String msg) {
		Logprint(Log.DEBUG, tag, msg);
	}
    public static void i(final String tag, final String msg) {
    	Logprint(Log.INFO, tag, msg);
	}
    public static void w(final String tag, final String msg) {
    	Logprint(Log.WARN, tag, msg);
	}
    public static void e(final String tag, final String msg) {
    	Logprint(Log.ERROR, tag, msg);
	}
    /**
     * A call with only a tag and a message resolves to the plain overload above, because Java
     * prefers a non-varargs match. A lone % in such a message is therefore logged as written
     * rather than formatted.
     */
    public static void v(final String tag, final String msg, Object... args) {
		Logprint(Log.VERBOSE, tag, msg, args);
	}
	public static void d(final String tag, final String msg, Object... args) {
		Logprint(Log.DEBUG, tag, msg, args);
	}
    public static void i(final String tag, final String msg, Object... args) {
    	Logprint(Log.INFO, tag, msg, args);
	}
    public static void w(final String tag, final String msg, Object... args) {
    	Logprint(Log.WARN, tag, msg, args);
	}
    public static void e(final String tag, final String msg, Object... args) {
    	Logprint(Log.ERROR, tag, msg, args);
	}
	
    public static void checkEglError(String tag, String prompt, EGL10 egl) {
        int error;
        // Calls eglGetError until it returns EGL_SUCCESS and logs each error in hex. The loop runs
        // even when logging is off.
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
        	Logger.e(tag, "%s: EGL error: 0x%x", prompt, error);
        }
    }

	private static void Logprint(int loglevel,final String tag, final String msg){
			if (CameranApp.IS_DEBUGGABLE) {
				switch (loglevel) {
				case Log.VERBOSE:
					Log.v(tag, msg);
					break;
				case Log.DEBUG:
					Log.d(tag, msg);
					break;
				case Log.INFO:
					Log.i(tag, msg);
					break;
				case Log.WARN:
					Log.w(tag, msg);
					break;
				case Log.ERROR:
					Log.e(tag, msg);
					break;
				// Unknown levels are ignored.
				default:
					break;
				}
			}
	}
	
	private static void Logprint(int loglevel,final String tag, final String msg, Object... args){
		if (CameranApp.IS_DEBUGGABLE) {
			switch (loglevel) {
			case Log.VERBOSE:
				// A format mismatch, such as %d given a string, throws from String.format here,
				// and only in debuggable builds.
				Log.v(tag, String.format(msg, args));
				break;
			case Log.DEBUG:
				Log.d(tag, String.format(msg, args));
				break;
			case Log.INFO:
				Log.i(tag, String.format(msg, args));
				break;
			case Log.WARN:
				Log.w(tag, String.format(msg, args));
				break;
			case Log.ERROR:
				Log.e(tag, String.format(msg, args));
				break;
			default:
				break;
			}
		}
	}
}
