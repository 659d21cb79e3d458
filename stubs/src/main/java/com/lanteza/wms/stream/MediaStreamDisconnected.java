// Stand-in for the host's class MediaStreamDisconnected: a stream with no client connection behind it.
package com.lanteza.wms.stream;

public class MediaStreamDisconnected extends MediaStreamBase
{
	public MediaStreamDisconnected()
	{
		super();
	}
}
