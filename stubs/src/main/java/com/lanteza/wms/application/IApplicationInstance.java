// Stand-in for the host's class IApplicationInstance: one running instance of an application.
package com.lanteza.wms.application;

import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.MediaStreamMap;

public interface IApplicationInstance
{
	public String getName();

	public Application getApplication();

	public String getContextStr();

	public WMSProperties getHTTPStreamerProperties();

	public int getMediaReaderContentType(String streamExt);

	public ModuleFunctions getModFunctions();

	public String getStreamKeyPath();

	public String getStreamStoragePath();

	public MediaStreamMap getStreams();

	public boolean containsLiveStreamPacketizer(String packetizerName);
}
