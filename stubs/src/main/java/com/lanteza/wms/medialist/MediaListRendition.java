// Stand-in for the host's class MediaListRendition: one rendition of a media list (stream name, total bitrate, kind, play range).
package com.lanteza.wms.medialist;

public class MediaListRendition
{
	// the kind of rendition, as an FLV packet type: 9 video, 8 audio
	private int type;
	private String name;
	private long bitrateTotal = 0;
	private boolean audioOnly = false;
	private long playStart = 0;
	private long playDuration = -1;
	private long playSeek = 0;

	public MediaListRendition(int type, String name)
	{
		this.type = type;
		this.name = name;
	}

	public int getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public long getBitrateTotal()
	{
		return bitrateTotal;
	}

	public void setBitrateTotal(long bitrateTotal)
	{
		this.bitrateTotal = bitrateTotal;
	}

	public boolean isWowzaAudioOnly()
	{
		return audioOnly;
	}

	public void setAudioOnly(boolean audioOnly)
	{
		this.audioOnly = audioOnly;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}
}
