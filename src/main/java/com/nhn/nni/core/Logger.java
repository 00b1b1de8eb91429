package com.nhn.nni.core;

import android.util.Log;

/**
 * Writes every log line of the push service through android.util.Log under one tag.
 */
public class Logger {
	private static final String TAG = "NNI";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(Throwable e) {
		Log.e(TAG, String.valueOf(e), e);
	}

	public static void e(String msg, Throwable e) {
		Log.e(TAG, msg, e);
	}
}
