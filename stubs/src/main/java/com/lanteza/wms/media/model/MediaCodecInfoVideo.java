// Stand-in for the host's class MediaCodecInfoVideo: the codec values of a video stream, compared by value, serializable for the repeater.
package com.lanteza.wms.media.model;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

public class MediaCodecInfoVideo
{
	private int codecId = -1;
	private int videoProfile = -1;
	private int videoLevel = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private double frameRate = 0;
	private byte[] codecConfig = null;

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof MediaCodecInfoVideo))
			return false;
		MediaCodecInfoVideo o = (MediaCodecInfoVideo)obj;
		return codecId == o.codecId && videoProfile == o.videoProfile && videoLevel == o.videoLevel
			&& videoWidth == o.videoWidth && videoHeight == o.videoHeight
			&& displayWidth == o.displayWidth && displayHeight == o.displayHeight
			&& Double.compare(frameRate, o.frameRate) == 0 && Arrays.equals(codecConfig, o.codecConfig);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(codecId, videoProfile, videoLevel, videoWidth, videoHeight, displayWidth, displayHeight, frameRate) * 31 + Arrays.hashCode(codecConfig);
	}

	public int getSerializeSize()
	{
		return 8 * 4 + 8 + (codecConfig == null ? 0 : codecConfig.length);
	}

	public void serialize(byte[] buf, int offset)
	{
		ByteBuffer bb = ByteBuffer.wrap(buf, offset, getSerializeSize());
		bb.putInt(codecId);
		bb.putInt(videoProfile);
		bb.putInt(videoLevel);
		bb.putInt(videoWidth);
		bb.putInt(videoHeight);
		bb.putInt(displayWidth);
		bb.putInt(displayHeight);
		bb.putDouble(frameRate);
		bb.putInt(codecConfig == null ? -1 : codecConfig.length);
		if (codecConfig != null)
			bb.put(codecConfig);
	}

	public void deserialize(byte[] buf, int offset, int len)
	{
		ByteBuffer bb = ByteBuffer.wrap(buf, offset, len);
		codecId = bb.getInt();
		videoProfile = bb.getInt();
		videoLevel = bb.getInt();
		videoWidth = bb.getInt();
		videoHeight = bb.getInt();
		displayWidth = bb.getInt();
		displayHeight = bb.getInt();
		frameRate = bb.getDouble();
		int configLen = bb.getInt();
		codecConfig = null;
		if (configLen >= 0)
		{
			codecConfig = new byte[configLen];
			bb.get(codecConfig);
		}
	}
}
