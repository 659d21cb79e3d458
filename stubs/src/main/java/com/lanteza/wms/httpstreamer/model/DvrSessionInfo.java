// Stand-in for the host's class DvrSessionInfo: what a DVR session plays (recorder id, stream versions, requested window, alignment id).
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	private IApplicationInstance appInstance;
	private String dvrId;
	private Map<String, String> streamVersions = new HashMap<String, String>();
	private DvrPlaylistRequest playlistRequest = null;
	private String playlistAlignmentId = null;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrId)
	{
		this.appInstance = appInstance;
		this.dvrId = dvrId;
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrId, Map<String, String> streamVersions, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this(appInstance, dvrId);
		if (streamVersions != null)
		{
			this.streamVersions.putAll(streamVersions);
		}
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public synchronized boolean hasStreamVersion(String streamName)
	{
		return streamVersions.containsKey(streamName);
	}

	public synchronized void putStreamVersionMapping(String streamName, String streamVersion)
	{
		streamVersions.put(streamName, streamVersion);
	}

	// with useNameIfNone, a stream without a mapping plays its own name
	public synchronized String getStreamVersionName(String streamName, boolean useNameIfNone)
	{
		String version = streamVersions.get(streamName);
		if (version == null && useNameIfNone)
		{
			version = streamName;
		}
		return version;
	}

	public synchronized String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}

	public synchronized void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}
}
