/*
 * Stand-in for the Flurry analytics SDK (an outside analytics service that is not rebuilt here).
 * It keeps only the session calls that Main makes, and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
