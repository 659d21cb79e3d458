// Stand-in for the host's class IHTTPResponse: an HTTP response's code and headers.
package com.lanteza.wms.http;

public interface IHTTPResponse
{
	public void setResponseCode(int code);

	public void setHeader(String name, String value);

	public int getHeaderSize();
}
