package com.brivatro.crouchingpanda;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a RIFF AVI file with one MJPEG video stream and one PCM audio stream; chunks go to disk
 * as they are added, and finishAVI appends the idx1 index and patches sizes and counts.
 */
public class AVIMaker {
	static final int JPEG_QUALITY = 85;
	static final int AVIF_HASINDEX = 0x10;
	static final int AVIIF_KEYFRAME = 0x10;

	RandomAccessFile mFile;
	int mBlockAlign;
	int mAudioChunkBytes;
	int mFrameCount = 0;
	long mAudioBytes = 0;
	// 16 bytes per idx1 entry, kept until finishAVI since the index follows the movi list
	ByteArrayOutputStream mIndex = new ByteArrayOutputStream();

	// header fields that are only known at the end
	int mTotalFramesPos;
	int mVideoLengthPos;
	int mAudioLengthPos;
	int mMoviSizePos;
	long mMoviPos;

	public AVIMaker(File file, int width, int height, double frameRate, int sampleRate, int channels, int bitsPerSample) throws IOException {
		// Bytes per sample frame, with bits rounded up to whole bytes: mono 16-bit gives 2, stereo
		// 12-bit gives 4.
		mBlockAlign = channels * ((bitsPerSample + 7) / 8);
		// one second per audio chunk keeps chunks bounded without bloating the index
		mAudioChunkBytes = sampleRate * mBlockAlign;
		// rate/scale in thousandths so a fractional rate such as 29.97 survives
		int scale = 1000;
		// At 12 fps this is 12000 over a scale of 1000; at 29.97 it is 29970.
		int rate = (int)Math.round(frameRate * scale);
		// The uncompressed 24-bit size, used as the suggested buffer size; 320x240 gives 230400.
		int frameBytes = width * height * 3;

		// The whole header before the movi data comes to 326 bytes, so 512 always holds it.
		ByteBuffer h = ByteBuffer.allocate(512);
		h.order(ByteOrder.LITTLE_ENDIAN);
		putFourCC(h, "RIFF");
		// RIFF size, patched in finishAVI.
		h.putInt(0);
		putFourCC(h, "AVI ");
		int hdrlPos = beginList(h, "hdrl");

		putFourCC(h, "avih");
		h.putInt(56);
		// Microseconds per frame: 12 fps gives 83333.
		h.putInt((int)Math.round(1000000.0 / frameRate));
		h.putInt(0);				// max bytes per sec, unknown
		h.putInt(0);				// padding granularity
		h.putInt(AVIF_HASINDEX);
		mTotalFramesPos = h.position();
		h.putInt(0);
		h.putInt(0);				// initial frames
		h.putInt(2);				// streams
		h.putInt(frameBytes);		// suggested buffer size
		h.putInt(width);
		h.putInt(height);
		for (int i = 0; i < 4; i++)
			h.putInt(0);

		int strlPos = beginList(h, "strl");
		putFourCC(h, "strh");
		h.putInt(56);
		putFourCC(h, "vids");
		putFourCC(h, "MJPG");
		h.putInt(0);				// flags
		h.putInt(0);				// priority, language
		h.putInt(0);				// initial frames
		h.putInt(scale);
		h.putInt(rate);
		h.putInt(0);				// start
		mVideoLengthPos = h.position();
		h.putInt(0);
		h.putInt(frameBytes);		// suggested buffer size
		h.putInt(-1);				// quality, default
		h.putInt(0);				// sample size, frames vary
		h.putShort((short)0);
		h.putShort((short)0);
		h.putShort((short)width);
		h.putShort((short)height);
		putFourCC(h, "strf");
		h.putInt(40);
		h.putInt(40);				// BITMAPINFOHEADER size
		h.putInt(width);
		h.putInt(height);
		h.putShort((short)1);		// planes
		h.putShort((short)24);
		putFourCC(h, "MJPG");
		h.putInt(frameBytes);
		h.putInt(0);
		h.putInt(0);
		h.putInt(0);
		h.putInt(0);
		endList(h, strlPos);

		strlPos = beginList(h, "strl");
		putFourCC(h, "strh");
		h.putInt(56);
		putFourCC(h, "auds");
		h.putInt(0);				// no handler for PCM
		h.putInt(0);
		h.putInt(0);
		h.putInt(0);
		// one "sample" is one block, so length counts sample frames
		h.putInt(mBlockAlign);
		h.putInt(sampleRate * mBlockAlign);
		h.putInt(0);
		mAudioLengthPos = h.position();
		h.putInt(0);
		h.putInt(mAudioChunkBytes);
		h.putInt(-1);
		h.putInt(mBlockAlign);
		h.putLong(0);				// frame rectangle, unused for audio
		putFourCC(h, "strf");
		// 18 is the PCM format with its trailing extra-size field, which is kept even.
		h.putInt(18);
		h.putShort((short)1);		// WAVE_FORMAT_PCM
		h.putShort((short)channels);
		h.putInt(sampleRate);
		h.putInt(sampleRate * mBlockAlign);
		h.putShort((short)mBlockAlign);
		h.putShort((short)bitsPerSample);
		h.putShort((short)0);		// no extra format bytes
		endList(h, strlPos);
		endList(h, hdrlPos);

		mMoviSizePos = beginList(h, "movi");
		// idx1 offsets count from the "movi" type fourcc, just after the list size.
		mMoviPos = mMoviSizePos + 4;

		mFile = new RandomAccessFile(file, "rw");
		// Truncates an existing file so no old bytes stay past the new end.
		mFile.setLength(0);
		mFile.write(h.array(), 0, h.position());
	}

