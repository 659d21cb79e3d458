// Stand-in for the host's class LiveStreamTranscoder: the transcoder of a stream; here it knows the source frame rate.
package com.lanteza.wms.transcoder.model;

public class LiveStreamTranscoder
{
	private double sourceStreamFrameRate = 0;

	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}
}
