// Stand-in for the host's class ModuleUtils: splits a stream name into name and extension.
package com.lanteza.wms.util;

public class ModuleUtils
{
	// "ext:name" -> {name, ext}; "name.ext" -> {name.ext, ext}; otherwise {name, defaultExt}
	public static String[] decodeStreamExtension(String streamName, String defaultExt)
	{
		int colon = streamName.indexOf(':');
		if (colon > 0 && streamName.substring(0, colon).matches("[A-Za-z0-9]+"))
			return new String[] { streamName.substring(colon + 1), streamName.substring(0, colon).toLowerCase() };

		int slash = streamName.lastIndexOf('/');
		int dot = streamName.lastIndexOf('.');
		if (dot > slash + 1 && dot < streamName.length() - 1)
			return new String[] { streamName, streamName.substring(dot + 1).toLowerCase() };

		return new String[] { streamName, defaultExt };
	}
}
