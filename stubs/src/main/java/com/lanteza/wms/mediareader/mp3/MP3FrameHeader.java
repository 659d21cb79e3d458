// Stand-in for the host's class MP3FrameHeader: one parsed 4-byte MPEG audio frame header (MPEG-1/2/2.5, layers I-III).
package com.lanteza.wms.mediareader.mp3;

public class MP3FrameHeader
{
	// bitrates in kbit/s by [MPEG-1 ? 0 : 1][layer-1][index]
	private static final int[][][] BITRATES = {
		{
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
		},
		{
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
		},
	};

	// sample rates by version bits (0: MPEG-2.5, 2: MPEG-2, 3: MPEG-1) and index
	private static final int[][] SAMPLE_RATES = {
		{11025, 12000, 8000},
		null,
		{22050, 24000, 16000},
		{44100, 48000, 32000},
	};

	private final int word;
	private final int version;
	private final int layer;
	private final int bitrate;
	private final int sampleRate;
	private final int padding;
	private final int mode;

	private MP3FrameHeader(int word)
	{
		this.word = word;
		this.version = (word >>> 19) & 3;
		this.layer = 4 - ((word >>> 17) & 3);
		this.bitrate = BITRATES[version == 3 ? 0 : 1][layer - 1][(word >>> 12) & 15] * 1000;
		this.sampleRate = SAMPLE_RATES[version][(word >>> 10) & 3];
		this.padding = (word >>> 9) & 1;
		this.mode = (word >>> 6) & 3;
	}

	// the header in the 4 bytes at off, or null if they are not a valid frame header
	public static MP3FrameHeader parse(byte[] b, int off)
	{
		if (b == null || off < 0 || off + 4 > b.length)
			return null;
		int word = ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
		return parse(word);
	}

	public static MP3FrameHeader parse(int word)
	{
		if (((word >>> 21) & 0x7FF) != 0x7FF)
			return null;
		if (((word >>> 19) & 3) == 1)		// reserved version
			return null;
		if (((word >>> 17) & 3) == 0)		// reserved layer
			return null;
		if (((word >>> 12) & 15) == 15)		// bad bitrate
			return null;
		if (((word >>> 10) & 3) == 3)		// reserved sample rate
			return null;
		return new MP3FrameHeader(word);
	}

	public int getLayer()
	{
		return layer;
	}

	// 0: stereo, 1: joint stereo, 2: dual channel, 3: single channel
	public int getMode()
	{
		return mode;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getSamplesPerFrame()
	{
		if (layer == 1)
			return 384;
		if (layer == 3 && version != 3)
			return 576;
		return 1152;
	}

	int getChannels()
	{
		return mode == 3 ? 1 : 2;
	}

	int getBitrate()
	{
		return bitrate;
	}

	// whole frame length in bytes, header included; 0 for a free-format frame (no bitrate)
	int getFrameLength()
	{
		if (bitrate == 0)
			return 0;
		if (layer == 1)
			return (12 * bitrate / sampleRate + padding) * 4;
		return getSamplesPerFrame() / 8 * bitrate / sampleRate + padding;
	}

	// same version, layer and sample rate: a frame of the same stream
	boolean sameStream(MP3FrameHeader other)
	{
		return other != null && version == other.version && layer == other.layer && sampleRate == other.sampleRate;
	}

	public void getSyncHeader(byte[] dest)
	{
		dest[0] = (byte)(word >>> 24);
		dest[1] = (byte)(word >>> 16);
		dest[2] = (byte)(word >>> 8);
		dest[3] = (byte)word;
	}
}
