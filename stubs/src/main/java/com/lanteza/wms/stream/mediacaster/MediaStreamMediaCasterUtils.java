// Stand-in for the host's class MediaStreamMediaCasterUtils: the name a repeater's media caster gives a stream.
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

public class MediaStreamMediaCasterUtils
{
	// the edge pulls each stream under the name the origin publishes it
	public static String mapMediaCasterName(IApplicationInstance appInstance, String mediaCasterType, String streamName)
	{
		return streamName;
	}
}
