// Stand-in for the host's class HTTPStreamerConnectionHolder: the kind of connection a session counts as.
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerConnectionHolder
{
	private int connectionType = 0;

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}
}
