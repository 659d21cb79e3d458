// Stand-in for the host's class RtmpResponseMessage: the HTTP response the host writes back (code, headers, body).
package com.lanteza.wms.server;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class RtmpResponseMessage
{
	private int responseCode = 200;
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private ByteArrayOutputStream body = new ByteArrayOutputStream();

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	// bytes of the header lines as they go on the wire ("name: value\r\n")
	public int getHeaderSize()
	{
		int size = 0;
		for (Map.Entry<String, String> entry : headers.entrySet())
			size += entry.getKey().length() + 2 + (entry.getValue() == null ? 0 : entry.getValue().length()) + 2;
		return size;
	}

	public void appendBody(byte[] buffer, int offset, int len)
	{
		body.write(buffer, offset, len);
	}

	public byte[] getBody()
	{
		return body.toByteArray();
	}
}
