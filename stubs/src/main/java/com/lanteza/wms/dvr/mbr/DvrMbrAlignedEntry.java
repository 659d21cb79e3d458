// Stand-in for the host's class DvrMbrAlignedEntry: where a fragment of an aligned multi-bitrate DVR playlist lies in one store.
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry
{
	public IDvrStreamStore actualStore = null;
	public long actualStoreIndex = -1;
	public long delta = 0;

	public DvrMbrAlignedEntry(IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}
}
