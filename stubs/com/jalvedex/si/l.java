/*
 * Stand-in for the social SDK's logger that PapayaConfig calls: l.a.e logs an error line.
 */
package com.jalvedex.si;

public final class l {
	public static final class a {
		public static void e(String format, Object... args) {
			System.err.println("E/social: " + aH.format(format, args));
		}
	}
}
