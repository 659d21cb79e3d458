// Stand-in for the host's class ApplicationInstance: an application instance's folders, settings, streams and modules.
package com.lanteza.wms.application;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.MediaStreamMap;

public class ApplicationInstance implements IApplicationInstance
{
	public static final int CONTENTTYPE_MEDIAREADER = 1;
	public static final int CONTENTTYPE_MEDIALIST = 2;

	private Application application;
	private String name;
	private String streamStoragePath = null;
	private String streamKeyPath = null;
	private MediaStreamMap streams = null;
	private WMSProperties httpStreamerProperties = new WMSProperties();
	private ModuleFunctions modFunctions = new ModuleFunctions();
	private List<String> liveStreamPacketizers = new ArrayList<String>();

	public ApplicationInstance(Application application, String name)
	{
		this.application = application;
		this.name = name;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public Application getApplication()
	{
		return application;
	}

	@Override
	public String getContextStr()
	{
		return application.getName() + "/" + name;
	}

	@Override
	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	// a SMIL file is a media list; any other extension is read by a media reader. The extension may end in its colon ("smil:").
	@Override
	public int getMediaReaderContentType(String streamExt)
	{
		if (streamExt != null && StringUtils.removeEnd(streamExt, ":").equalsIgnoreCase("smil"))
			return CONTENTTYPE_MEDIALIST;
		return CONTENTTYPE_MEDIAREADER;
	}

	@Override
	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	@Override
	public String getStreamKeyPath()
	{
		return streamKeyPath != null ? streamKeyPath : streamStoragePath;
	}

	public void setStreamKeyPath(String streamKeyPath)
	{
		this.streamKeyPath = streamKeyPath;
	}

	@Override
	public String getStreamStoragePath()
	{
		return streamStoragePath;
	}

	public void setStreamStoragePath(String streamStoragePath)
	{
		this.streamStoragePath = streamStoragePath;
	}

	@Override
	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public void setStreams(MediaStreamMap streams)
	{
		this.streams = streams;
	}

	// names separated by commas, as an application's configuration lists them
	public void setLiveStreamPacketizers(String names)
	{
		liveStreamPacketizers.clear();
		for (String packetizer : names.split(","))
		{
			if (packetizer.trim().length() > 0)
				liveStreamPacketizers.add(packetizer.trim());
		}
	}

	@Override
	public boolean containsLiveStreamPacketizer(String packetizerName)
	{
		return liveStreamPacketizers.contains(packetizerName);
	}

	// no play aliases are configured in the stand-in host: the name plays as it is
	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpStreamerSession)
	{
		return streamName;
	}
}
