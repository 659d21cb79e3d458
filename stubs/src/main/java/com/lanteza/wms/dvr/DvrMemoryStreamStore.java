// Stand-in for the host's class DvrMemoryStreamStore: an in-memory DVR recording that the recorder (or a test) fills entry by entry.
package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrMemoryStreamStore implements IDvrStreamStore
{
	private String streamName;
	private boolean loaded = true;
	private Map<Integer, List<DvrManifestEntry>> entries = new HashMap<Integer, List<DvrManifestEntry>>();
	private Map<Integer, List<DvrChunk>> chunks = new HashMap<Integer, List<DvrChunk>>();

	public DvrMemoryStreamStore(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public synchronized void addEntry(int type, DvrManifestEntry entry, DvrChunk chunk)
	{
		List<DvrManifestEntry> typeEntries = entries.get(type);
		if (typeEntries == null)
		{
			typeEntries = new ArrayList<DvrManifestEntry>();
			entries.put(type, typeEntries);
			chunks.put(type, new ArrayList<DvrChunk>());
		}
		typeEntries.add(entry);
		chunks.get(type).add(chunk);
	}

	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public synchronized boolean hasAudio()
	{
		return entries.containsKey(8);
	}

	public synchronized boolean hasVideo()
	{
		return entries.containsKey(9);
	}

	public synchronized boolean hasData()
	{
		return entries.containsKey(18);
	}

	public synchronized DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		List<DvrManifestEntry> typeEntries = entries.get(type);
		if (typeEntries == null || index < 0 || index >= typeEntries.size())
		{
			return null;
		}
		return typeEntries.get(index);
	}

	public synchronized DvrChunk getDvrChunkByIndex(int type, int index)
	{
		List<DvrChunk> typeChunks = chunks.get(type);
		if (typeChunks == null || index < 0 || index >= typeChunks.size())
		{
			return null;
		}
		return typeChunks.get(index);
	}
}
