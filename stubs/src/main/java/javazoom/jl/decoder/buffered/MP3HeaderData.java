// Stand-in for the host's class MP3HeaderData: the decoded fields of one MPEG audio frame header.
package javazoom.jl.decoder.buffered;

import com.lanteza.wms.mediareader.mp3.MP3FrameHeader;

public class MP3HeaderData
{
	// layer number 1-3
	public int h_layer = 0;
	// 0: stereo, 1: joint stereo, 2: dual channel, 3: single channel
	public int h_mode = 0;

	MP3FrameHeader header = null;
}
