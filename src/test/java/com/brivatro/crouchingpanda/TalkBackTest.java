package com.brivatro.crouchingpanda;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkBackTest extends PandaBase {
	/** The microphone hears a loud 440 Hz tone for about a second, then low noise again. */
	static void say() {
		final long start = HostShadows.Mic.sSample;
		HostShadows.Mic.sMic = n -> n - start < 11025 ? (int)(16000 * Math.sin(2 * Math.PI * 440 * (n - start) / 11025)) : 20 + n % 7;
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
		int from = first + (last - first) / 4, to = last - (last - first) / 4, ups = 0;
		for (int i = from + 1; i < to; i++)
			if (s[i - 1] < 0 && s[i] >= 0)
				ups++;
		return ups * 11025.0 / (to - from);
	}

	@Test
	public void pandaListensThenRepeatsPitchedUpThenListensAgain() throws Exception {
		int listen = colourOf("Listen"), talk = colourOf("Talk");
		say();
		assertTrue("listen frames", waitFor(() -> colour(main) == listen, 3000));
		synchronized (tracks) {
			tracks.clear();
		}
		assertTrue("talk frames", waitFor(() -> colour(main) == talk, 4000));
		waitFor(() -> Main.mEngine.isIdleTime(), 4000);
		byte[] repeat = written().get(0);
		// About 0.9 s of tone: 6 semitones up and 16 % faster (SoundTouch's settings), 440 * 1.414 * 1.16
		assertEquals(722, pitch(repeat), 20);
		assertTrue(repeat.length > 22050 * 0.7);

		say();
		assertTrue("listening again", waitFor(() -> colour(main) == listen, 3000));
	}
}
