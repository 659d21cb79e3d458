// Stand-in for the host's class HTTPSessionGetResponse: the session found or made for a request, and whether it was made.
package com.lanteza.wms.httpstreamer.model;

public class HTTPSessionGetResponse
{
	public IHTTPStreamerSession httpStreamerSession = null;
	public boolean didCreate = false;
}
