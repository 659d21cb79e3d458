// Stand-in for the host's class IDvrStreamManager: the DVR recordings of one stream, by version name.
package com.lanteza.wms.dvr;

public interface IDvrStreamManager
{
	public IDvrStreamStore getStreamStore(String streamVersion);
}
