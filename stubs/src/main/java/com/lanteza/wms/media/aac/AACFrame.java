// Stand-in for the host's class AACFrame: the stream values of an AAC AudioSpecificConfig.
package com.lanteza.wms.media.aac;

public class AACFrame
{
	int profileObjectType = 0;
	int sampleRateIndex = -1;
	int sampleRate = 0;
	int channels = 0;
	int sampleCount = 1024;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	// samples in one frame
	public int getSampleCount()
	{
		return sampleCount;
	}
}
