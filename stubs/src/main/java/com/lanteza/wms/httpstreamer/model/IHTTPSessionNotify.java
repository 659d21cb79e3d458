// Stand-in for the host's class IHTTPSessionNotify: a session told by the host when it is created and destroyed.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

public interface IHTTPSessionNotify
{
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession session);

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession session);
}
