// Stand-in for the host's class MediaListSegment: one segment of a media list, the renditions to switch between.
package com.lanteza.wms.medialist;

import java.util.ArrayList;
import java.util.List;

public class MediaListSegment
{
	private List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();

	public void addRendition(MediaListRendition rendition)
	{
		renditions.add(rendition);
	}

	public List<MediaListRendition> getRenditions()
	{
		return renditions;
	}
}
