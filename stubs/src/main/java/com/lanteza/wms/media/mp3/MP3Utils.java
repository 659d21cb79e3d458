// Stand-in for the host's class MP3Utils: maps an MPEG audio layer to its MPEG-4 audio object type.
package com.lanteza.wms.media.mp3;

public class MP3Utils
{
	// layer I, II, III: object types 32, 33, 34; anything else 0
	public static int layerToObjectType(int layer)
	{
		if (layer >= 1 && layer <= 3)
			return 31 + layer;
		return 0;
	}
}
