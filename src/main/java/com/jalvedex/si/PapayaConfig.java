/*
 * Holds shared static settings: a social URL built from a fixed host, and a query string that
 * switchLang rebuilds for the current language.
 */
package com.jalvedex.si;

import java.net.MalformedURLException;
import java.net.URL;

public final class PapayaConfig {
	public static String language = "en";
	public static String queryString;
	public static final String DEFAULT_HOST = "cn.papayamobile.com";
	public static final String baseUrl = "http://" + DEFAULT_HOST +"/";
	public static final String socialUrlString = baseUrl + "social/";
	public static URL socialUrl;

	static {
		// Runs first in the static block, so queryString is built from the default "en" before any
		// caller reads it.
		switchLang(language);
		try {
			socialUrl = new URL(socialUrlString);
		} catch (MalformedURLException e) {
			l.a.e("invalid url string for default_web_url: %s", socialUrlString);
		}
	}

	public static void switchLang(String lang) {
		language = lang;
		// Only the language part changes between calls; the other three values are fixed.
		queryString = aH.format("__m=%s&__v=%d&__id=%s&__lang=%s", "social", 160, "com.jalvedex.socialsdk.new.lite", language);
	}
}
