package com.cybeto.sdk.common.util;

import android.content.Context;

public class Utils {

	/**
	 * Mode for preference files that are read and written from more than one process.
	 */
	@SuppressWarnings("deprecation")
	public static int getMultiProcessPrefMode() {
		return Context.MODE_MULTI_PROCESS;
	}

	/**
	 * True when the string is not null and holds a character that is not white space.
	 */
	public static boolean hasText(String str) {
		if (str != null) {
			for (int i = 0; i < str.length(); i++) {
				if ( ! Character.isWhitespace(str.charAt(i))) {
					return true;
				}
			}
		}
		return false;
	}
}
