// Stand-in for the host's class HTTPStreamerSessionValid: whether a session is validated and still active.
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerSessionValid
{
	public boolean isValidated = false;
	public boolean isActive = false;
}
