// Stand-in for the host's class ModuleFunctions: calls a named event method on each module the application loaded.
package com.lanteza.wms.module;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ModuleFunctions
{
	private List<Object> modules = new ArrayList<Object>();

	public void addModule(Object module)
	{
		modules.add(module);
	}

	public void onHTTPSanJoseStreamingSessionCreate(IHTTPStreamerSession httpSession)
	{
		call("onHTTPSanJoseStreamingSessionCreate", httpSession);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(IHTTPStreamerSession httpSession)
	{
		call("onHTTPSanJoseStreamingSessionDestroy", httpSession);
	}

	private void call(String methodName, Object arg)
	{
		for (Object module : modules)
		{
			for (Method method : module.getClass().getMethods())
			{
				if (method.getName().equals(methodName) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(arg))
				{
					try
					{
						method.invoke(module, arg);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleFunctions.class).error(methodName + " " + module.getClass().getName(), e);
					}
					break;
				}
			}
		}
	}
}
