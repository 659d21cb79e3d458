// Stand-in for the host's class HTTPStreamerMediaCasterStreamLock: the repeater streams a player holds open until it unlocks them.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

import java.util.HashMap;
import java.util.Map;

public class HTTPStreamerMediaCasterStreamLock
{
	// stream name -> lock key
	private Map<String, String> lockedStreams = new HashMap<String, String>();

	public synchronized void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String packetizerName, String repeaterName, String lockKey)
	{
		lockedStreams.put(streamName, lockKey);
	}

	public synchronized void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		lockedStreams.clear();
	}
}
