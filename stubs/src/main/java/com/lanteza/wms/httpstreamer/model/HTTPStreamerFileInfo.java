// Stand-in for the host's class HTTPStreamerFileInfo: a served file's path, size and duration.
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String path;
	private long size;
	private double duration;

	public HTTPStreamerFileInfo(String path, long size, double duration)
	{
		this.path = path;
		this.size = size;
		this.duration = duration;
	}

	public String getPath()
	{
		return path;
	}

	public long getSize()
	{
		return size;
	}

	public double getDuration()
	{
		return duration;
	}
}
