package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrPlayerAdapterBase;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

// DVR playback in this format: manifest, bootstrap and fragments read from the host's DVR store
public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	public DvrPlayerAdapterSanJose()
	{
		super();
	}

	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		throw new UnsupportedOperationException();
	}

	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		throw new UnsupportedOperationException();
	}

	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appContext, String urlHeader, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String streamName, IHTTPStreamerSanJoseIndex streamIndex, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		throw new UnsupportedOperationException();
	}

	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		throw new UnsupportedOperationException();
	}

	public LiveStreamPacketizerSanJoseChunk convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, int storeIndex, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry dataEntry, DvrChunk dataChunk, long startOffset)
	{
		throw new UnsupportedOperationException();
	}
}
