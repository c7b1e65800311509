/*
 * Sends the mediation layer's debug, info and error messages to Android's log under one fixed tag.
 */
package com.galribex.common;

import android.util.Log;

/**
 * Log output of the mediation layer.
 */
public class AdLogger {
	private static final String TAG = "AdSdk";

	public static void logDebug(String msg) {
		Log.d(TAG, msg);
	}

	public static void logInfo(String msg) {
		Log.i(TAG, msg);
	}

	public static void logError(String msg, Throwable e) {
		Log.e(TAG, msg, e);
	}
}
