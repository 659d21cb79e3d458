// Stand-in for the host's class MediaCodecInfoAudio: the codec values of an audio stream, serializable for the repeater.
package com.lanteza.wms.media.model;

import java.nio.ByteBuffer;

public class MediaCodecInfoAudio
{
	private int codecId = -1;
	private int audioObjectType = -1;
	private int audioChannels = -1;
	private int audioSampleFrequency = -1;
	private int audioSamplesPerFrame = -1;
	private byte[] codecConfig = null;

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	// RFC 6381 codecs value: AAC (10) and MP3 (2) as MPEG-4 audio with their object type
	public String toCodecsStr()
	{
		if (codecId == 10 || codecId == 2)
			return "mp4a.40." + audioObjectType;
		return null;
	}

	public int getSerializeSize()
	{
		return 6 * 4 + (codecConfig == null ? 0 : codecConfig.length);
	}

	public void serialize(byte[] buf, int offset)
	{
		ByteBuffer bb = ByteBuffer.wrap(buf, offset, getSerializeSize());
		bb.putInt(codecId);
		bb.putInt(audioObjectType);
		bb.putInt(audioChannels);
		bb.putInt(audioSampleFrequency);
		bb.putInt(audioSamplesPerFrame);
		bb.putInt(codecConfig == null ? -1 : codecConfig.length);
		if (codecConfig != null)
			bb.put(codecConfig);
	}

	public void deserialize(byte[] buf, int offset, int len)
	{
		ByteBuffer bb = ByteBuffer.wrap(buf, offset, len);
		codecId = bb.getInt();
		audioObjectType = bb.getInt();
		audioChannels = bb.getInt();
		audioSampleFrequency = bb.getInt();
		audioSamplesPerFrame = bb.getInt();
		int configLen = bb.getInt();
		codecConfig = null;
		if (configLen >= 0)
		{
			codecConfig = new byte[configLen];
			bb.get(codecConfig);
		}
	}
}
