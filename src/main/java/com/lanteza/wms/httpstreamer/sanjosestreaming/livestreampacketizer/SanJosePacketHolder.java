/*
 * Carries one AMF packet with its FLV type, codec number, config flag and timecode. The key flag,
 * codec info and a metadata packet are set afterwards. Only getDuration derives a value, and it
 * uses codecInfo just for non-config audio packets.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class SanJosePacketHolder
{
	private AMFPacket packet = null;
	private int type = 0;
	private int codec = -1;
	/**
	 * Config packets always report duration 0, whatever codecInfo holds.
	 */
	private boolean codecConfig = false;
	private long timecode = 0;
	private boolean key = false;
	/**
	 * Typed as Object: getDuration reads it only when it is a MediaCodecInfoAudio, and any other
	 * type or null yields 0.
	 */
	private Object codecInfo = null;
	private AMFPacket metaDataPacket = null;

	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	// play time of an audio frame from its codec info (samples per frame at the sample rate), 0 for other packets
	public long getDuration()
	{
		if (codecInfo instanceof MediaCodecInfoAudio && !codecConfig)
		{
			MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio)codecInfo;
			// Both values must be positive, which keeps the division from failing. The math is
			// done in long and truncates: 1152 samples at 48000 Hz gives 24 ms, and at 44100 Hz
			// gives 26 ms rather than 26.1.
			if (audioInfo.getAudioSampleFrequency() > 0 && audioInfo.getAudioSamplesPerFrame() > 0)
				return audioInfo.getAudioSamplesPerFrame() * 1000L / audioInfo.getAudioSampleFrequency();
		}
		return 0;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	// a MediaCodecInfoVideo for video holders, a MediaCodecInfoAudio for audio holders
	public Object getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(Object codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
}
