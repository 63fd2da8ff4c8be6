package com.brivatro.crouchingpanda;

import android.app.Activity;
import android.content.SharedPreferences;

public class Petshow {
	public static class UserInfo {
		public String	email;
		public String	password;
	}

	/* the recording saved for uploading; PetshowUploading removes it */
	public static String	curUploadTmpFile;

	static SharedPreferences getPreferences() {
		// Main's own preferences, so every screen reaches them through Main.mThis.
		return Main.mThis.getPreferences(Activity.MODE_PRIVATE);
	}

	/* the kept account, or null when there is none */
	public static UserInfo loadUserInfo() {
		SharedPreferences pref = getPreferences();
		String email = pref.getString("PetshowEmail", "");
		// An empty email means no account; the password is not checked.
		if (email.length() == 0) {
			return null;
		}
		UserInfo x = new UserInfo();
		x.email = email;
		x.password = pref.getString("PetshowPassword", "");
		return x;
	}

	public static void saveUserInfo(UserInfo x) {
		SharedPreferences.Editor edit = getPreferences().edit();
		edit.putString("PetshowEmail", x.email);
		edit.putString("PetshowPassword", x.password);
		// commit writes before returning.
		edit.commit();
	}

	/* "cn", "en" or "all", sent as lang */
	public static String loadLangFilter() {
		// "all" when nothing was saved.
		return getPreferences().getString("PetshowLang", "all");
	}

	public static void saveLangFilter(String lang) {
		SharedPreferences.Editor edit = getPreferences().edit();
		edit.putString("PetshowLang", lang);
		edit.commit();
	}
}
