/*
 * Thin static wrappers over android.util.Log. printStackTrace logs a throwable's full trace as a
 * single error-level message.
 */
package cn.allezo.camera.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class Logger {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void printStackTrace(String tag, Throwable e) {
		Log.e(tag, Log.getStackTraceString(e));
	}
}
