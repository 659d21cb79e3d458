// Stand-in for the host's class TranscoderStreamDestinationVideo: the video settings of a transcoder output.
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamDestinationVideo
{
	private final int codec;
	private final int bitrate;
	private final String profile;
	private final int skipFrameCount;
	private final boolean passThrough;
	private final boolean disable;

	// codec: FLV video codec id (7: H.264); bitrate in bit/s; profile a name such as "main"
	public TranscoderStreamDestinationVideo(int codec, int bitrate, String profile, int skipFrameCount, boolean passThrough, boolean disable)
	{
		this.codec = codec;
		this.bitrate = bitrate;
		this.profile = profile;
		this.skipFrameCount = skipFrameCount;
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

	public String getProfile()
	{
		return profile;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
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
