// Stand-in for the host's class MediaStreamBase: a plain stream holder; its licence information is empty, so nothing it guards is authorised.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.server.IOPerformanceCounter;

import java.util.Collections;
import java.util.Map;

public class MediaStreamBase implements IMediaStream
{
	@SuppressWarnings("rawtypes")
	public static final Map sinfo = Collections.EMPTY_MAP;

	private MediaStreamMap streams = null;
	private int src = 0;
	private WMSProperties properties = null;
	private String name = null;
	private String streamType = null;
	private String queryStr = null;
	private Client client = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	private IMediaStreamMetaDataProvider metaDataProvider = null;
	private int publishAudioCodecId = -1;
	private int publishVideoCodecId = -1;
	private IHTTPStreamerSession httpStreamerSession = null;

	/**
	 * In this stub, init only stores its arguments, and nothing reads src or properties back.
	 */
	public void init(MediaStreamMap streams, int src, WMSProperties properties)
	{
		this.streams = streams;
		this.src = src;
		this.properties = properties;
	}

	/**
	 * This stub keeps only name, streamType and queryStr, and ignores oldName, start, len and
	 * reset.
	 */
	public void setName(String name, String oldName, String streamType, String queryStr, double start, double len, int reset)
	{
		this.name = name;
		this.streamType = streamType;
		this.queryStr = queryStr;
	}

	public String getName()
	{
		return name;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public Client getClient()
	{
		return client;
	}

	public void setClient(Client client)
	{
		this.client = client;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public int getPublishAudioCodecId()
	{
		return publishAudioCodecId;
	}

	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
		this.publishAudioCodecId = publishAudioCodecId;
	}

	public int getPublishVideoCodecId()
	{
		return publishVideoCodecId;
	}

	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
		this.publishVideoCodecId = publishVideoCodecId;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
}
