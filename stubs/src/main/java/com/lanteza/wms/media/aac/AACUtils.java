// Stand-in for the host's class AACUtils: reads an AAC AudioSpecificConfig.
package com.lanteza.wms.media.aac;

public class AACUtils
{
	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	// the config at data[offset..]; null if it is too short or names no sample rate
	public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
	{
		if (data == null || offset < 0 || data.length - offset < 2)
			return null;

		int[] pos = {offset * 8};
		int end = data.length * 8;
		try
		{
			AACFrame frame = new AACFrame();
			int objectType = readObjectType(data, pos, end);
			int rateIndex = bits(data, pos, 4, end);
			int rate = rateIndex == 15 ? bits(data, pos, 24, end) : (rateIndex < SAMPLE_RATES.length ? SAMPLE_RATES[rateIndex] : 0);
			if (rate <= 0)
				return null;
			int channelConfig = bits(data, pos, 4, end);

			// GASpecificConfig of the AAC object types: frameLengthFlag (HE-AAC keeps 1024 core samples)
			if (pos[0] < end && objectType >= 1 && objectType <= 4)
				frame.sampleCount = bits(data, pos, 1, end) == 1 ? 960 : 1024;

			frame.profileObjectType = objectType;
			frame.sampleRateIndex = rateIndex;
			frame.sampleRate = rate;
			frame.channels = channelConfig == 7 ? 8 : channelConfig;
			return frame;
		}
		catch (IndexOutOfBoundsException e)
		{
			return null;
		}
	}

	private static int readObjectType(byte[] data, int[] pos, int end)
	{
		int type = bits(data, pos, 5, end);
		if (type == 31)
			type = 32 + bits(data, pos, 6, end);
		return type;
	}

	private static int bits(byte[] data, int[] pos, int count, int end)
	{
		if (pos[0] + count > end)
			throw new IndexOutOfBoundsException();
		int value = 0;
		for (int i = 0; i < count; i++)
		{
			int p = pos[0]++;
			value = (value << 1) | ((data[p >> 3] >> (7 - (p & 7))) & 1);
		}
		return value;
	}
}
