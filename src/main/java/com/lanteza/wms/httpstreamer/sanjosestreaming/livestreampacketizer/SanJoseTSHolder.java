/*
 * Value holder for one media packet's payload as a range of a shared array. Type, codec and
 * timecode are fixed at construction, while duration and key flag are set later.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

// one media packet of a chunk: FLV tag type (8, 9 or 18), codec, payload bytes and timing
public class SanJoseTSHolder
{
	private int type = 0;
	private int codec = -1;
	/**
	 * Kept by reference; offset and len pick the payload out of it.
	 */
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;
	private int duration = 0;
	private boolean key = false;

	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}
}
