package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

// one repeater item as it goes out: a header part and an optional data part, sent as one packet
public class SanJoseRepeaterHolderSerialized
{
	/**
	 * These fields are package-private and have no setters, so code in this package fills them in
	 * directly.
	 */
	byte[] header = null;
	int hoffset = 0;
	int hlen = 0;
	byte[] data = null;
	int doffset = 0;
	int dlen = 0;
	long timecode = 0;
	int type = 0;

	public SanJoseRepeaterHolderSerialized()
	{
	}

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}
}
