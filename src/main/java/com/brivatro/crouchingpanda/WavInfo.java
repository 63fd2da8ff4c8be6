package com.brivatro.crouchingpanda;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavInfo {
	public int bits;
	public int channels;
	public int rate;
	public int dataSize;
	public int format;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("WaveInfo: format=").append(format)
			.append(",channels=").append(channels)
			.append(",rate=").append(rate)
			.append(",bits=").append(bits)
			.append(",dataSize=").append(dataSize);
		return sb.toString();
	}
	
	/**
	 * Parses a canonical 44-byte header as little-endian: format, channels and rate start at
	 * offset 20, bits at 34, then chunks are skipped until the data chunk; a stream that ends first
	 * throws EOFException.
	 */
	public static WavInfo read(InputStream is)
			throws IOException {
		WavInfo wavData = new WavInfo();
		// Reads and skips in full, though the stream may return or skip less at a time
		DataInputStream in = new DataInputStream(is);

		ByteBuffer header = ByteBuffer.allocate(44);
		header.order(ByteOrder.LITTLE_ENDIAN);

		in.readFully(header.array(), header.arrayOffset(), header.capacity());

		((Buffer) header).rewind();

		((Buffer) header).position(header.position() + 20);
		wavData.format = header.getShort();
		wavData.channels = header.getShort();
		wavData.rate = header.getInt();

		((Buffer) header).position(header.position() + 6);
		wavData.bits = header.getShort();

		int chunkID = header.getInt();
		// Each non-data chunk is skipped by its declared size, with RIFF's pad byte after an odd
		// size, and the next 8 bytes are read as a chunk id and size; the loop ends when a data
		// chunk is found, or readFully throws at the end of the stream.
		while (chunkID != 0x61746164) { // 'data'
			int chunkSize = header.getInt();
			in.skipBytes(chunkSize + (chunkSize & 1));

			((Buffer) header).rewind();
			in.readFully(header.array(), header.arrayOffset(), 8);
			((Buffer) header).rewind();
			chunkID = header.getInt();
		}
		wavData.dataSize = header.getInt();
		return wavData;
	}
}
