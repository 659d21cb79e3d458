// Stand-in for the host's class WMSLoggerFactory: hands out loggers and keeps global log values.
package com.lanteza.wms.logging;

import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;

public class WMSLoggerFactory
{
	private static final Map<String, String> globalLogValues = new HashMap<String, String>();

	public static WMSLogger getLogger(Class<?> ownerClass)
	{
		return new WMSLogger(ownerClass.getName());
	}

	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		return new WMSLogger(appInstance == null ? "server" : "application." + appInstance.getContextStr());
	}

	public static void putGlobalLogValue(String name, String value)
	{
		synchronized (globalLogValues)
		{
			globalLogValues.put(name, value);
		}
	}
}
