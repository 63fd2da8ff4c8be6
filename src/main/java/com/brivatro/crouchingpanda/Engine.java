package com.brivatro.crouchingpanda;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

// SKELETON so the tree compiles: to be written for real.
public class Engine {
	public AtomicBoolean mPlayingRecordedVideo = new AtomicBoolean(false);
	public CountDownLatch mPlayingThreadStartSignal;
	public long mRecordingListenActionPassTick;
	public VideoFile mVideoFile;

	public Engine() {}
	public void start() {}
	public void stop() {}
	public boolean isIdleTime() { return false; }
	public void countDownPlayingThreadStartSignalAndWait() {}
	public boolean isRecordingVideo() { return false; }
	public boolean isRecordingVideo2() { return false; }
	public void stopRecVideo() {}
	public void onPlayAudio(byte[] data, int off, int len, long tick) {}
	public void onPlayAudio(short[] data, int off, int len, long tick) {}
	public void startPlayRecVideoFile() {}
	public void stopPlayRecVideoFile() {}
	public void makeRecVideoFile(int nextMessage) {}
	public void onClickRecVideoButton() {}
	public void onClickHead() {}
	public void onClickBreast() {}
	public void onClickLeftFoot() {}
	public void onClickRightFoot() {}
	public void onTouchHead() {}
	public void onTouchBreast() {}
	public void onClickDrinkButton() {}
	public void onClickBallButton() {}
	public void onIdle() {}
}
