// Stand-in for the host's class HTTPStreamerContext: a virtual host's application instances and the adapters' contexts for them.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

import java.util.HashMap;
import java.util.Map;

public class HTTPStreamerContext
{
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	private Map<String, String> appContextClassNames = new HashMap<String, String>();
	private Map<String, IHTTPStreamerApplicationContext> appContexts = new HashMap<String, IHTTPStreamerApplicationContext>();

	public synchronized void addAppInstance(String appName, String appInstanceName, IApplicationInstance appInstance)
	{
		appInstances.put(appName + "/" + appInstanceName, appInstance);
	}

	// the class of the application context that an adapter uses
	public synchronized void setAppContextClassName(String adapterName, String className)
	{
		appContextClassNames.put(adapterName, className);
	}

	public synchronized IHTTPStreamerApplicationContext getAppContext(String appName, String appInstanceName, String adapterName, boolean create) throws Exception
	{
		String key = appName + "/" + appInstanceName + "/" + adapterName;
		IHTTPStreamerApplicationContext appContext = appContexts.get(key);
		if (appContext == null && create)
		{
			IApplicationInstance appInstance = appInstances.get(appName + "/" + appInstanceName);
			String className = appContextClassNames.get(adapterName);
			if (appInstance != null && className != null)
			{
				appContext = (IHTTPStreamerApplicationContext)Class.forName(className).getDeclaredConstructor().newInstance();
				if (appContext instanceof HTTPStreamerApplicationContextBase)
				{
					((HTTPStreamerApplicationContextBase)appContext).init(appInstance, new HTTPStreamerItem());
				}
				appContexts.put(key, appContext);
			}
		}
		return appContext;
	}
}
