// Stand-in for the host's class MP3Bitstream: reads MPEG audio frames one by one from a file region.
package com.lanteza.wms.mediareader.mp3;

import java.io.IOException;
import java.io.RandomAccessFile;

public class MP3Bitstream
{
	// the frame read last: its length without the 4 header bytes, and those bytes
	public int framesize = 0;
	public byte[] frame_bytes = new byte[2048];

	private final RandomAccessFile file;
	private final long start;
	private final long end;
	private long position;
	private long framePos = -1;
	private final byte[] header = new byte[4];

	// once set, only headers of the same stream are taken as frames
	MP3FrameHeader reference = null;

	MP3Bitstream(RandomAccessFile file, long start, long end)
	{
		this.file = file;
		this.start = start;
		this.end = end;
		this.position = start;
	}

	long getPosition()
	{
		return position;
	}

	void setPosition(long position)
	{
		this.position = Math.max(start, Math.min(end, position));
		this.framePos = -1;
		this.framesize = 0;
	}

	// byte offset of the frame read last
	long getFramePosition()
	{
		return framePos;
	}

	// finds the next frame header from the current position (skipping bytes that are not one); the body is not read
	MP3FrameHeader syncFrame() throws IOException
	{
		long pos = position;
		while (pos + 4 <= end)
		{
			file.seek(pos);
			file.readFully(header);
			MP3FrameHeader h = MP3FrameHeader.parse(header, 0);
			if (h != null && (reference == null || h.sameStream(reference)))
			{
				framePos = pos;
				return h;
			}
			pos++;
		}
		position = end;
		framePos = -1;
		return null;
	}

	// reads the next frame into frame_bytes; null at the end of the stream. closeFrame() moves past it.
	public MP3FrameHeader readFrame() throws IOException
	{
		MP3FrameHeader h = syncFrame();
		if (h == null)
			return null;
		framesize = h.getFrameLength() - 4;
		if (framesize > 0)
		{
			if (framePos + 4 + framesize > end)
			{
				// cut-off last frame
				position = end;
				framePos = -1;
				framesize = 0;
				return null;
			}
			if (frame_bytes.length < framesize)
				frame_bytes = new byte[framesize];
			file.readFully(frame_bytes, 0, framesize);
		}
		return h;
	}

	public void closeFrame()
	{
		if (framePos >= 0)
			position = framePos + 4 + Math.max(framesize, 0);
		framePos = -1;
		framesize = 0;
	}
}
