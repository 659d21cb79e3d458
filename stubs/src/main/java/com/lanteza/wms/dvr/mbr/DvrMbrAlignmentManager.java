// Stand-in for the host's class DvrMbrAlignmentManager: makes and keeps the alignments of multi-bitrate DVR stores.
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrMbrAlignmentManager
{
	private static final DvrMbrAlignmentManager instance = new DvrMbrAlignmentManager();

	private Map<String, IDvrMbrPlaylistAlignment> alignments = new HashMap<String, IDvrMbrPlaylistAlignment>();

	public static DvrMbrAlignmentManager getInstance()
	{
		return instance;
	}

	// the id names the set of stores
	public String determineId(List<IDvrStreamStore> stores)
	{
		StringBuilder id = new StringBuilder();
		for (IDvrStreamStore store : stores)
		{
			if (id.length() > 0)
			{
				id.append('-');
			}
			id.append(Integer.toHexString(System.identityHashCode(store)));
		}
		return id.toString();
	}

	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		return id == null ? null : alignments.get(id);
	}

	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appContext, List<Long> bitrates, List<IDvrStreamStore> stores)
	{
		if (stores == null || stores.isEmpty())
		{
			return null;
		}
		String id = determineId(stores);
		IDvrMbrPlaylistAlignment alignment = alignments.get(id);
		if (alignment == null)
		{
			alignment = new StartTimeAlignment(id, stores);
			alignments.put(id, alignment);
		}
		return alignment;
	}

	// fragment n is the first store's entry n; in another store it is the entry that starts closest to it
	private static class StartTimeAlignment implements IDvrMbrPlaylistAlignment
	{
		private String id;
		private List<IDvrStreamStore> stores;

		StartTimeAlignment(String id, List<IDvrStreamStore> stores)
		{
			this.id = id;
			this.stores = new ArrayList<IDvrStreamStore>(stores);
		}

		public String getId()
		{
			return id;
		}

		public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index)
		{
			if (!stores.contains(store))
			{
				return null;
			}
			IDvrStreamStore reference = stores.get(0);
			DvrManifestEntry referenceEntry = reference.getRecordedEntryByIndex(entryType(reference), (int)index);
			if (referenceEntry == null)
			{
				return null;
			}
			if (store == reference)
			{
				return new DvrMbrAlignedEntry(store, index, 0);
			}

			int type = entryType(store);
			int bestIndex = -1;
			long bestDelta = 0;
			DvrManifestEntry entry;
			for (int i = 0; (entry = store.getRecordedEntryByIndex(type, i)) != null; i++)
			{
				long delta = referenceEntry.getStartTimecode() - entry.getStartTimecode();
				if (bestIndex < 0 || Math.abs(delta) < Math.abs(bestDelta))
				{
					bestIndex = i;
					bestDelta = delta;
				}
			}
			return bestIndex < 0 ? null : new DvrMbrAlignedEntry(store, bestIndex, bestDelta);
		}

		private static int entryType(IDvrStreamStore store)
		{
			return store.hasVideo() ? 9 : 8;
		}
	}
}
