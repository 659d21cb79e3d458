// Stand-in for the host's class IDvrMbrPlaylistAlignment: lines up the entries of several DVR stores (one per bitrate).
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

public interface IDvrMbrPlaylistAlignment
{
	public String getId();

	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index);
}
