// Stand-in for the host's class AMFPacket: one media packet (FLV tag type, size, timecode, body bytes).
package com.lanteza.wms.amf;

public class AMFPacket
{
	private int type;
	private int src;
	private int size;
	private long absTimecode = 0;
	private byte[] data;
	private int filled = 0;

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public void addData(byte[] buffer, int offset, int len)
	{
		System.arraycopy(buffer, offset, data, filled, len);
		filled += len;
	}

	public int getType()
	{
		return type;
	}

	public int getSize()
	{
		return size;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getFirstByte()
	{
		return size > 0 ? data[0] & 0xFF : 0;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}
}