	static byte[] bitmapToBytes(Bitmap bmp) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Null when compression fails; addImage(Bitmap) then drops that frame.
		if (!bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os))
			return null;
		return os.toByteArray();
	}

	void addImage(Bitmap bmp) throws IOException {
		byte[] jpeg = bitmapToBytes(bmp);
		if (jpeg != null)
			addImage(jpeg);
	}

	void addImage(byte[] jpeg) throws IOException {
		writeChunk("00dc", jpeg, 0, jpeg.length);
		mFrameCount++;
	}

	/**
	 * Splits audio into chunks of at most one second. At 22050 bytes a second, 50000 bytes go out
	 * as 22050, 22050 and 5900.
	 */
	void addAudio(byte[] data, int offset, int length) throws IOException {
		int end = offset + length;
		while (offset < end) {
			int len = Math.min(mAudioChunkBytes, end - offset);
			writeChunk("01wb", data, offset, len);
			offset += len;
		}
		mAudioBytes += length;
	}

	void finishAVI() throws IOException {
		// idx1 follows movi directly, so this position also ends the movi list.
		long idx1Pos = mFile.getFilePointer();
		byte[] index = mIndex.toByteArray();
		mFile.write(chunkHeader("idx1", index.length));
		mFile.write(index);
		long end = mFile.getFilePointer();

		// The RIFF size leaves out the "RIFF" id and the size field itself.
		patchInt(4, (int)(end - 8));
		// Counts from the "movi" type to the start of idx1.
		patchInt(mMoviSizePos, (int)(idx1Pos - mMoviSizePos - 4));
		patchInt(mTotalFramesPos, mFrameCount);
		patchInt(mVideoLengthPos, mFrameCount);
		// The stream length is in sample frames, not bytes.
		patchInt(mAudioLengthPos, (int)(mAudioBytes / mBlockAlign));
		// After this the maker cannot write again.
		mFile.close();
	}

	private void writeChunk(String id, byte[] data, int offset, int length) throws IOException {
		// Taken before the header, so the index offset points at the chunk id.
		long pos = mFile.getFilePointer();
		mFile.write(chunkHeader(id, length));
		mFile.write(data, offset, length);
		// RIFF chunks start on even offsets; the pad byte is not counted in the chunk size
		if ((length & 1) != 0)
			mFile.write(0);

		ByteBuffer entry = ByteBuffer.allocate(16);
		entry.order(ByteOrder.LITTLE_ENDIAN);
		putFourCC(entry, id);
		// every MJPEG frame and every PCM chunk decodes on its own
		entry.putInt(AVIIF_KEYFRAME);
		entry.putInt((int)(pos - mMoviPos));
		// The unpadded size, matching the chunk header.
		entry.putInt(length);
		mIndex.write(entry.array(), 0, 16);
	}

	private void patchInt(long pos, int value) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(value);
		mFile.seek(pos);
		mFile.write(b.array());
	}

	private static byte[] chunkHeader(String id, int size) {
		ByteBuffer b = ByteBuffer.allocate(8);
		b.order(ByteOrder.LITTLE_ENDIAN);
		putFourCC(b, id);
		b.putInt(size);
		return b.array();
	}

	/**
	 * Writes LIST, a size placeholder and the list type; returns the placeholder's position for
	 * endList.
	 */
	private static int beginList(ByteBuffer b, String type) {
		putFourCC(b, "LIST");
		int sizePos = b.position();
		b.putInt(0);
		putFourCC(b, type);
		return sizePos;
	}

	private static void endList(ByteBuffer b, int sizePos) {
		// A list size counts from the type fourcc to the end, leaving out "LIST" and the size
		// field.
		b.putInt(sizePos, b.position() - sizePos - 4);
	}

	private static void putFourCC(ByteBuffer b, String fourCC) {
		for (int i = 0; i < 4; i++)
			b.put((byte)fourCC.charAt(i));
	}
}
