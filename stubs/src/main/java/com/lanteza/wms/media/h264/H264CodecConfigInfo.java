// Stand-in for the host's class H264CodecConfigInfo: what an AVC decoder configuration record says about the stream.
package com.lanteza.wms.media.h264;

public class H264CodecConfigInfo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0;
}
