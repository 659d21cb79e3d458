// Stand-in for the host's class IDvrStreamStore: a stream's DVR recording, entries and chunks by index per packet type (8 audio, 9 video, 18 data).
package com.lanteza.wms.dvr;

public interface IDvrStreamStore
{
	public String getStreamName();

	public boolean isLoaded();

	public boolean hasAudio();

	public boolean hasVideo();

	public boolean hasData();

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public DvrChunk getDvrChunkByIndex(int type, int index);
}
