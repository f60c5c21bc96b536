/*
 * All log output is gated by a static flag that starts false, so logging is silent until a caller
 * enables it.
 */
package com.cm.base.infoc.util;

import android.util.Log;

/**
 * 日志，仅在 enabled 时输出
 */
public final class Logger {
	private static final String TAG = "Kinfoc";

	public static boolean enabled;

	public static void log(String msg) {
		if (enabled) {
			Log.d(TAG, msg);
		}
	}

	public static void log(Exception e) {
		if (enabled) {
			Log.w(TAG, e);
		}
	}

	public static void logError(String msg) {
		if (enabled) {
			Log.e(TAG, msg);
		}
	}
}
