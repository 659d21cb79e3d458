// Stand-in for the host's class DvrPlayerAdapterBase: the window a DVR playlist covers and whether the recording can serve it yet.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterBase
{
	// the whole recording, from its first entry up to the live edge; null while nothing is recorded
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, Map<String, String> queryParams)
	{
		DvrManifestEntry first = getFirstEntry(store);
		if (first == null)
		{
			return null;
		}
		return new DvrPlaylistRequest(first.getStartTimecode(), -1);
	}

	// the window that every store has recorded: it starts at the latest first entry
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> stores, Map<String, String> queryParams)
	{
		if (stores == null || stores.isEmpty())
		{
			return null;
		}
		long startTime = Long.MIN_VALUE;
		for (IDvrStreamStore store : stores)
		{
			DvrManifestEntry first = getFirstEntry(store);
			if (first == null)
			{
				return null;
			}
			startTime = Math.max(startTime, first.getStartTimecode());
		}
		return new DvrPlaylistRequest(startTime, -1);
	}

	// ready when the store is loaded and has an entry that ends inside the requested window
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		if (store == null || playlistRequest == null || !store.isLoaded())
		{
			return false;
		}
		int type = store.hasVideo() ? 9 : 8;
		DvrManifestEntry entry;
		for (int i = 0; (entry = store.getRecordedEntryByIndex(type, i)) != null; i++)
		{
			long end = entry.getStartTimecode() + entry.getDuration();
			if (end > playlistRequest.getStartTime() && (playlistRequest.getEndTime() < 0 || entry.getStartTimecode() < playlistRequest.getEndTime()))
			{
				return true;
			}
		}
		return false;
	}

	public boolean isPlaylistReady(List<IDvrStreamStore> stores, DvrPlaylistRequest playlistRequest)
	{
		if (stores == null || stores.isEmpty())
		{
			return false;
		}
		for (IDvrStreamStore store : stores)
		{
			if (!isPlaylistReady(store, playlistRequest))
			{
				return false;
			}
		}
		return true;
	}

	private static DvrManifestEntry getFirstEntry(IDvrStreamStore store)
	{
		if (store == null || !store.isLoaded())
		{
			return null;
		}
		return store.getRecordedEntryByIndex(store.hasVideo() ? 9 : 8, 0);
	}
}
