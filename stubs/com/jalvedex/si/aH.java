/*
 * Stand-in for the social SDK's string helper that PapayaConfig calls: formats a string the way
 * String.format does.
 */
package com.jalvedex.si;

import java.util.Locale;

public final class aH {
	public static String format(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}
}
