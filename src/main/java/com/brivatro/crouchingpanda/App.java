package com.brivatro.crouchingpanda;

import android.app.Application;

/**
 * Process-wide state shared between the screens.
 */
public class App extends Application {
	/** True until the record tip has been shown once in this process. */
	public static boolean mShowRecTip = true;
	/** The PetShow video that PetshowViewVideo shows. */
	public static PetshowHallBase.Item curDownloadItem;
	/** A downloaded video file that PlayVideo loads and plays on its next start. */
	public static String curDownloadTmpFile;
}
