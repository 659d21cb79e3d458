// Stand-in for the host's class MediaStreamMap: an application instance's streams, here the live packetizers kept per stream.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamMap
{
	private IApplicationInstance appInstance;
	private IVHost vhost;
	private final Object liveStreamPacketizerLock = new Object();
	private Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();

	public MediaStreamMap(IApplicationInstance appInstance, IVHost vhost)
	{
		this.appInstance = appInstance;
		this.vhost = vhost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizerLock;
	}

	// the packetizer of a stream; with create, one is made by the packetizer's class name when there is none
	// and given the application instance, the stream name and the instance's HTTP streamer properties
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		synchronized (liveStreamPacketizerLock)
		{
			String key = packetizerName + "/" + streamName;
			ILiveStreamPacketizer packetizer = liveStreamPacketizers.get(key);
			if (packetizer == null && create && packetizerName != null)
			{
				try
				{
					packetizer = (ILiveStreamPacketizer)Class.forName(packetizerName).getDeclaredConstructor().newInstance();
					packetizer.init(appInstance, streamName, appInstance != null ? appInstance.getHTTPStreamerProperties() : new WMSProperties());
					liveStreamPacketizers.put(key, packetizer);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).error("cannot create live packetizer " + packetizerName + " for " + streamName, e);
				}
			}
			return packetizer;
		}
	}

	public void removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		synchronized (liveStreamPacketizerLock)
		{
			liveStreamPacketizers.remove(packetizerName + "/" + streamName);
		}
	}
}
