// Stand-in for the host's class ILiveStreamPacketizer: a live stream's packetizer, fed the packets published into the stream.
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	// called by the host right after it creates the packetizer for a stream
	public void init(IApplicationInstance appInstance, String streamName, WMSProperties properties);

	public int getLiveStreamPacketizerId();

	public void setRepeaterEdge(boolean repeaterEdge);

	// called by the host as the stream is published
	public void startStream(IMediaStream stream);

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public void resetStream(IMediaStream stream);
}
