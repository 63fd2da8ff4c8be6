/*
 * Captures microphone audio on a worker thread, detects when someone starts and stops talking, and
 * hands each spoken take to playback with a talking animation. start() launches mThreadProc, which
 * runs init() once and then loops under mLock. While paused, the loop stops the recorder once;
 * otherwise it starts the recorder once and calls doRecording(). Each read passes through
 * processRecordData(), where onGotAudioData() moves a loudness counter and setListeningState()
 * opens or closes a take in mAudioBuffer. Loud reads heard before a take opens are held in
 * mTmpBuffer as pre-roll, and a closed take pauses capture until resume() is called.
 */
package com.brivatro.crouchingpanda;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Recording {
	boolean USE_SOUND_TOUCH = true;
	private static Recording mInstance;
	protected Thread mThread;
	/**
	 * Cleared by stop(), or by the thread itself when init() fails or the recorder cannot start;
	 * the loop exits at its next check.
	 */
	protected AtomicBoolean mRunning = new AtomicBoolean(false);
	protected AtomicBoolean mPaused = new AtomicBoolean(false);
	protected AtomicBoolean mListening = new AtomicBoolean(false);
	/**
	 * One-shot flags: each pause or resume phase does its setup only on its first pass, and each
	 * phase clears the other's flag so that the next switch runs setup again.
	 */
	protected AtomicBoolean mInitOnPaused = new AtomicBoolean(false);
	protected AtomicBoolean mInitOnResume = new AtomicBoolean(false);
	protected Lock mLock = new ReentrantLock();

	int mFrequency;
	int mChannelConfiguration;
	int mAudioEncoding;
	int mMinBufferSize;
	
	AudioRecord mAudioRecord;
	/**
	 * Holds one read, with half as many shorts as mMinBufferSize has bytes, since each sample is
	 * 16 bits.
	 */
	short[] mAudioData;
	int mAudioDataLen;
	/**
	 * The whole current take; allocated once in init() and reused across restarts.
	 */
	ShortBuffer mAudioBuffer = null;
	/**
	 * Pre-roll of loud reads heard before listening began, replayed into the take when it opens.
	 */
	ShortBuffer mTmpBuffer;
	
	/**
	 * Frame image paths built up during a take and played with it when the take ends.
	 */
	ArrayList<String> mActionFiles = new ArrayList<String>();
	
	/**
	 * Average level as positive decibels below full scale, so a larger value means a quieter read.
	 */
	int mCurAudioDb;
	
	int mSpeechMSec = 100;
	/**
	 * Loud reads needed to open a take, worked out in init() from mSpeechMSec.
	 */
	int mSpeechMSec_NeedCount = 0;
	/**
	 * Moves up on loud reads and down on quiet ones, staying between 0 and mSpeechMSec_NeedCount.
	 */
	int mSpeechMSec_CurrCount = 0;
	/**
	 * Consecutive quiet calls counted while listening; ten end the take.
	 */
	int mInSpeechDelay = 0;
	final String[] mTalkBitmaps = {
	"Panda/Blink/001.png",
	"Panda/Talk/003.png",
	"Panda/Talk/005.png",
	"Panda/Talk/007.png",
	"Panda/Talk/009.png",
	"Panda/Talk/011.png",
	"Panda/Talk/013.png",
	"Panda/Talk/015.png",
	"Panda/Talk/017.png",
	};
	int mTalkLoopIndex = 0;
	final String[] mTalkLoopBitmaps = {
	"Panda/Talk/002.png",
	"Panda/Talk/003.png",
	"Panda/Talk/004.png",
	"Panda/Talk/003.png", 
	};
	
	Runnable mThreadProc = new Runnable() {
		public void run() {
			if (!init()) {
				mRunning.set(false);
				return;
			}
			try {
				while (mRunning.get()) {
					mLock.lock();
					try {
						if (mPaused.get()) {
							if (!mInitOnPaused.get()) {
								mInitOnPaused.set(true);
								mListening.set(false);
								mSpeechMSec_CurrCount = 0;
								mInSpeechDelay = 0;
								if (mAudioRecord != null && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
									try {
										mAudioRecord.stop();
									} catch (Exception ex) {
									}
								}
								clearTempBuffer();
							}
							// Cleared on every paused pass so the first pass after resume() starts
							// the recorder again.
							mInitOnResume.set(false);
							Utils.Sleep(1);
						} else {
							if (!mInitOnResume.get()) {
								mInitOnResume.set(true);
								if (mAudioRecord != null && mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
									try {
										mAudioRecord.startRecording();
									} catch (Exception ex) {
										// A recorder that cannot start (the microphone busy) ends the
										// thread, as a failed init does; the next start() makes a new one
										mInitOnResume.set(false);
										mRunning.set(false);
									}
								}
							}
							mInitOnPaused.set(false);
							doRecording();
						}
					} finally {
						mLock.unlock();
					}
				}
			} finally {
				release();
			}
		}
	};

	/**
	 * Registers itself as the shared instance; getInstance() returns the last one built, or null
	 * before any.
	 */
	Recording() {
		mInstance = this;
	}

	public static Recording getInstance() {
		return mInstance;
	}

	public void start() {
		if (!mRunning.get()) {
			mRunning.set(true);
			mThread = new Thread(mThreadProc);
			mThread.start();
		}
	}

	public void stop() {
		if (mRunning.get()) {
			mRunning.set(false);
			try {
				// Waits for the loop to finish its current read and run its own release();
				// release() nulls the recorder, so the second call here then does nothing.
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			release();
			// A take cut short is dropped, so isRecording() no longer answers true; and the next
			// start's new AudioRecord must be started
			mListening.set(false);
			mInitOnResume.set(false);
		}
	}

	public boolean isRecording() {
		if (mPaused.get())
			return false;
		return mListening.get();
	}

	public void pause() {
		mPaused.set(true);
	}

	public void resume() {
		Sounding.getInstance().clear();
		mPaused.set(false);
	}

	int getFrequency() {
		return mFrequency;
	}

	int getChannelConfiguration() {
		return mChannelConfiguration;
	}

	/**
	 * Stereo configurations give 2; mono, default and any other value give 1.
	 */
	int getNumChannels() {
		int n = 1;
		switch (mChannelConfiguration) {
		case AudioFormat.CHANNEL_IN_MONO:
		case AudioFormat.CHANNEL_IN_DEFAULT:
		case AudioFormat.CHANNEL_CONFIGURATION_MONO:
			n = 1;
			break;
		case AudioFormat.CHANNEL_IN_STEREO:
		case AudioFormat.CHANNEL_CONFIGURATION_STEREO:
			n = 2;
			break;
		}
		return n;
	}

	boolean init() {
		mFrequency = USE_SOUND_TOUCH ? 11025 : 8000;
		mChannelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		mAudioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		int[] cFreqs = { 11025, 8000, 22050 };
		int[] cCHs = { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_CONFIGURATION_STEREO, };
		boolean ok = false;
		// Tries each rate in order with each channel layout and keeps the first pair for which the
		// platform reports a positive minimum buffer size; the break leaves only the inner loop,
		// and the outer condition then stops.
		for (int i = 0; (!ok) && (i < cFreqs.length); i++) {
			mFrequency = cFreqs[i];
			for (int j = 0; (!ok) && (j < cCHs.length); j++) {
				mChannelConfiguration = cCHs[j];
				try {
					mMinBufferSize = AudioRecord.getMinBufferSize(mFrequency, mChannelConfiguration, mAudioEncoding);
					if (mMinBufferSize > 0) {
						ok = true;
						LogMsg("Audio Recording: " + mFrequency + "Hz, " + (getNumChannels() == 1 ? "Mono" : "Strero") + ", 16bits");
						break;
					}
				} catch (Exception ex) {
					ok = false;
				}
			}
		}

		if ((!ok) || (mMinBufferSize < 0)) {
			LogMsg("Init recording params fail!");
			return false;
		}

		mTmpBuffer = ShortBuffer.allocate(1024 * 64);
		if (mTmpBuffer == null) {
			LogMsg("Allocating temp buffer fail");
			return false;
		}

		// Kept across restarts; a later init() only rewinds it.
		if (mAudioBuffer == null) {
			mAudioBuffer = ShortBuffer.allocate(1024 * 1024);
			if (mAudioBuffer == null) {
				LogMsg("Allocating audio buffer fail");
				return false;
			}
		} else {
			mAudioBuffer.rewind();
		}

		try {
			mAudioData = new short[mMinBufferSize / 2];
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			LogMsg("Allocating audio data fail");
			return false;
		}

		try {
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mFrequency, mChannelConfiguration, mAudioEncoding, mMinBufferSize);
			if (mAudioRecord == null) {
				LogMsg("Creating AudioRecord fail");
				return false;
			}
		} catch (Exception ex) {
			mAudioRecord = null;
			ex.printStackTrace();
		}
		// Falls back to the default source when creating the microphone source throws.
		if (mAudioRecord == null) {
			try {
				mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, mFrequency, mChannelConfiguration, mAudioEncoding, mMinBufferSize);
				if (mAudioRecord == null) {
					LogMsg("Creating AudioRecord fail");
					return false;
				}
			} catch (Exception ex) {
				mAudioRecord = null;
				ex.printStackTrace();
				return false;
			}
		}
		int nSamples = mMinBufferSize / 2;
		// d is half the length in milliseconds of one full read; for example, 1024 bytes gives 512
		// samples, 512*500/11025 = 23, so 100 / 23 = 4 loud reads open a take.
		int d = (int) (nSamples * 500.0 / mFrequency);
		mSpeechMSec_NeedCount = mSpeechMSec / d;

		mAudioDataLen = 0;
		mCurAudioDb = 0;
		mPrevFrameTick = System.currentTimeMillis();
		return true;
	}

	void clearTempBuffer() {
		if (mTmpBuffer != null && mTmpBuffer.hasArray()) {
			mTmpBuffer.clear();
			mTmpBuffer.rewind();
		}
	}

	void release() {
		if (mAudioRecord != null) {
			if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				try {
					mAudioRecord.stop();
				} catch (Exception ex) {
				}
			}
			mAudioRecord.release();
			mAudioRecord = null;
		}
	}

	long mStartListenActionTick;
	
	/**
	 * Opening (true) happens once per take. Closing (false) must be asked for on ten calls in a
	 * row, since a loud read resets mInSpeechDelay, and then plays the take back.
	 */
	void setListeningState(boolean active) {
		if (active) {
			if (!mListening.get()) {
				// Set before the pre-roll replay below, whose nested processRecordData() call
				// would otherwise re-enter this branch.
				mListening.set(true);
				mActionFiles.clear();
				mActionFiles.add(mTalkBitmaps[0]);
				mActionFiles.add(mTalkBitmaps[1]);
				mActionFiles.add(mTalkBitmaps[2]);
				mActionFiles.add(mTalkBitmaps[3]);
				mInSpeechDelay = 0;
				mAudioBuffer.clear();
				mAudioBuffer.rewind();
				Timing.getInstance().updateTick();
				Sounding.getInstance().clear();
				Main.mEngine.mPlayingThreadStartSignal = new CountDownLatch(1);
				mStartListenActionTick = System.currentTimeMillis();
				Animating.getInstance().playListenAction("Panda/Listen");

				// The pre-roll goes through processRecordData() so that it lands at the start of
				// the freshly cleared take and drives the animation like live audio.
				if (mTmpBuffer.hasArray()) {
					processRecordData(mTmpBuffer.array(), mTmpBuffer.position());
					clearTempBuffer();
				}
			}
		} else {
			if (mListening.get()) {
				mInSpeechDelay++;
				if (mInSpeechDelay >= 10) {
					mInSpeechDelay = 0;
					// Pausing makes the thread stop the recorder on its next pass, and capture
					// stays off until resume().
					pause();
					mListening.set(false);
					Animating.getInstance().clear();
					if (mAudioBuffer.hasArray()) {
						addEndActionFiles();
						Timing.getInstance().updateTick();
						Main.mEngine.mPlayingThreadStartSignal = new CountDownLatch(2);
						synchronized (Main.mEngine) {
							// Adds this take's listening time to the engine's running total, under
							// the engine's lock.
							Main.mEngine.mRecordingListenActionPassTick += System.currentTimeMillis() - mStartListenActionTick;
							mStartListenActionTick = 0;
						}
						Sounding.getInstance().clear();
						Animating.getInstance().playAction(mActionFiles);
						Sounding.getInstance().playRecordBuffer(mAudioBuffer);
					}
				}
			}
		}
	}

	/**
	 * Moves the loudness counter one step per read. For example, with sensitivity 35 and the count
	 * below half the needed value, a read averaging 30 counts as loud (30 <= 35) and steps up.
	 * Above half, the limit rises to 35*4/3 = 46, so a read must average over 46 to step down.
	 */
	void onGotAudioData(short[] adata, int dataLen) {
		if (dataLen > 0) {
			mCurAudioDb = calcAudioAvgDb(adata, dataLen);
			int checkDb;
			if (mSpeechMSec_CurrCount > mSpeechMSec_NeedCount / 2) {
				checkDb = Setting.mMICSensitivity * 4 / 3;
			} else {
				checkDb = Setting.mMICSensitivity;
			}
			if (mCurAudioDb > checkDb) {
				if (mSpeechMSec_CurrCount > 0) {
					mSpeechMSec_CurrCount--;
				}
			} else {
				if (mSpeechMSec_CurrCount < mSpeechMSec_NeedCount) {
					mSpeechMSec_CurrCount++;
				}
				mInSpeechDelay = 0;
			}
		}
	}
	
	/**
	 * Closing frames: the eighth talk image, then the ninth three times.
	 */
	void addEndActionFiles(){
		mActionFiles.add(mTalkBitmaps[7]);
		for (int i=0;i<3;i++){
			mActionFiles.add(mTalkBitmaps[8]);	
		}
	}

	/**
	 * Ignores db and cycles 002, 003, 004, 003 across calls, continuing where the last take left
	 * off.
	 */
	void setFrameAnimationBitmap(int db) {
		mActionFiles.add(mTalkLoopBitmaps[mTalkLoopIndex]);
		mTalkLoopIndex = (mTalkLoopIndex + 1) % mTalkLoopBitmaps.length;
	}

	long mPrevFrameTick;

	/**
	 * Runs for live reads from doRecording() and once for the replayed pre-roll from
	 * setListeningState(true).
	 */
	void processRecordData(short[] adata, int dataLen) {
		if (adata == null || dataLen == 0)
			return;

		onGotAudioData(adata, dataLen);

		// With no speech under way, any pre-roll is stale.
		if ((mSpeechMSec_CurrCount <= 0) && mTmpBuffer.hasArray()) {
			clearTempBuffer();
		}

		// A count between 0 and the needed value leaves the listening state as it is.
		if (mSpeechMSec_CurrCount >= mSpeechMSec_NeedCount) {
			setListeningState(true);
		} else if (mSpeechMSec_CurrCount == 0) {
			setListeningState(false);
		}

		if ((dataLen > 0) && mListening.get()) {
			// Caps a take at 1024000 samples, below the buffer's 1024*1024 capacity.
			if (mAudioBuffer.position() >= (1024000)) {
				// Counts as ten quiet reads, so the take ends now
				mInSpeechDelay = 10;
				setListeningState(false);
			} else {
				long tick = System.currentTimeMillis();
				// Adds at most one animation frame per Animating.FRAME_MSEC, however many reads
				// arrive.
				if ((tick - mPrevFrameTick) >= Animating.FRAME_MSEC) {
					mPrevFrameTick = tick;
					setFrameAnimationBitmap(mCurAudioDb);
				}
				mAudioBuffer.put(adata, 0, dataLen);
			}
		}
	}

	void doRecording() {
		// A negative result, which is an error code, skips the read.
		mAudioDataLen = mAudioRecord.read(mAudioData, 0, mAudioData.length);
		if ((mAudioDataLen >= 0)) {
			// A pause set during the blocking read discards that read.
			if (mPaused.get())
				return;
			processRecordData(mAudioData, mAudioDataLen);
			// Only pre-roll is kept here, from the first loud read until listening starts; kept
			// after processing, so the read that starts listening is not replayed and then added.
			if ((mSpeechMSec_CurrCount > 0) && (!mListening.get())) {
				// A full pre-roll starts over, dropping the older noise
				if (mTmpBuffer.remaining() < mAudioDataLen)
					clearTempBuffer();
				mTmpBuffer.put(mAudioData, 0, mAudioDataLen);
			}
		}
	}

	/**
	 * Averages |20*log10(|x|/32768)| over all read samples; zero samples add nothing but still
	 * count in the divisor. For example, every sample at 3277 gives about 20.
	 */
	public static int calcAudioAvgDb(short[] buf, int read) {
		double sum = 0;
		for (int i = 0; i < read; i++) {
			if (buf[i] != 0) {
				double ref = 32768.0;
				double fVal = Math.abs(20.0 * Math.log10(Math.abs(buf[i] / ref)));
				sum += fVal;
			}
		}
		return (int) (sum / read);
	}

	void LogMsg(String str) {
		Log.d(str);
	}
}
