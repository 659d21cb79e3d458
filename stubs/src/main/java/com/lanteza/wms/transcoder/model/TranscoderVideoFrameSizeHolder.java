// Stand-in for the host's class TranscoderVideoFrameSizeHolder: the frame size a transcoder output actually has.
package com.lanteza.wms.transcoder.model;

public class TranscoderVideoFrameSizeHolder
{
	private final long actualWidth;
	private final long actualHeight;

	public TranscoderVideoFrameSizeHolder(long actualWidth, long actualHeight)
	{
		this.actualWidth = actualWidth;
		this.actualHeight = actualHeight;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}
}
