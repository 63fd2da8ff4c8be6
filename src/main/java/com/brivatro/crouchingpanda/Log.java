package com.brivatro.crouchingpanda;

/**
 * The app's debug log, under one tag.
 */
public class Log {
	static final String TAG = "CrouchingPanda";

	/**
	 * Debug level, always under TAG.
	 */
	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}
}
