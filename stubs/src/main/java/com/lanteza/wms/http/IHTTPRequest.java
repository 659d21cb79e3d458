// Stand-in for the host's class IHTTPRequest: an HTTP request's headers and remote address.
package com.lanteza.wms.http;

public interface IHTTPRequest
{
	public String getHeader(String name);

	public String getRemoteAddr();
}
