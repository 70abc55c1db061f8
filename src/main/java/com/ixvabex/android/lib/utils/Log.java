package com.ixvabex.android.lib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's logging, over android.util.Log. Debug and verbose lines are written only by a
 * debuggable build once init() has run, and always before it; errors are always written.
 * A null message is logged as "null".
 */
public class Log {

	private static boolean _debug = true;

	public static void init(Context context) {
		_debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void d(String tag, String msg) {
		if (_debug) {
			android.util.Log.d(tag, String.valueOf(msg));
		}
	}

	public static void v(String tag, String msg) {
		if (_debug) {
			android.util.Log.v(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}
}
