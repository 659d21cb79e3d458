// Stand-in for the host's class MediaCasterId: the stream name a media caster feeds.
package com.lanteza.wms.mediacaster;

public class MediaCasterId
{
	private String name;

	public MediaCasterId(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
