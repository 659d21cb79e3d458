// Stand-in for the host's class HTTPStreamerResponse: the HTTP view of the host's response message (code, headers, body).
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

public class HTTPStreamerResponse implements IHTTPResponse
{
	private RtmpResponseMessage responseMessage;

	public HTTPStreamerResponse(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void setResponseCode(int code)
	{
		responseMessage.setResponseCode(code);
	}

	public void setHeader(String name, String value)
	{
		responseMessage.setHeader(name, value);
	}

	public int getHeaderSize()
	{
		return responseMessage.getHeaderSize();
	}

	public void appendBody(byte[] buffer, int offset, int len)
	{
		responseMessage.appendBody(buffer, offset, len);
	}
}
