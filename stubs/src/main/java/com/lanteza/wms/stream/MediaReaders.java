// Stand-in for the host's class MediaReaders: a virtual host's media readers, reader name -> reader class name.
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaReaders
{
	private Map<String, String> classNames = new HashMap<String, String>();

	public synchronized void put(String name, String className)
	{
		classNames.put(name.toLowerCase(), className);
	}

	public synchronized String getClassName(String name)
	{
		return name == null ? null : classNames.get(name.toLowerCase());
	}
}
