/*
 * Holds a recorded session as a timeline of video frames (a background resource id plus an asset
 * image path) and audio clips, each stamped with a millisecond tick, and uses it in three ways.
 * Playback starts a video thread and an audio thread that meet on a two-count latch, then pace
 * themselves against the wall clock from mFirstFrameTick. The video side posts background changes
 * and decoded images to PlayVideo, and fills gaps longer than two frames with a fixed blink image.
 * Export walks the same timeline into an AVIMaker, padding video gaps with that image and audio
 * gaps with silence. A binary form with the settings and relative ticks is saved and loaded
 * through data streams.
 */
package com.brivatro.crouchingpanda;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoFile {
	/**
	 * Fixed size that mergeBitmap scales every image to, separate from mVideoWidth and
	 * mVideoHeight passed to AVIMaker.
	 */
	static final int VIDEO_WIDTH = 213;
	static final int VIDEO_HEIGHT = 319;
	
	/**
	 * Export target; innerMakeVideoFile deletes any existing file here before writing.
	 */
	public static String RECORD_SAVE_FILEPATH = Environment.getExternalStorageDirectory() + "/CrouchingPandaRec.avi";
	
	/**
	 * One image on the timeline: mBackgroundId goes to decodeResource and the background message,
	 * and mActionFile is an asset path opened through AssetManager.
	 */
	public static class VideoFrame {
		int mBackgroundId;
		String mActionFile;
		long mTick;
		
		VideoFrame(int backGroundId, String actionFile, long tick) {
			mBackgroundId = backGroundId;
			mActionFile = actionFile;
			mTick = tick;
		}
	};
	
	/**
	 * One clip, held as either bytes or shorts; each constructor fills only one of the two arrays.
	 */
	public static class AudioFrame {
		byte[] mByteData = null;
		short[] mShortData = null;
		long mTick;
		
		AudioFrame() {
		}
		
		AudioFrame(byte[] data, int byteOff, int byteLen, long tick) {
			mTick = tick;
			// If allocation fails the array stays null and the clip counts as empty; if only the
			// copy fails, the array stays allocated but zero-filled.
			try {
				mByteData = new byte[byteLen];
				System.arraycopy(data, byteOff, mByteData, 0, byteLen);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		
		AudioFrame(short[] data, int shortOff, int shortLen, long tick) {
			mTick = tick;
			try {
				mShortData = new short[shortLen];
				System.arraycopy(data, shortOff, mShortData, 0, shortLen);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Shorts count two bytes each, so 1000 shorts give 2000; export and save use this for
		 * buffer sizing, duration and stored length.
		 */
		int byteLength() {
			if (mByteData != null)
				return mByteData.length;
			else if (mShortData != null)
				return mShortData.length * 2;
			else 
				return 0;
		}
	};
	
	/**
	 * Set to true by loadUploadFile.
	 */
	boolean mIsDownloadFile = false;
	ArrayList<VideoFrame> mFrames = new ArrayList<VideoFrame>();
	ArrayList<AudioFrame> mAudios = new ArrayList<AudioFrame>();

	int mVersion = 1;
	int mVideoWidth = VIDEO_WIDTH;
	int mVideoHeight = VIDEO_HEIGHT;
	/**
	 * At 12 frames per second each frame lasts (long)(1000.0 / 12) = 83 ms in playback and export.
	 */
	double mVideoFrameRate = 12;
	int mAudioSampleRate = 11025;
	int mAudioNumChannels = 1;
	int mAudioBitsPerSample = 16;
	/**
	 * Timeline bounds in milliseconds; playback and export run from the first to the last, and a
	 * saved file stores them as 0 and the span.
	 */
	long mFirstFrameTick = 0;
	long mLastFrameTick = 0;
	
	public VideoFile() {
	}
	
	public VideoFile(int videoWidth, int videoHeight, double videoFrameRate, int audioSampleRate, int audioNumChannels, int audioBitsPerSample) {
		super();
		mVideoWidth = videoWidth;
		mVideoHeight = videoHeight;
		mVideoFrameRate = videoFrameRate;
		mAudioSampleRate = audioSampleRate;
		mAudioNumChannels = audioNumChannels;
		mAudioBitsPerSample = audioBitsPerSample;
	}
	
	public void addFrame(int backGroundId, String actionFile, long tick) {
		mFrames.add(new VideoFrame(backGroundId, actionFile, tick));
	}
	
	public void addAudio(byte[] data, int off, int len, long tick) {
		mAudios.add(new AudioFrame(data, off, len, tick));
	}

	public void addAudio(short[] data, int off, int len, long tick) {
		mAudios.add(new AudioFrame(data, off, len, tick));
	}

	/**
	 * Draws bmp2 over bmp1, both scaled to the video size.
	 */
	public static Bitmap mergeBitmap(Bitmap bmp1, Bitmap bmp2) {
		// The config comes from bmp1; both images are stretched over the whole target, and bmp2 is
		// drawn second so it covers bmp1 where opaque.
		Bitmap bmOverlay = Bitmap.createBitmap(VIDEO_WIDTH, VIDEO_HEIGHT, bmp1.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		Rect destRect = new Rect(0, 0, VIDEO_WIDTH, VIDEO_HEIGHT);
		Rect bmp1rect = new Rect(0, 0, bmp1.getWidth(), bmp1.getHeight());
		canvas.drawBitmap(bmp1, bmp1rect, destRect, null);
		Rect bmp2rect = new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight());
		canvas.drawBitmap(bmp2, bmp2rect, destRect, null);
		return bmOverlay;
    }
	
	/**
	 * Silence block built on the first fillIdleAudio call; mEmptyAudioDataMSec is how long it
	 * plays.
	 */
	boolean mInitEmptyAudioData = false;
	byte[] mEmptyAudioData;
	long mEmptyAudioDataMSec;
	
	Thread mPlayingThread;
	/**
	 * Cleared by stopPlaying to end playback; the loops check them between frames, sleeps and
	 * 512-unit writes.
	 */
	AtomicBoolean mPlayingVideo = new AtomicBoolean(false);
	AtomicBoolean mPlayingAudio = new AtomicBoolean(false);
	/**
	 * Created by the playing thread before either worker starts, so both countDown calls reach the
	 * same latch.
	 */
	CountDownLatch mPlayingThreadStartSignal;
	
	public void startPlaying() {
		// Recording is paused while playback runs and resumed only after both worker threads have
		// ended.
		Recording.getInstance().pause();
		mPlayingVideo.set(true);
		mPlayingAudio.set(true);
		mPlayingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				mPlayingThreadStartSignal = new CountDownLatch(2);
				Thread videoThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							innerPlayVideo();
						} catch (Exception e) {
							e.printStackTrace();
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
					}
				});
				Thread audioThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							innerPlayAudio();
						} catch (Exception e) {
							e.printStackTrace();
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
					}
				});
				audioThread.start();
				videoThread.start();
				try {
					// Both workers are joined before the flags are cleared and the finish message
					// is sent, whether playback ran out or was stopped.
					videoThread.join();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				try {
					audioThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mPlayingVideo.set(false);
				mPlayingAudio.set(false);
				Main.mEngine.mPlayingRecordedVideo.set(false);
				Recording.getInstance().resume();
				Message.obtain(PlayVideo.mThis.mHandler, PlayVideo.MESSAGE_PLAY_FINISHED).sendToTarget();
			}
		});
		// Set before the thread starts, so the flag is already true when startPlaying returns.
		Main.mEngine.mPlayingRecordedVideo.set(true);
		mPlayingThread.start();
	}

	/**
	 * Blocks the caller until the outer thread ends, which in turn waits for a pending sleep or
	 * audio write in either worker.
	 */
	public void stopPlaying() {
		mPlayingVideo.set(false);
		mPlayingAudio.set(false);
		if (mPlayingThread != null) {
			try {
				mPlayingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mPlayingThread = null;
		}
	}
	
	/**
	 * Decodes one asset image and hands it to PlayVideo; on any failure the error is printed and
	 * that frame is not shown.
	 */
	void innerDrawBitmap(String action) {
		AssetManager am = Main.mThis.getAssets();
		try {
			InputStream is = am.open(action);
			Bitmap bmpFore = BitmapFactory.decodeStream(is);
			is.close();
			PlayVideo.mThis.postDrawBitmap(bmpFore);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
	
	void innerPlayVideo() {
		int curBackgroundId = -1;
		long frameMsec = (long)(1000.0 / mVideoFrameRate);
		int curIdx = 0;
		// Neither worker starts its clock until both have counted down, so video and audio share
		// nearly the same start time.
		mPlayingThreadStartSignal.countDown();
		try {
			mPlayingThreadStartSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		long curTick = mFirstFrameTick;
		long startTick = System.currentTimeMillis();
		// Maps the wall clock onto the timeline: curTick = now - startMsecTick, which equals
		// mFirstFrameTick at the start.
		long startMsecTick = startTick - curTick;
		// Ends at mLastFrameTick, when frames run out, or on stop.
		while (curTick < mLastFrameTick && curIdx < mFrames.size() && mPlayingVideo.get()) {
			VideoFrame frame = mFrames.get(curIdx);
			// A frame more than two frame times ahead is a gap: with curTick 1000, frame at 1500
			// and 83 ms, 500 > 166, so (500)/83 = 6 blink images are drawn, each padded to 83 ms.
			if (curTick + 2 * frameMsec < frame.mTick) {
				long fillIdx = 0;
				while (mPlayingVideo.get() && fillIdx < (frame.mTick - curTick) / frameMsec) {
					fillIdx++;
					long innerStart = System.currentTimeMillis();
						innerDrawBitmap("Panda/Blink/001.png");
					long thisDuration = System.currentTimeMillis() - innerStart;
					if (thisDuration < frameMsec)
						Utils.Sleep(frameMsec - thisDuration);
				}
				startTick = System.currentTimeMillis();
				// The fill loop takes its own time, so the timeline position is read again from
				// the clock.
				curTick = startTick - startMsecTick;
			}
			// A frame is due once it is less than one frame time ahead: at curTick 1420, 1420 + 83
			// = 1503 > 1500, so the frame at 1500 is drawn; otherwise the loop sleeps 1 ms and
			// rereads the clock.
			if (curTick + frameMsec > frame.mTick) {
				// The background message goes out only when the id changes.
				if (curBackgroundId != frame.mBackgroundId) {
					curBackgroundId = frame.mBackgroundId;
					Message.obtain(PlayVideo.mThis.mHandler, 
    						PlayVideo.MESSAGE_CHANGE_BACKGROUND, curBackgroundId, 0).sendToTarget();

				}
				curIdx++;
				innerDrawBitmap(frame.mActionFile);
			}
			else
				Utils.Sleep(1);
			curTick = System.currentTimeMillis() - startMsecTick;
		}
		// After the last frame, blink images pad playback out to mLastFrameTick by the same rule
		// as inner gaps.
		if (curTick + 2 * frameMsec < mLastFrameTick) {
			long fillIdx = 0;
			while (mPlayingVideo.get() && fillIdx < (mLastFrameTick - curTick) / frameMsec) {
				fillIdx++;
				long innerStart = System.currentTimeMillis();
					innerDrawBitmap("Panda/Blink/001.png");
				long thisDuration = System.currentTimeMillis() - innerStart;
				if (thisDuration < frameMsec)
					Utils.Sleep(frameMsec - thisDuration);
			}
		}
	}
	
	void innerPlayAudio() {
        // Only 16 selects 16-bit PCM and any other value 8-bit; likewise only 1 channel is mono,
        // anything else stereo.
        int audioFormat = (mAudioBitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
        int channelFormat = (mAudioNumChannels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO);
        mPlayingThreadStartSignal.countDown();
        
		try {
			mPlayingThreadStartSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        long curTick = mFirstFrameTick;
		long startTick = System.currentTimeMillis();
		long startMsecTick = startTick - curTick;
		int curIdx = 0;
		while (mPlayingAudio.get() && curIdx < mAudios.size()) {
		   AudioFrame frame = mAudios.get(curIdx);
			// Polls every millisecond until the clip's tick is reached.
			if (curTick < frame.mTick) {
			   Utils.Sleep(1);
			   curTick = System.currentTimeMillis() - startMsecTick;
			   continue;
			}
			curIdx++;
			// A new AudioTrack is built per clip; if construction throws, the clip is skipped,
			// since curIdx has already moved past it.
			AudioTrack audioTrack = null;
	        try {
		        int size = AudioTrack.getMinBufferSize(mAudioSampleRate, channelFormat, audioFormat);
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioSampleRate, channelFormat, 
						audioFormat, size, AudioTrack.MODE_STREAM);
	        } catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			// In stream mode write blocks, so each clip plays at its own speed; 512 units per call
			// lets a stop take effect between chunks.
			audioTrack.play();
			if (frame.mByteData != null) {
				int pos = 0;
				while (mPlayingAudio.get() && pos < frame.mByteData.length) {
					int len = Math.min(512, frame.mByteData.length - pos);
					audioTrack.write(frame.mByteData, pos, len);
					pos += len;
				}
			}
			else if (frame.mShortData != null) {
				int pos = 0;
				while (mPlayingAudio.get() && pos < frame.mShortData.length) {
					int len = Math.min(512, frame.mShortData.length - pos);
					audioTrack.write(frame.mShortData, pos, len);
					pos += len;
				}
			}
			audioTrack.stop();
			audioTrack.release();
			// Writing takes real time, so the position is reread before the next clip is checked.
			curTick = System.currentTimeMillis() - startMsecTick;
		}
	}

    /**
     * Encodes one merged blink image once and adds it (curTick - startTick) / frameMsec times:
     * from 1083 to 1500 at 83 ms that is 5 copies; a null encoding adds none.
     */
    private void fillIdleVideo(AVIMaker maker, long startTick, long curTick, long frameMsec, Bitmap bmpBack) throws Exception {
    	AssetManager am = Main.mThis.getAssets();
		try {
			InputStream is;
			is = am.open("Panda/Blink/001.png");
			Bitmap bmpFore = BitmapFactory.decodeStream(is);
			is.close();
			Bitmap bmpMerge = mergeBitmap(bmpBack, bmpFore);
			byte[] bitmap = AVIMaker.bitmapToBytes(bmpMerge);
			if (bitmap != null) {
				for (int i = 0; i < (curTick - startTick) / frameMsec; i++) {
					maker.addImage(bitmap);
				}
			}
			bitmap = null;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
    }

    private void fillIdleAudio(ByteBuffer audioBuffer, long startTick, long curTick) throws Exception {
		if (!mInitEmptyAudioData) {
			mEmptyAudioData = new byte[4096];
			Arrays.fill(mEmptyAudioData, (byte)0);
			// With 16 bits at 11025 Hz the block lasts 4096 / 2 / 11025 * 1000 = 185 ms after
			// truncation.
			mEmptyAudioDataMSec = (long)((double)mEmptyAudioData.length / (mAudioBitsPerSample / 8) / mAudioSampleRate * 1000);
			mInitEmptyAudioData = true;
		}
		// Whole blocks are added while the gap is at least a block long, then one part block: a
		// 400 ms gap gives two blocks (370 ms), and the last 30 ms gives 0.03 * 11025 * 2 = 661
		// bytes, rounded up to an even 662.
		while (startTick < curTick) {
			long pass_msec = curTick - startTick;
			if (pass_msec >= mEmptyAudioDataMSec) {
				audioBuffer.put(mEmptyAudioData, 0, mEmptyAudioData.length);
				startTick += mEmptyAudioDataMSec;
				continue;
			}
			double pass_sec = (double)pass_msec / 1000;
			int pass_bytes = (int)(pass_sec * mAudioSampleRate * (mAudioBitsPerSample / 8));
			if (pass_bytes % 2 != 0)
				pass_bytes++;
			audioBuffer.put(mEmptyAudioData, 0, pass_bytes);
			break;
		}
    }
    
	/**
	 * Runs the export off the calling thread, then hides the progress dialog and either sends
	 * nextMessage to Main's handler or shows the storage failure text.
	 */
	public void makeVideoFile(final int nextMessage) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean made = false;
				try {
					made = innerMakeVideoFile();
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				Main.mThis.postHideProgressDialog();
				// The next step takes the file only once it is made
				if (made)
					Message.obtain(Main.mThis.mHandler, nextMessage).sendToTarget();
				else
					Main.mThis.postShowMessageBox(Main.mThis.getResources().getString(
							R.string.access_storage_fail));
			}
		}).start();
	}
	
	/**
	 * Builds the AVI in two passes over the same timeline: all video frames first, then the whole
	 * audio track collected into one buffer and added at once. False when the file could not be
	 * made.
	 */
	public boolean innerMakeVideoFile() {
		File file = new File(RECORD_SAVE_FILEPATH);
		if (file.exists())
			file.delete();
    	AssetManager am = Main.mThis.getAssets();
		int curBackgroundId = -1;
		Bitmap bmpBack = null;
		long frameMsec = (long)(1000.0 / mVideoFrameRate);
		long curTick = mFirstFrameTick;

		AVIMaker maker = null;
		try {
			maker = new AVIMaker(file, mVideoWidth, mVideoHeight, mVideoFrameRate
					, mAudioSampleRate, mAudioNumChannels, mAudioBitsPerSample);
			long startTick = mFirstFrameTick;
			for (int i = 0; i < mFrames.size(); i++) {
				curTick = mFrames.get(i).mTick;
				// A background is decoded only when the id changes, and reused for later frames
				// and gap fills.
				if (curBackgroundId != mFrames.get(i).mBackgroundId) {
					curBackgroundId = mFrames.get(i).mBackgroundId;
					bmpBack = BitmapFactory.decodeResource(
	            			Main.mThis.getResources(), curBackgroundId);
				}
				if (startTick + 2 * frameMsec < curTick) {
					fillIdleVideo(maker, startTick, curTick, frameMsec, bmpBack);
				}
				// startTick becomes the end of this frame: a frame at 1000 ends at 1083, so a next
				// frame at 1500 passes 1083 + 166 < 1500 and gets 5 fill images.
				startTick = curTick + frameMsec;
				// A frame that fails to load is left out while export goes on.
				try {
					InputStream is;
					is = am.open(mFrames.get(i).mActionFile);
					Bitmap bmpFore = BitmapFactory.decodeStream(is);
					is.close();
					Bitmap bmpMerge = mergeBitmap(bmpBack, bmpFore);
					maker.addImage(bmpMerge);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			if (startTick + 2 * frameMsec < mLastFrameTick) {
				fillIdleVideo(maker, startTick, mLastFrameTick, frameMsec, bmpBack);
			}
			
			// Audio is collected in one buffer, sized for every sound and the silence that
			// fillIdleAudio adds: a 4096-byte block per block time of the timeline, and a part
			// block for each gap.
			int audioBytes = 0;
			for (AudioFrame audio : mAudios)
				audioBytes += audio.byteLength();
			long blockMSec = (long)(4096.0 / (mAudioBitsPerSample / 8) / mAudioSampleRate * 1000);
			// With a 10000 ms span, 185 ms blocks and 3 clips this is (54 + 3 + 1) * 4096 = 237568
			// bytes beyond the clip data.
			audioBytes += (int)((mLastFrameTick - mFirstFrameTick) / blockMSec + mAudios.size() + 1) * 4096;
			ByteBuffer audioBuffer = ByteBuffer.allocate(audioBytes);
			startTick = mFirstFrameTick;
			for (int i = 0; i < mAudios.size(); i++) {
				curTick = mAudios.get(i).mTick;
				if (startTick < curTick)
					fillIdleAudio(audioBuffer, startTick, curTick);
				long frameDuration = mAudios.get(i).byteLength();
				// Clip length from its bytes: 22050 bytes at 16 bits and 11025 Hz is 1000 ms, so
				// silence resumes 1000 ms after its tick; a clip reaching past the next tick adds
				// no silence.
				long thisDuration = (long)((double)frameDuration / (mAudioBitsPerSample / 8) 
						/ mAudioSampleRate * 1000);
				startTick = curTick + thisDuration;

				if (mAudios.get(i).mByteData != null)
					audioBuffer.put(mAudios.get(i).mByteData, 0, mAudios.get(i).mByteData.length);
				else if (mAudios.get(i).mShortData != null) {
					byte[] buffer;
					try {
						// If this buffer can't be allocated, no further clips are added, but
						// export still goes on.
						buffer = new byte[mAudios.get(i).mShortData.length * 2];
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						break;
					}
					for (int s_idx = 0; s_idx < mAudios.get(i).mShortData.length; s_idx++) {
						short s = mAudios.get(i).mShortData[s_idx];
						buffer[s_idx * 2 + 1] = (byte)(s >>> 8);
						buffer[s_idx * 2] = (byte)(s & 0xff);
					}
					audioBuffer.put(buffer, 0, buffer.length);
				}
			}
			if (startTick < mLastFrameTick)
				fillIdleAudio(audioBuffer, startTick, mLastFrameTick);
			if (audioBuffer.hasArray()) {
				byte[] outAudio = audioBuffer.array();
				// ByteBuffer.allocate gives a heap buffer with an array; only the bytes up to
				// position were written.
				maker.addAudio(outAudio, 0, audioBuffer.position());
			}
			maker.finishAVI();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception during writing reports failure, after the finally block closes the
			// file.
			return false;
		} finally {
			// The AVI is closed however the writing ends; after finishAVI this does nothing
			if (maker != null) {
				try {
					maker.mFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	void saveUploadFile(File file) throws Exception {
		FileOutputStream os = new FileOutputStream(file);
		DataOutputStream ds = new DataOutputStream(os);
		// The file is closed however the writing ends
		try {
			// Big-endian layout: seven ints of settings, two longs, 16 reserved zero ints, then a
			// counted list of frames and a counted list of clips.
			ds.writeInt(mVersion);
			ds.writeInt(mVideoWidth);
			ds.writeInt(mVideoHeight);
			// The rate is stored truncated, so 12.5 would be written as 12.
			ds.writeInt((int)mVideoFrameRate);
			ds.writeInt(mAudioSampleRate);
			ds.writeInt(mAudioNumChannels);
			ds.writeInt(mAudioBitsPerSample);
			// The first tick is stored as 0 and every tick as an offset from mFirstFrameTick, so a
			// loaded timeline starts at 0.
			ds.writeLong(0);
			ds.writeLong(mLastFrameTick - mFirstFrameTick);
			for (int i = 0; i < 16; i++)
				ds.writeInt(0);
			int frameCnt = mFrames.size();
			ds.writeInt(frameCnt);
			for (VideoFrame frame : mFrames) {
				// Names are encoded with the platform default charset and stored with their byte
				// length.
				byte[] filename = frame.mActionFile.getBytes();
				ds.writeInt(frame.mBackgroundId);
				ds.writeLong(frame.mTick - mFirstFrameTick);
				ds.writeInt(filename.length);
				ds.write(filename);
			}
			int audioCnt = mAudios.size();
			ds.writeInt(audioCnt);
			for (AudioFrame audio : mAudios) {
				ds.writeLong(audio.mTick - mFirstFrameTick);
				ds.writeInt(audio.byteLength());
				if (audio.mByteData != null)
					ds.write(audio.mByteData);
				else if (audio.mShortData != null) {
					byte data[] = new byte[audio.byteLength()];
					for (int i = 0; i < audio.mShortData.length; i++) {
						short s = audio.mShortData[i];
						data[i * 2 + 1] = (byte) (s >>> 8);
						// The low byte goes first, so shorts are stored little-endian even though the
						// rest of the file is big-endian.
						data[i * 2] = (byte)(s & 0xff);
					}
					ds.write(data);
				}
			}
			ds.flush();
			os.flush();
		} finally {
			ds.close();
			os.close();
		}
    }
	
	void loadUploadFile(File file) throws Exception {
		// Reads the layout written by saveUploadFile and appends to the existing frame and clip
		// lists.
		mIsDownloadFile = true;
		long fileLength = file.length();
		FileInputStream is = new FileInputStream(file);
		DataInputStream ds = new DataInputStream(is);
		// The file is closed however the reading ends
		try {
			mVersion = ds.readInt();
			mVideoWidth = ds.readInt();
			mVideoHeight = ds.readInt();
			mVideoFrameRate = ds.readInt();
			mAudioSampleRate = ds.readInt();
			mAudioNumChannels = ds.readInt();
			mAudioBitsPerSample = ds.readInt();
			mFirstFrameTick = ds.readLong();
			mLastFrameTick = ds.readLong();
			// The 16 reserved ints are read and dropped to reach the frame count.
			for (int i = 0; i < 16; i++) {
				@SuppressWarnings("unused")
				int reserved = ds.readInt();
			}
			int frameCnt = ds.readInt();
			for (int i = 0; i < frameCnt; i++) {
				int backgroundId = ds.readInt();
				long tick = ds.readLong();
				int fileNameLength = ds.readInt();
				// A length that is negative or larger than the whole file is rejected before any
				// buffer is allocated for it.
				if (fileNameLength < 0 || fileNameLength > fileLength) {
					throw new IOException("Invalid file name length: " + fileNameLength);
				}
				byte[] fileNameBytes = new byte[fileNameLength];
				ds.readFully(fileNameBytes);
				String filename = new String(fileNameBytes);
				VideoFrame frame = new VideoFrame(backgroundId, filename, tick);
				mFrames.add(frame);
			}
			int audioCnt = ds.readInt();
			for (int i = 0; i < audioCnt; i++) {
				long tick = ds.readLong();
				int audioLength = ds.readInt();
				if (audioLength < 0 || audioLength > fileLength) {
					throw new IOException("Invalid audio length: " + audioLength);
				}
				byte[] audioData = new byte[audioLength];
				ds.readFully(audioData);
				// Clips always load as byte data, in the byte order they were stored in.
				AudioFrame frame = new AudioFrame(audioData, 0, audioLength, tick);
				mAudios.add(frame);
			}
		} finally {
			ds.close();
			is.close();
		}
    }
}
