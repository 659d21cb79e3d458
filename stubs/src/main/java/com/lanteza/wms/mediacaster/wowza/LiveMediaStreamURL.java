// Stand-in for the host's class LiveMediaStreamURL: the stream name at the end of a live media caster URL.
package com.lanteza.wms.mediacaster.wowza;

public class LiveMediaStreamURL
{
	// "scheme://host/app/instance/name?query" -> "name"; null when the string is not a URL
	public static String decodeURLToStreamName(String url)
	{
		if (url == null || url.indexOf("://") < 0)
		{
			return null;
		}
		String path = url;
		int query = path.indexOf('?');
		if (query >= 0)
		{
			path = path.substring(0, query);
		}
		int slash = path.lastIndexOf('/');
		String name = path.substring(slash + 1);
		return name.length() == 0 ? null : name;
	}
}
