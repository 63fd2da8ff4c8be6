/*
 * Static helpers used by the app and the tests: a sleep that swallows interruption, an MD5 digest
 * in lowercase hex, and a byte count written for display.
 */
package com.brivatro.crouchingpanda;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Utils {
	public static void Sleep(long msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lowercase hex digest, as the PetShow server compares passwords.
	 */
	public static String MD5(byte[] data) {
		try {
			// Masking each byte to 0..255 gives two hex digits per byte, so the 16-byte digest
			// always yields 32 characters.
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A short size for people: 512 B, 1.5 KB, 2.3 MB.
	 */
	public static String formatBytes(long bytes) {
		if (bytes < 1024)
			return bytes + " B";
		if (bytes < 1024 * 1024)
			return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
		return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
	}
}
