// Stand-in for the host's class IHTTPStreamerApplicationContext: an HTTP streaming adapter's settings for one application instance.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

import java.util.Map;

public interface IHTTPStreamerApplicationContext
{
	public IApplicationInstance getAppInstance();

	public WMSProperties getProperties();

	public Map<String, String> filterQueryStr(Map<String, String> queryParams);

	public int getResponseOnIncompleteChunk();

	public String getStreamTypeStr();

	public boolean isHTTPOriginOn();

	public boolean isStreamDomainProtectionActive();
}
