package com.cybeto.sdk.common.util;

import android.util.Log;

import java.text.MessageFormat;

public class Logger {

	/**
	 * Logs the message at debug level, its {0}-style placeholders filled with args.
	 */
	public static void debug(String tag, Throwable e, String message, Object... args) {
		Log.d(tag, MessageFormat.format(message, args), e);
	}
}
