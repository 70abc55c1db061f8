/*
 * Logs a message at one of five levels through android.util.Log. Each method passes the message
 * through String.valueOf, so a null message is logged as the text "null".
 */
package jp.co.garvebex.sdk.push.utils;

import android.util.Log;

/**
 * Log output of the push SDK. Messages may be null (e.g. VolleyError.getMessage()).
 */
public class PushSDKLog {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	/**
	 * The throwable goes to Log.i along with the message, so its stack trace is logged too.
	 */
	public static void i(String tag, String msg, Throwable tr) {
		Log.i(tag, String.valueOf(msg), tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}
}
