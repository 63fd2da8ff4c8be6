/*
 * Holds app-wide settings as static fields with defaults, clamps them to allowed ranges, and
 * stores or loads them through the main activity's private preferences.
 */
package com.brivatro.crouchingpanda;

import android.app.Activity;
import android.content.SharedPreferences;

public class Setting {
	public static boolean mEnableSpeech;
	public static int mMICSensitivity;
	public static int mBackgroundIndex;
	static {
		mEnableSpeech = true;
		mMICSensitivity = 35;
		mBackgroundIndex = 0;
	}

	/**
	 * Keeps sensitivity within 10..90 and the background index within 0..2.
	 */
	static void fixSetting() {
		if (mMICSensitivity < 10)
			mMICSensitivity = 10;
		if (mMICSensitivity > 90)
			mMICSensitivity = 90;
		if (mBackgroundIndex < 0)
			mBackgroundIndex = 0;
		if (mBackgroundIndex > 2)
			mBackgroundIndex = 2;
	}

	static void saveSetting() {
		// Clamps before writing, so stored values are in range.
		fixSetting();
		SharedPreferences pref = Main.mThis.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("EnableSpeech", mEnableSpeech);
		edit.putInt("MICSensitivity", mMICSensitivity);
		edit.putInt("Background", mBackgroundIndex);
		edit.commit();
	}

	static void loadSetting() {
		SharedPreferences pref = Main.mThis.getPreferences(Activity.MODE_PRIVATE);
		mEnableSpeech = pref.getBoolean("EnableSpeech", true);
		// Defaults match the static initializer, and the values read are clamped afterwards.
		mMICSensitivity = pref.getInt("MICSensitivity", 35);
		mBackgroundIndex = pref.getInt("Background", 0);
		fixSetting();
	}
}
