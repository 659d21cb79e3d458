// Stand-in for the host's class DvrManifestEntry: one recorded DVR entry, its start time and duration.
package com.lanteza.wms.dvr;

public class DvrManifestEntry
{
	private long startTimecode;
	private long duration;

	public DvrManifestEntry(long startTimecode, long duration)
	{
		this.startTimecode = startTimecode;
		this.duration = duration;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}
}
