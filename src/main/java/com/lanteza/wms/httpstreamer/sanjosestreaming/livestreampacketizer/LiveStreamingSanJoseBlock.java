/*
 * Holds a byte range (array, offset, length) for IHTTPStreamerBlock; the array is kept by
 * reference, so later changes to it show up in the range.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerBlock;

public class LiveStreamingSanJoseBlock implements IHTTPStreamerBlock
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	@Override
	public byte[] getBuffer()
	{
		return buffer;
	}

	@Override
	public int getOffset()
	{
		return offset;
	}

	@Override
	public int getLen()
	{
		return len;
	}
}
