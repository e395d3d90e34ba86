/*
 * Static wrappers that send messages to Android's log at debug, warning or error level under the
 * given tag.
 */
package com.fensaria.greatsolitaire;

import android.util.Log;

public class GameLog {
	public static void logDebug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logWarning(String tag, String message) {
		Log.w(tag, message);
	}

	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}
}
