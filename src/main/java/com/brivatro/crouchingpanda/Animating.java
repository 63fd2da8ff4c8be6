package com.brivatro.crouchingpanda;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plays the panda's frame actions on one background thread at a time; each play replaces the
 * action before it.
 */
public class Animating {
	// 12 frames a second, the rate VideoFile and Recording assume
	static final long FRAME_MSEC = 83;

	private static Animating mInstance;

	Action mAction;
	Thread mThread;

	public static Animating getInstance() {
		return mInstance;
	}

	Animating() {
		// The constructor sets the singleton; Engine creates the only one.
		mInstance = this;
	}

	public boolean isPlaying() {
		Action action = mAction;
		// mRunning turns false as soon as the action ends, is cleared or is replaced.
		return action != null && action.mRunning.get();
	}

	/**
	 * Ends the current action without waiting for its thread.
	 */
	public void clear() {
		Action action = mAction;
		if (action != null)
			action.mRunning.set(false);
	}

	/**
	 * Ends the current action and waits for it, so no frame is drawn once the engine has stopped.
	 */
	void stop() {
		clear();
		Thread thread = mThread;
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void playAction(ArrayList<String> frames) {
		// A copy: Recording refills its list for the next take
		play(new Action(new ArrayList<String>(frames), false));
	}

	/**
	 * Loops the folder's frames while Recording listens.
	 */
	public void playListenAction(String folder) {
		play(new Action(listFolder(folder), true));
	}

	void playFolder(String folder) {
		play(new Action(listFolder(folder), false));
	}

	synchronized void play(Action action) {
		// The old thread is not joined; it stops at its next frame check.
		clear();
		mAction = action;
		mThread = new Thread(action);
		mThread.start();
	}

	static ArrayList<String> listFolder(String folder) {
		ArrayList<String> files = new ArrayList<String>();
		try {
			String[] names = Main.mThis.getAssets().list(folder);
			// The asset list comes in no set order; frames are numbered
			Arrays.sort(names);
			for (String name : names)
				files.add(folder + "/" + name);
		} catch (IOException e) {
			// On failure the list is empty and the action draws nothing.
			e.printStackTrace();
		}
		return files;
	}

	static class Action implements Runnable {
		ArrayList<String> mFrames;
		boolean mLoop;
		AtomicBoolean mRunning = new AtomicBoolean(true);

		Action(ArrayList<String> frames, boolean loop) {
			mFrames = frames;
			mLoop = loop;
		}

		@Override
		public void run() {
			// Starts together with the sound thread when both come within the bounded wait.
			Main.mEngine.countDownPlayingThreadStartSignalAndWait();
			long frameTick = System.currentTimeMillis();
			do {
				// mRunning is checked each frame, so clear() takes effect within one frame.
				for (int i = 0; i < mFrames.size() && mRunning.get(); i++) {
					Main.mThis.postDrawBitmap(mFrames.get(i));
					// Every frame drawn is also offered to the recording.
					Main.mEngine.addVideoFrame(mFrames.get(i));
					// Paced from the start, so slow draws do not stretch the action
					frameTick += FRAME_MSEC;
					long wait = frameTick - System.currentTimeMillis();
					if (wait > 0)
						Utils.Sleep(wait);
				}
			} while (mLoop && mRunning.get() && Recording.getInstance().isRecording());
			// A reaction ends with its sound: the panda holds its last frame meanwhile
			while (!mLoop && mRunning.get() && Sounding.getInstance().isPlaying())
				Utils.Sleep(10);
			// An action replaced or stopped leaves the panda to whoever replaced it
			if (mRunning.getAndSet(false)) {
				Main.mThis.postRestoreToFirstBitmap();
				// After its repeat Recording waits, paused, until the panda has finished talking
				if (!mLoop && Setting.mEnableSpeech && Recording.getInstance().mPaused.get()
						&& !Main.mEngine.mPlayingRecordedVideo.get())
					Recording.getInstance().resume();
			}
		}
	}
}
