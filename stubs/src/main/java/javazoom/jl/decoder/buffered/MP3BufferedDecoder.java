// Stand-in for the host's class MP3BufferedDecoder: finds and decodes MPEG audio frame headers held in memory.
package javazoom.jl.decoder.buffered;

import com.lanteza.wms.mediareader.mp3.MP3FrameHeader;

public class MP3BufferedDecoder
{
	// syncMode 0 takes any valid header; otherwise the header must keep the layer and sample rate held in data
	private static boolean accept(MP3FrameHeader h, int syncMode, MP3HeaderData data)
	{
		if (h == null)
			return false;
		if (syncMode == 0 || data.header == null)
			return true;
		return h.getLayer() == data.header.getLayer() && h.getSampleRate() == data.header.getSampleRate();
	}

	// the 4 header bytes as an int when they are a frame header, else 0
	public static int syncHeader(byte syncMode, byte[] header, MP3HeaderData data)
	{
		if (header == null || header.length < 4)
			return 0;
		int word = ((header[0] & 0xFF) << 24) | ((header[1] & 0xFF) << 16) | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
		return accept(MP3FrameHeader.parse(word), syncMode, data) ? word : 0;
	}

	public static void decodeHeader(int headerWord, int syncMode, MP3HeaderData data)
	{
		MP3FrameHeader h = MP3FrameHeader.parse(headerWord);
		if (!accept(h, syncMode, data))
			return;
		data.header = h;
		data.h_layer = h.getLayer();
		data.h_mode = h.getMode();
	}

	public static int frequency(MP3HeaderData data)
	{
		return data.header == null ? 0 : data.header.getSampleRate();
	}

	public static int samples_per_frame(MP3HeaderData data)
	{
		return data.header == null ? 0 : data.header.getSamplesPerFrame();
	}
}
