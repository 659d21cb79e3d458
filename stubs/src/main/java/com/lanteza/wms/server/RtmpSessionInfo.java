// Stand-in for the host's class RtmpSessionInfo: per-connection state (pending request, idle close, HTTP sessions, write progress).
package com.lanteza.wms.server;

import java.util.HashSet;
import java.util.Set;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public class RtmpSessionInfo
{
	private RtmpRequestMessage pendingRequest = null;
	private boolean closeOnIdle = false;
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();

	public synchronized void setPendingRequest(RtmpRequestMessage request)
	{
		this.pendingRequest = request;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage request = pendingRequest;
		pendingRequest = null;
		return request;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		synchronized (httpSessions)
		{
			httpSessions.add(httpSession);
		}
	}

	// a copy, so the caller can walk it while other requests add sessions
	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		synchronized (httpSessions)
		{
			return new HashSet<IHTTPStreamerSession>(httpSessions);
		}
	}
}
