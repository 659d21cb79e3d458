// Stand-in for the host's class TranscoderStreamDestinationAudio: the audio settings of a transcoder output.
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamDestinationAudio
{
	private final int codec;
	private final int bitrate;
	private final boolean passThrough;
	private final boolean disable;

	// codec: FLV audio codec id (10: AAC); bitrate in bit/s
	public TranscoderStreamDestinationAudio(int codec, int bitrate, boolean passThrough, boolean disable)
	{
		this.codec = codec;
		this.bitrate = bitrate;
		this.passThrough = passThrough;
		this.disable = disable;
	}

	public int getCodec()
	{
		return codec;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

	public boolean isDisable()
	{
		return disable;
	}
}
