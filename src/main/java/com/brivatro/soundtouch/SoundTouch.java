/*
 * Wraps a native audio processing instance from the "soundtouch" library behind plain Java
 * methods. The constructor gets a native handle from nativeInit and stores it in mSoundTouch. It
 * then applies the sample rate and channel count it was given, followed by fixed pitch, rate and
 * setting defaults. Every public method passes that handle, plus its own arguments, to a matching
 * native method. Samples go in through putSamples and come back through receiveSamples, with
 * count, flush and clear calls in between.
 */
package com.brivatro.soundtouch;

public class SoundTouch {
	static {
		// Runs once when the class is first loaded, so the native methods are bound before any
		// constructor runs; System.loadLibrary throws UnsatisfiedLinkError if the library can't be
		// found.
		System.loadLibrary("soundtouch");
	}

	/**
	 * Handle returned by nativeInit and passed as the first argument of every native call, so it
	 * has to be set before any setter runs.
	 */
	private long mSoundTouch;

	/**
	 * Setting ids passed unchanged to nativeSetSetting and nativeGetSetting.
	 */
	public static final int SETTING_USE_AA_FILTER = 0;
	public static final int SETTING_AA_FILTER_LENGTH = 1;
	public static final int SETTING_USE_QUICKSEEK = 2;
	public static final int SETTING_SEQUENCE_MS = 3;
	public static final int SETTING_SEEKWINDOW_MS = 4;
	public static final int SETTING_OVERLAP_MS = 5;

	public SoundTouch(int sampleRate, int numChannels) {
		// Has to come first: each setter below passes mSoundTouch, which stays at the default 0
		// until this call returns.
		mSoundTouch = nativeInit();
		setSampleRate(sampleRate);
		setChannels(numChannels);
		// Fixed defaults applied on every construction, whatever the arguments are; callers can
		// change them afterwards with the public setters.
		setPitchSemiTones(6);
		setRateChange(16);
		
		setSetting(SETTING_USE_AA_FILTER, 1);
		setSetting(SETTING_AA_FILTER_LENGTH, 32);
		setSetting(SETTING_USE_QUICKSEEK, 1);
		setSetting(SETTING_SEQUENCE_MS, 40);
		setSetting(SETTING_SEEKWINDOW_MS, 15);
		setSetting(SETTING_OVERLAP_MS, 8);
	}

	public boolean setSetting(int settingId, int value) {
		// Returns the native call's boolean unchanged.
		return nativeSetSetting(mSoundTouch, settingId, value);
	}

	public int getSetting(int settingId) {
		return nativeGetSetting(mSoundTouch, settingId);
	}

	public void setChannels(int numChannels) {
		nativeSetChannels(mSoundTouch, numChannels);
	}

	public void setPitchSemiTones(int value) {
		nativeSetPitchSemiTones(mSoundTouch, value);
	}

	public void setSampleRate(int sampleRate) {
		nativeSetSampleRate(mSoundTouch, sampleRate);
	}

	public void setRate(float value) {
		nativeSetRate(mSoundTouch, value);
	}

	public void setRateChange(float value) {
		nativeSetRateChange(mSoundTouch, value);
	}

	public void setTempo(float value) {
		nativeSetTempo(mSoundTouch, value);
	}

	public void setTempoChange(float value) {
		nativeSetTempoChange(mSoundTouch, value);
	}

	public void setPitch(float value) {
		nativeSetPitch(mSoundTouch, value);
	}

	public void setPitchOctaves(float value) {
		nativeSetPitchOctaves(mSoundTouch, value);
	}

	public void putSamples(short[] audioData, int length) {
		nativePutSamples(mSoundTouch, audioData, length);
	}

	/**
	 * Returns whatever count the native call reports.
	 */
	public int receiveSamples(short[] audioData, int maxElems) {
		return nativeReceiveSamples(mSoundTouch, audioData, maxElems);
	}

	public int getNumSamples() {
		return nativeGetNumSamples(mSoundTouch);
	}

	public int getNumUnprocessedSamples() {
		return nativeGetNumUnprocessedSamples(mSoundTouch);
	}

	public boolean isEmpty() {
		return nativeIsEmpty(mSoundTouch);
	}

	public void flush() {
		nativeFlush(mSoundTouch);
	}

	public void clear() {
		nativeClear(mSoundTouch);
	}

	public void term() {
		nativeTerm(mSoundTouch);
	}

	private native void nativeSetRateChange(long soundTouch, float value);

	private native void nativeSetTempoChange(long soundTouch, float value);

	private native long nativeInit();

	private native void nativeTerm(long soundTouch);

	private native boolean nativeSetSetting(long soundTouch, int settingId,
			int value);

	private native int nativeGetSetting(long soundTouch, int settingId);

	private native void nativeSetChannels(long soundTouch, int numChannels);

	private native void nativeSetPitchSemiTones(long soundTouch, int value);

	private native void nativeSetSampleRate(long soundTouch, int sampleRate);

	private native void nativeSetRate(long soundTouch, float value);

	private native void nativeSetTempo(long soundTouch, float value);

	private native void nativeSetPitch(long soundTouch, float value);

	private native void nativeSetPitchOctaves(long soundTouch, float value);

	private native void nativePutSamples(long soundTouch, short[] audioData,
			int length);

	private native int nativeReceiveSamples(long soundTouch,
			short[] outAudioData, int maxElems);

	private native int nativeGetNumSamples(long soundTouch);

	private native int nativeGetNumUnprocessedSamples(long soundTouch);

	private native boolean nativeIsEmpty(long soundTouch);

	private native void nativeFlush(long soundTouch);

	private native void nativeClear(long soundTouch);
}
