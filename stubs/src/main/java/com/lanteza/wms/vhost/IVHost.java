// Stand-in for the host's class IVHost: a virtual host (name, home folder, settings, HTTP streamer context, media readers).
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.stream.MediaReaders;

public interface IVHost
{
	public String getName();

	public String getHomePath();

	public WMSProperties getProperties();

	public HTTPStreamerContext getHTTPStreamerContext();

	public MediaReaders getMediaReaders();
}
