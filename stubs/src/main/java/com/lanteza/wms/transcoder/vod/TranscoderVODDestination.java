// Stand-in for the host's class TranscoderVODDestination: one transcoded rendition of an on-demand file.
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;

public class TranscoderVODDestination
{
	private final TranscoderStreamDestination streamDestination;
	private final TranscoderVideoFrameSizeHolder videoFrameSizeHolder;
	private final boolean audioOnly;

	public TranscoderVODDestination(TranscoderStreamDestination streamDestination, TranscoderVideoFrameSizeHolder videoFrameSizeHolder, boolean audioOnly)
	{
		this.streamDestination = streamDestination;
		this.videoFrameSizeHolder = videoFrameSizeHolder;
		this.audioOnly = audioOnly;
	}

	public TranscoderStreamDestination getStreamDestination()
	{
		return streamDestination;
	}

	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		return videoFrameSizeHolder;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}
}
