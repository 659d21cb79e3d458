// Stand-in for the host's class PlaylistSeekResult: where in a stream a seek landed.
package com.lanteza.wms.stream;

public class PlaylistSeekResult
{
	private long streamPos;

	public PlaylistSeekResult(long streamPos)
	{
		this.streamPos = streamPos;
	}

	public long getStreamPos()
	{
		return streamPos;
	}
}
