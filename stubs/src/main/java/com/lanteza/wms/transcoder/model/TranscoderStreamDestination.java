// Stand-in for the host's class TranscoderStreamDestination: the audio and video settings of one transcoder output.
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamDestination
{
	private final TranscoderStreamDestinationAudio audio;
	private final TranscoderStreamDestinationVideo video;

	public TranscoderStreamDestination(TranscoderStreamDestinationAudio audio, TranscoderStreamDestinationVideo video)
	{
		this.audio = audio;
		this.video = video;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}
}
