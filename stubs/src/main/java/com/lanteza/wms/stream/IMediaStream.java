// Stand-in for the host's class IMediaStream: a stream of an application instance.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.server.IOPerformanceCounter;

public interface IMediaStream
{
	public void init(MediaStreamMap streams, int src, WMSProperties properties);

	public void setName(String name, String oldName, String streamType, String queryStr, double start, double len, int reset);

	public String getName();

	public MediaStreamMap getStreams();

	public Client getClient();

	public String getLiveStreamPacketizer();

	public String getLiveStreamRepeater();

	public IOPerformanceCounter getMediaIOPerformance();

	public IMediaStreamMetaDataProvider getMetaDataProvider();

	public int getPublishAudioCodecId();

	public int getPublishVideoCodecId();

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
