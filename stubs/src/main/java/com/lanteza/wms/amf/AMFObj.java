// Stand-in for the host's class AMFObj: the state of one RTMP chunk stream (id, last header fields, absolute timecode).
package com.lanteza.wms.amf;

public class AMFObj
{
	private int id;
	private boolean isNew = true;
	private long absTimecode = 0;
	private long timecode = 0;
	private boolean lastSentAbsTimecode = false;
	private int size = 0;
	private int type = 0;
	private int src = 0;

	public AMFObj(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}
}
