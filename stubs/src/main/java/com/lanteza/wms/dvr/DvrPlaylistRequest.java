// Stand-in for the host's class DvrPlaylistRequest: the time window of the recording a player asked for.
package com.lanteza.wms.dvr;

public class DvrPlaylistRequest
{
	private long startTime;
	private long endTime;

	// endTime -1: up to the live edge of the recording
	public DvrPlaylistRequest(long startTime, long endTime)
	{
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}
}
