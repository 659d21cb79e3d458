// Stand-in for the host's class HTTPStreamerRequest: the HTTP view of the host's request message (headers, address, byte range).
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPByteRange;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

public class HTTPStreamerRequest implements IHTTPRequest
{
	private RtmpRequestMessage requestMessage;

	public HTTPStreamerRequest(RtmpRequestMessage requestMessage)
	{
		this.requestMessage = requestMessage;
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return requestMessage;
	}

	public String getHeader(String name)
	{
		return requestMessage.getHeader(name);
	}

	public String getRemoteAddr()
	{
		return requestMessage.getRemoteAddr();
	}

	// "Range: bytes=start-end" or "bytes=start-"; null when there is none (or another form)
	public HTTPByteRange getByteRange()
	{
		String range = requestMessage.getHeader("Range");
		if (range == null || !range.trim().toLowerCase().startsWith("bytes="))
		{
			return null;
		}
		String spec = range.trim().substring(6).trim();
		int dash = spec.indexOf('-');
		if (dash <= 0 || spec.indexOf(',') >= 0)
		{
			return null;
		}
		try
		{
			long start = Long.parseLong(spec.substring(0, dash).trim());
			String endStr = spec.substring(dash + 1).trim();
			long end = endStr.length() == 0 ? -1 : Long.parseLong(endStr);
			if (end >= 0 && end < start)
			{
				return null;
			}
			return new HTTPByteRange(start, end);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
