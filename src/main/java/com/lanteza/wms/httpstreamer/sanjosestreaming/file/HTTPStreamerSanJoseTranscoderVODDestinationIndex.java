/*
 * Describes one transcoder output for on-demand streaming: whether it carries audio and video and
 * whether each is transcoded, its picture size, profile, level and frame rate, and its bitrate.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

public class HTTPStreamerSanJoseTranscoderVODDestinationIndex
{
	public boolean isAudio = false;
	public boolean isAudioTranscode = false;
	public boolean isVideo = false;
	public boolean isVideoTranscode = false;
	public int width = 0;
	public int height = 0;
	public int profile = 0;
	public int level = 0;
	public double frameRate = 0;

	private long bitrate = 0;
	private TranscoderVODDestination transcoderVODDestination = null;

	public HTTPStreamerSanJoseTranscoderVODDestinationIndex()
	{
	}

	public long getBitrate()
	{
		return bitrate;
	}

	/**
	 * Takes an int but stores it in a long, so getBitrate returns the same value widened; for
	 * example, 800000 comes back as 800000L.
	 */
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination)
	{
		this.transcoderVODDestination = transcoderVODDestination;
	}
}
