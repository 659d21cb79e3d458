// Stand-in for the host's class FLVUtils: reads codec ids and flags from the first bytes of FLV packets.
package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;

public class FLVUtils
{
	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0F;
	}

	public static int getAudioCodec(int firstByte)
	{
		return (firstByte >> 4) & 0x0F;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		return packet.getSize() > 0 && ((packet.getFirstByte() >> 4) & 0x0F) == 1;
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		byte[] data = packet.getData();
		return packet.getSize() > 1 && getVideoCodec(packet.getFirstByte()) == 7 && data[1] == 0;
	}

	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		byte[] data = packet.getData();
		return packet.getSize() > 1 && getAudioCodec(packet.getFirstByte()) == 10 && data[1] == 0;
	}

	// composition time offset of an AVC picture (signed 24 bits after the packet type byte)
	public static long getVideoTimecodeOffset(AMFPacket packet)
	{
		byte[] data = packet.getData();
		if (packet.getSize() < 5 || getVideoCodec(packet.getFirstByte()) != 7 || data[1] != 1)
			return 0;
		int offset = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
		if ((offset & 0x800000) != 0)
			offset |= 0xFF000000;
		return offset;
	}

	public static String videoCodecToString(int codec)
	{
		switch (codec)
		{
			case 2: return "H263";
			case 7: return "H264";
			case 12: return "H265";
			default: return "video codec " + codec;
		}
	}

	public static String audioCodecToString(int codec)
	{
		switch (codec)
		{
			case 0: case 3: return "PCM";
			case 1: return "ADPCM";
			case 2: case 14: return "MP3";
			case 7: return "G711 A-law";
			case 8: return "G711 mu-law";
			case 10: return "AAC";
			default: return "audio codec " + codec;
		}
	}
}
