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

	// the host's repeater connection asks the player for what to send next; a null player sends nothing
	public int play(java.io.OutputStream out, com.lanteza.wms.amf.AMFObj AMFO1, com.lanteza.wms.amf.AMFObj HO, com.lanteza.wms.amf.AMFObj HO2, long[] seqAndTime)
	{
		return 0;
	}
}
