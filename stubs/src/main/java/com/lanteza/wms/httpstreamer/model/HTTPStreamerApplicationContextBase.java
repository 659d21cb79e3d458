// Stand-in for the host's class HTTPStreamerApplicationContextBase: reads an application instance's HTTP streamer settings.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected String cacheControlStatus4xx = null;
	protected int responseOnIncompleteChunk = 0;
	protected Map<String, String> userHTTPHeaders = new LinkedHashMap<String, String>();
	protected Set<String> queryStrRemoveNames = new HashSet<String>();
	protected boolean httpOriginOn = false;
	protected boolean streamDomainProtectionActive = false;
	protected String streamTypeStr = "default";

	public void init(IApplicationInstance appInstance, HTTPStreamerItem config)
	{
		this.appInstance = appInstance;
		WMSProperties appProperties = appInstance.getHTTPStreamerProperties();
		if (appProperties != null)
		{
			properties = appProperties;
		}
		httpOriginOn = properties.getPropertyBoolean("httpOrigin", httpOriginOn);
		streamDomainProtectionActive = properties.getPropertyBoolean("streamDomainProtection", streamDomainProtectionActive);
		streamTypeStr = properties.getPropertyStr("streamType", streamTypeStr);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	// "Name: value|Name: value" -> header map
	public Map<String, String> expandHTTPHeadersStr(String headersStr)
	{
		Map<String, String> headers = new LinkedHashMap<String, String>();
		for (String header : headersStr.split("\\|"))
		{
			int colon = header.indexOf(':');
			if (colon > 0)
			{
				headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
			}
		}
		return headers;
	}

	// comma-separated query parameter names that the manifest URLs leave out
	public void addQueryStrRemoveStr(String names)
	{
		for (String name : names.split(","))
		{
			if (name.trim().length() > 0)
			{
				queryStrRemoveNames.add(name.trim().toLowerCase());
			}
		}
	}

	public Map<String, String> filterQueryStr(Map<String, String> queryParams)
	{
		Map<String, String> filtered = new LinkedHashMap<String, String>();
		if (queryParams != null)
		{
			for (Map.Entry<String, String> param : queryParams.entrySet())
			{
				if (!queryStrRemoveNames.contains(param.getKey().toLowerCase()))
				{
					filtered.put(param.getKey(), param.getValue());
				}
			}
		}
		return filtered;
	}

	public int getResponseOnIncompleteChunk()
	{
		return responseOnIncompleteChunk;
	}

	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	public boolean isHTTPOriginOn()
	{
		return httpOriginOn;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}
}
