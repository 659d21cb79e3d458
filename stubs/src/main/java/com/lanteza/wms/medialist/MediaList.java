// Stand-in for the host's class MediaList: a media list (SMIL) as segments of renditions.
package com.lanteza.wms.medialist;

import java.util.ArrayList;
import java.util.List;

public class MediaList
{
	private List<MediaListSegment> segments = new ArrayList<MediaListSegment>();

	public void addSegment(MediaListSegment segment)
	{
		segments.add(segment);
	}

	public MediaListSegment getFirstSegment()
	{
		return segments.isEmpty() ? null : segments.get(0);
	}
}
