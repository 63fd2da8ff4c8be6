package com.brivatro.crouchingpanda;

import android.media.AudioRecord;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.function.IntUnaryOperator;

/**
 * The host made phone-like for the tests: a microphone with a phone's small buffer that reads in
 * real time, and AudioTrack.write(short[]) reaching the track.
 */
public class HostShadows {
	/**
	 * Replaces Robolectric's AudioRecord shadow (a final class): its 5512-byte minimum buffer
	 * gives Recording a needed count of 0, and its reads return at once.
	 */
	@Implements(AudioRecord.class)
	public static class Mic {
		// Sample n -> value; low noise by default (pure zeros count as loud)
		static volatile IntUnaryOperator sMic = n -> 20 + n % 7;
		/**
		 * The count of samples read by every mic; tests watch it grow to tell that the microphone
		 * is open.
		 */
		static long sSample;
		@RealObject
		AudioRecord mRecord;

		@Implementation
		protected static int getMinBufferSize(int rate, int channelConfig, int format) {
			return 2048;
		}

		@Implementation
		protected int native_start(int syncEvent, int sessionId) {
			// 0 is success, so startRecording reaches the recording state that reads check for.
			return 0;
		}

		@Implementation
		protected int native_read_in_short_array(short[] data, int off, int size, boolean blocking) {
			// A microphone not started hears nothing
			if (mRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
				size = 0;
			for (int i = 0; i < size; i++)
				data[off + i] = (short)sMic.applyAsInt((int)sSample++);
			// A read lasts as long as its samples would at 11025 Hz: 1024 samples sleep 92 ms. An
			// empty read waits as long, so a stopped mic does not spin.
			Utils.Sleep(Math.max(size, 1024) * 1000L / 11025);
			return size;
		}
	}

	/**
	 * A track that plays in real time, as a phone's write blocks while the sound plays; and
	 * write(short[]) reaching it (4.18.1 has no shadow for native_write_short).
	 */
	@Implements(AudioTrack.class)
	public static class ShortTrack extends ShadowAudioTrack {
		long mStart;
		long mBytes;

		@Implementation
		protected int native_write_byte(byte[] data, int off, int size, int format, boolean blocking) {
			// All the app's sound is 11025 Hz 16-bit mono: 22050 bytes a second
			if (mStart == 0)
				mStart = System.currentTimeMillis();
			mBytes += size;
			// Sleeps until the bytes written so far would have played: after 44100 bytes, that is
			// 2000 ms after the first write.
			long wait = mStart + mBytes * 1000 / 22050 - System.currentTimeMillis();
			if (wait > 0)
				Utils.Sleep(wait);
			return super.native_write_byte(data, off, size, format, blocking);
		}

		@Implementation
		protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
			byte[] bytes = new byte[size * 2];
			for (int i = 0; i < size; i++) {
				// The low byte goes first, the order of 16-bit PCM in the wav files.
				bytes[2 * i] = (byte)data[off + i];
				bytes[2 * i + 1] = (byte)(data[off + i] >> 8);
			}
			// The bytes written are turned back into samples: 4096 bytes are 2048 samples.
			return native_write_byte(bytes, 0, bytes.length, format, blocking) / 2;
		}
	}
}
