package com.brivatro.crouchingpanda;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkBackTest extends PandaBase {
	static int tone(long n) {
		// A 440 Hz sine at 11025 samples per second with amplitude 16000; one period is about 25
		// samples.
		return (int)(16000 * Math.sin(2 * Math.PI * 440 * n / 11025));
	}

	/** The microphone hears a loud 440 Hz tone for about a second, then low noise again. */
	static void say() {
		final long start = HostShadows.Mic.sSample;
		// Counted from the current sample, so the tone starts now and lasts 11025 samples (one
		// second), then gives values 20 to 26.
		HostShadows.Mic.sMic = n -> n - start < 11025 ? tone(n - start) : 20 + n % 7;
	}

	/** Frequency of the loud middle of 16-bit little-endian samples, from their upward zero crossings. */
	static double pitch(byte[] pcm) {
		short[] s = new short[pcm.length / 2];
		for (int i = 0; i < s.length; i++)
			s[i] = (short)((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
		int first = -1, last = -1;
		for (int i = 0; i < s.length; i++)
			if (Math.abs(s[i]) > 4000) {
				if (first < 0)
					first = i;
				last = i;
			}
		// Only the middle half of the loud span is measured, skipping its edges. With no sample
		// over 4000, from equals to and the result is NaN.
		int from = first + (last - first) / 4, to = last - (last - first) / 4, ups = 0;
		for (int i = from + 1; i < to; i++)
			if (s[i - 1] < 0 && s[i] >= 0)
				ups++;
		// For example, 722 Hz gives about 65 crossings per 1000 samples.
		return ups * 11025.0 / (to - from);
	}

	@Test
	public void pandaListensThenRepeatsPitchedUpThenListensAgain() throws Exception {
		int listen = colourOf("Listen"), talk = colourOf("Talk");
		say();
		assertTrue("listen frames", waitFor(() -> colour(main) == listen, 3000));
		synchronized (tracks) {
			// Drops earlier sound, so get(0) below is the repeat.
			tracks.clear();
		}
		assertTrue("talk frames", waitFor(() -> colour(main) == talk, 4000));
		waitFor(() -> Main.mEngine.isIdleTime(), 4000);
		byte[] repeat = written().get(0);
		// About 0.9 s of tone: 6 semitones up and 16 % faster (SoundTouch's settings), 440 * 1.414 * 1.16
		assertEquals(722, pitch(repeat), 20);
		// 22050 bytes is one second of 16-bit samples at 11025 Hz, so at least 0.7 s.
		assertTrue(repeat.length > 22050 * 0.7);

		say();
		assertTrue("listening again", waitFor(() -> colour(main) == listen, 3000));
	}

	@Test
	public void aTakeThatFillsTheBufferEndsAndIsRepeated() throws Exception {
		int listen = colourOf("Listen"), talk = colourOf("Talk");
		// Speech that goes on and on
		HostShadows.Mic.sMic = n -> tone(n);
		assertTrue("listen frames", waitFor(() -> colour(main) == listen, 3000));
		// until the take reaches the buffer's stop mark, as after some 90 s of it
		Recording recording = Recording.getInstance();
		recording.mLock.lock();
		// Moved while holding mLock, the same lock the other tests take to change Recording.
		recording.mAudioBuffer.position(1024000);
		recording.mLock.unlock();
		assertTrue("talk frames", waitFor(() -> colour(main) == talk, 3000));
	}

	@Test
	public void noiseThatNeverQuiteStartsATakeLeavesTheMicrophoneListening() throws Exception {
		Recording recording = Recording.getInstance();
		// A phone with shorter reads: three loud reads in a row start a take
		recording.mLock.lock();
		recording.mSpeechMSec_NeedCount = 3;
		recording.mLock.unlock();
		// Noise that rises and falls, read by read (1024 samples): loud twice, then quiet and loud
		// in turn, for some 7 s
		final long start = HostShadows.Mic.sSample / 1024 + 1;
		HostShadows.Mic.sMic = n -> {
			long read = n / 1024 - start;
			// Loud at reads 0, 1, 3, 5 and so on: never three loud reads in a row.
			return read == 0 || read % 2 == 1 ? tone(n) : 20 + n % 7;
		};
		// 75 reads of 1024 samples at 11025 Hz is about 7 s.
		assertTrue(waitFor(() -> HostShadows.Mic.sSample / 1024 > start + 75, 10000));
		int listen = colourOf("Listen");
		say();
		assertTrue("listening", waitFor(() -> colour(main) == listen, 3000));
	}
}
