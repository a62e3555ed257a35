/*
 * Subclass of a shared logger that starts with logging disabled and writes each argument as its
 * own long entry under one tag.
 */
package app.log2;

import app.log.AndroidUtils;

public class Logger extends common.log.Logger {

	static {
		enabled = false;
	}

	public static void log(String tag, Object... args) {
		for (Object arg : args) {
			AndroidUtils.logLong(tag, String.valueOf(arg));
		}
	}
}
