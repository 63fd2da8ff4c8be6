package com.brivatro.crouchingpanda;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ties the panda together: frames (Animating), sounds (Sounding), the microphone (Recording), the
 * idle timer (Timing) and the recorded video.
 */
public class Engine {
	// A recording's longest time, counted down beside the record button
	static final int REC_VIDEO_MAX_SEC = 30;
	// The idle reactions, named as Sounding knows them (it pauses before each of these sounds)
	static final String[] IDLE_ACTIONS = { "Yawn", "Sneeze", "Stomach" };

	public AtomicBoolean mPlayingRecordedVideo = new AtomicBoolean(false);
	// Set anew before each sound and frame thread pair starts; read by both threads
	public volatile CountDownLatch mPlayingThreadStartSignal;
	public long mRecordingListenActionPassTick;
	public VideoFile mVideoFile;

	AtomicBoolean mRecordingVideo = new AtomicBoolean(false);
	int mRecVideoSecLeft;

	public Engine() {
		// Each constructor sets its singleton, so getInstance works only after an Engine exists.
		new Recording();
		new Sounding();
		new Timing();
		new Animating();
	}

	public void start() {
		// A second start (screen on while in front) must not leave a second idle timer running
		Timing.getInstance().stop();
		Timing.getInstance().start();
		if (Setting.mEnableSpeech) {
			// A take cut short by stop() left Recording paused
			Recording.getInstance().resume();
			Recording.getInstance().start();
		}
	}

	public void stop() {
		Timing.getInstance().stop();
		Recording.getInstance().stop();
		Sounding.getInstance().stop();
		Animating.getInstance().stop();
	}

	public boolean isIdleTime() {
		return !Animating.getInstance().isPlaying() && !Sounding.getInstance().isPlaying()
				&& !Recording.getInstance().isRecording();
	}

	/**
	 * The sound thread and the frame thread both call this and go on together; the wait is bounded,
	 * since a latch may count a partner that never comes (frames without sound, a replaced latch).
	 */
	public void countDownPlayingThreadStartSignalAndWait() {
		CountDownLatch signal = mPlayingThreadStartSignal;
		// Null before the first reaction: there is nothing to wait for.
		if (signal == null)
			return;
		signal.countDown();
		try {
			// After 500 ms the thread goes on alone.
			signal.await(500, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	void playReaction(String folder, String sound) {
		Timing.getInstance().updateTick();
		// A fresh latch of two, set before either thread starts, so both count down on the same
		// one.
		mPlayingThreadStartSignal = new CountDownLatch(2);
		Animating.getInstance().playFolder("Panda/" + folder);
		Sounding.getInstance().playAudio(sound);
	}

	public void onClickHead() {
		playReaction("Head", "head");
	}

	public void onClickBreast() {
		playReaction("Breast", "breast");
	}

	public void onClickLeftFoot() {
		playReaction("LeftFoot", "leftfoot");
	}

	public void onClickRightFoot() {
		playReaction("RightFoot", "rightfoot");
	}

	public void onTouchHead() {
		playReaction("TouchHead", "touchhead");
	}

	public void onTouchBreast() {
		playReaction("TouchBreast", "touchbreast");
	}

	public void onClickDrinkButton() {
		playReaction("Drink", "drink");
	}

	public void onClickBallButton() {
		playReaction("Ball", "ball");
	}

	public void onIdle() {
		// Math.random() is below 1, so the index stays in 0..length-1.
		String action = IDLE_ACTIONS[(int)(Math.random() * IDLE_ACTIONS.length)];
		playReaction(action, action.toLowerCase());
	}

	public boolean isRecordingVideo() {
		return mRecordingVideo.get();
	}

	/**
	 * What the panda does and says is captured, not the time it listens: that time is cut out
	 * (mRecordingListenActionPassTick), so listen frames and sounds stay out of the video.
	 */
	public boolean isCapturingVideo() {
		return isRecordingVideo() && !Recording.getInstance().isRecording();
	}

	public void onClickRecVideoButton() {
		if (isRecordingVideo())
			stopRecVideo();
		else
			startRecVideo();
	}

	void startRecVideo() {
		// Synchronized with addVideoFrame and onPlayAudio, so they never see a half-set file.
		synchronized (this) {
			// 12 fps matches FRAME_MSEC; the audio is 11025 Hz, mono, 16-bit.
			mVideoFile = new VideoFile(VideoFile.VIDEO_WIDTH, VideoFile.VIDEO_HEIGHT, 12, 11025, 1, 16);
			mRecordingListenActionPassTick = 0;
			mVideoFile.mFirstFrameTick = System.currentTimeMillis();
			mRecordingVideo.set(true);
		}
		Main.mThis.postChangeRecordingState(true);
		mRecVideoSecLeft = REC_VIDEO_MAX_SEC;
		// Shows 30s at once, then counts down each second; the call after 1s, about 30 s in, ends
		// the recording.
		Main.mThis.mHandler.post(mRecVideoTimeLeft);
	}

	public void stopRecVideo() {
		synchronized (this) {
			// getAndSet makes a second stop, from the timer or the button, do nothing.
			if (!mRecordingVideo.getAndSet(false))
				return;
			// In the same time base as the frames, with the listen time taken out.
			mVideoFile.mLastFrameTick = System.currentTimeMillis() - mRecordingListenActionPassTick;
		}
		// So a stop from the button leaves no countdown running.
		Main.mThis.mHandler.removeCallbacks(mRecVideoTimeLeft);
		Main.mThis.postShowRecVideoTimeLeft(false, null);
		Main.mThis.postChangeRecordingState(false);
	}

	// Counts the time left down once a second on the UI thread, and ends the recording at zero
	Runnable mRecVideoTimeLeft = new Runnable() {
		@Override
		public void run() {
			if (mRecVideoSecLeft <= 0) {
				stopRecVideo();
				return;
			}
			Main.mThis.postShowRecVideoTimeLeft(true, mRecVideoSecLeft + "s");
			mRecVideoSecLeft--;
			Main.mThis.mHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Called by Animating for each frame it draws, so the recording holds it with the background
	 * shown at that moment.
	 */
	synchronized void addVideoFrame(String actionFile) {
		if (isCapturingVideo())
			mVideoFile.addFrame(Main.mBackgroundIDs[Setting.mBackgroundIndex], actionFile,
					System.currentTimeMillis() - mRecordingListenActionPassTick);
	}

	public synchronized void onPlayAudio(byte[] data, int off, int len, long tick) {
		// Unlike frames, audio is passed on whenever a recording runs; the caller's tick places
		// it.
		if (isRecordingVideo())
			mVideoFile.addAudio(data, off, len, tick);
	}

	public synchronized void onPlayAudio(short[] data, int off, int len, long tick) {
		if (isRecordingVideo())
			mVideoFile.addAudio(data, off, len, tick);
	}

	public void startPlayRecVideoFile() {
		// Needs a recording made first; mVideoFile is null until startRecVideo.
		mVideoFile.startPlaying();
	}

	public void stopPlayRecVideoFile() {
		mVideoFile.stopPlaying();
	}

	public void makeRecVideoFile(int nextMessage) {
		Main.mThis.postShowProgressDialog("");
		mVideoFile.makeVideoFile(nextMessage);
	}
}
