// Stand-in for the host's class NullLivePlayer: a live player base that knows the stream it plays and the stream map it is in.
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class NullLivePlayer
{
	private IMediaStream stream = null;
	private MediaStreamMap streams = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.stream = stream;
		this.streams = streams;
	}

	public void close()
	{
		stream = null;
		streams = null;
	}
}
