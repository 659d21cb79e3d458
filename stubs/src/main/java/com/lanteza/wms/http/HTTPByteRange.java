// Stand-in for the host's class HTTPByteRange: the byte range a request asks for (end -1: to the end).
package com.lanteza.wms.http;

public class HTTPByteRange
{
	private long start;
	private long end;

	public HTTPByteRange(long start, long end)
	{
		this.start = start;
		this.end = end;
	}

	public long getStart()
	{
		return start;
	}

	public long getEnd()
	{
		return end;
	}
}
