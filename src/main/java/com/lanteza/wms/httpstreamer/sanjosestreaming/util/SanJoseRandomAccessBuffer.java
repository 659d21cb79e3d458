/*
 * Builds a byte sequence in memory. Writes go at filePointer, which the shown methods only ever
 * advance; length tracks the furthest byte written; and the array at least doubles when it runs
 * out. writeAtomSize goes back to patch a box's 4-byte size once the box content has been written
 * after that position, so it must follow the content. close blocks further writes and patches,
 * while toArray still works.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import java.io.IOException;

// growable in-memory buffer written like a RandomAccessFile
public class SanJoseRandomAccessBuffer
{
	/**
	 * Capacity can exceed length; bytes past length are never returned.
	 */
	private byte[] buffer = null;
	private int length = 0;
	private int filePointer = 0;
	private boolean closed = false;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		// A zero or negative size falls back to 256 bytes.
		buffer = new byte[initialSize > 0 ? initialSize : 256];
	}

	public long getFilePointer()
	{
		return filePointer;
	}

	public void write(int b) throws IOException
	{
		ensureCapacity(filePointer + 1);
		buffer[filePointer++] = (byte)b;
		if (filePointer > length)
			length = filePointer;
	}

	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		ensureCapacity(filePointer + len);
		System.arraycopy(b, off, buffer, filePointer, len);
		filePointer += len;
		if (filePointer > length)
			length = filePointer;
	}

	// writes at pos the 4-byte big-endian size of the box that starts at pos and runs to the end of the buffer
	public void writeAtomSize(long pos) throws IOException
	{
		if (closed)
			throw new IOException("buffer closed");
		int start = (int)pos;
		// All four size bytes must lie inside the written data: with length 20, pos 16 passes and
		// pos 17 throws.
		if (start < 0 || start + 4 > length)
			throw new IOException("atom position out of range: " + pos);
		// Counts from pos to the current end, including the 4 size bytes; a box at 8 with length
		// 40 gets 32.
		int size = length - start;
		buffer[start] = (byte)(size >> 24);
		buffer[start + 1] = (byte)(size >> 16);
		buffer[start + 2] = (byte)(size >> 8);
		buffer[start + 3] = (byte)size;
	}

	public void close()
	{
		closed = true;
	}

	public byte[] toArray()
	{
		// Returns a copy of exactly length bytes, never the spare capacity.
		byte[] data = new byte[length];
		System.arraycopy(buffer, 0, data, 0, length);
		return data;
	}

	private void ensureCapacity(int needed) throws IOException
	{
		if (closed)
			throw new IOException("buffer closed");
		if (needed > buffer.length)
		{
			// Doubling keeps many small writes cheap, and a larger need jumps straight to it; for
			// example, capacity 256 and need 600 give 600.
			int newSize = buffer.length * 2;
			if (newSize < needed)
				newSize = needed;
			byte[] newBuffer = new byte[newSize];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}
}
