// Stand-in for the host's class WOWZSession: writes message headers of the host's server-to-server framing.
package com.lanteza.wms.protocol.wowz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WOWZSession
{
	// the stand-in framing has no start and stop marks
	public int sendStart(OutputStream out)
	{
		return 0;
	}

	public int sendStop(OutputStream out)
	{
		return 0;
	}

	// flags(1) cid(4) timecode(8) size(4) type(1) src(4), big-endian
	public int writeHeader(OutputStream out, WOWZHeader header) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(header.flags);
		writeNumber(bytes, header.cid, 4);
		writeNumber(bytes, header.timecode, 8);
		writeNumber(bytes, header.size, 4);
		bytes.write(header.type);
		writeNumber(bytes, header.src, 4);
		out.write(bytes.toByteArray());
		return bytes.size();
	}

	private static void writeNumber(ByteArrayOutputStream out, long value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >> (8 * i)) & 0xFF);
	}
}
