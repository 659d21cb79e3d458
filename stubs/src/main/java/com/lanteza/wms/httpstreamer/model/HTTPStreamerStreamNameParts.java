// Stand-in for the host's class HTTPStreamerStreamNameParts: a requested stream name split into type prefix, name and repeater name.
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerStreamNameParts
{
	// streamExt is the type prefix with its colon ("mp3:", "smil:"), so that streamExt + resolvedName names the stream again
	public String streamExt = null;
	public String resolvedName = null;
	public String repeaterName = null;
}
