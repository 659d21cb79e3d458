// Stand-in for the host's class DvrStreamManager: keeps a stream's DVR stores by version name.
package com.lanteza.wms.dvr;

import java.util.HashMap;
import java.util.Map;

public class DvrStreamManager implements IDvrStreamManager
{
	private Map<String, IDvrStreamStore> stores = new HashMap<String, IDvrStreamStore>();

	public synchronized void putStreamStore(String streamVersion, IDvrStreamStore store)
	{
		stores.put(streamVersion, store);
	}

	public synchronized IDvrStreamStore getStreamStore(String streamVersion)
	{
		return stores.get(streamVersion);
	}
}
