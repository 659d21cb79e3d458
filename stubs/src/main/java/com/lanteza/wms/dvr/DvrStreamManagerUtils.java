// Stand-in for the host's class DvrStreamManagerUtils: finds (or makes) the DVR manager of a stream in an application instance.
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;

import java.util.HashMap;
import java.util.Map;

public class DvrStreamManagerUtils
{
	private static final Map<IApplicationInstance, Map<String, DvrStreamManager>> managers = new HashMap<IApplicationInstance, Map<String, DvrStreamManager>>();

	public static synchronized IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String dvrId, String streamName, boolean create)
	{
		Map<String, DvrStreamManager> appManagers = managers.get(appInstance);
		if (appManagers == null)
		{
			if (!create)
			{
				return null;
			}
			appManagers = new HashMap<String, DvrStreamManager>();
			managers.put(appInstance, appManagers);
		}

		String key = dvrId + "/" + streamName;
		DvrStreamManager manager = appManagers.get(key);
		if (manager == null && create)
		{
			manager = new DvrStreamManager();
			appManagers.put(key, manager);
		}
		return manager;
	}
}
