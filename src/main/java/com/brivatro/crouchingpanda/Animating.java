package com.brivatro.crouchingpanda;

import java.util.ArrayList;

// SKELETON so the tree compiles: to be written for real.
public class Animating {
	private static Animating mInstance;
	public static Animating getInstance() { return mInstance; }
	Animating() { mInstance = this; }
	public boolean isPlaying() { return false; }
	public void clear() {}
	public void playAction(ArrayList<String> frames) {}
	public void playListenAction(String folder) {}
}
