/*
 * Static wrappers over android.util.Log; each passes the message through String.valueOf, so a null
 * message is logged as "null", and the verbose, debug, info and warn levels are dropped while
 * enabled is false.
 */
package common.log;

import android.util.Log;

/**
 * Base logger: writes to android.util.Log while {@link #enabled} is set; errors are always written.
 */
public class Logger {

	/**
	 * Public and mutable, so any caller can turn logging off for the whole process.
	 */
	public static boolean enabled = true;

	public static void log(String tag, String msg) {
		if (enabled) Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (enabled) Log.d(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		d(tag, msg);
	}

	public static void info(String tag, String msg) {
		if (enabled) Log.i(tag, String.valueOf(msg));
	}

	public static void warn(String tag, String msg) {
		if (enabled) Log.w(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void error(String msg) {
		error("Logger", msg);
	}
}
