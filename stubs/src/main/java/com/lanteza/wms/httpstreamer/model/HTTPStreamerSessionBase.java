// Stand-in for the host's class HTTPStreamerSessionBase: the state of an HTTP streaming session, kept by the adapter that made it.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IOPerformanceCounter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	protected Object lock = new Object();
	protected HTTPStreamerConnectionHolder connectionHolder = new HTTPStreamerConnectionHolder();
	protected IMediaStream stream = null;

	// set by the adapter that makes and validates the session
	protected IApplicationInstance appInstance = null;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected boolean validated = false;
	protected boolean active = true;
	protected boolean httpOrigin = false;
	protected boolean notifyCreate = false;
	protected String ipAddress = null;
	protected String userAgent = null;
	protected Map<String, String> userHTTPHeaders = new LinkedHashMap<String, String>();
	protected boolean acceptSession = true;
	protected String redirectSessionURL = null;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = -1;
	protected String userQueryStr = null;
	protected String vodTranscodeNGRP = null;

	private int sessionProtocol = 0;
	private int sessionTimeout = 0;
	private long lastTouch = -1;
	private String streamName = null;
	private String streamExt = null;
	private long streamPosition = 0;
	private boolean playLogged = false;
	private Set<String> streamDomainStrs = new HashSet<String>();
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private DvrSessionInfo dvrSessionInfo = null;
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private Map<String, HTTPStreamerFileInfo> fileInfos = new HashMap<String, HTTPStreamerFileInfo>();
	private TranscoderVODSession transcoderVODSession = null;
	private Object transcoderVODIndex = null;
	private Map<String, Object> transcoderVODIndexDestinationsMap = new HashMap<String, Object>();
	private List<String> transcoderVODIndexDestinationsOrder = new ArrayList<String>();

	public HTTPStreamerSessionBase()
	{
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			active = false;
		}
		streamLock.unlockRepeaterStreams(appInstance);
	}

	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue("session-id", sessionId);
		WMSLoggerFactory.putGlobalLogValue("stream-name", streamName);
		WMSLoggerFactory.putGlobalLogValue("stream-type", streamExt);
		WMSLoggerFactory.putGlobalLogValue("stream-position", String.valueOf(streamPosition));
		WMSLoggerFactory.putGlobalLogValue("client-ip", ipAddress);
		WMSLoggerFactory.putGlobalLogValue("user-agent", userAgent);
	}

	public void clearLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue("session-id", null);
		WMSLoggerFactory.putGlobalLogValue("stream-name", null);
		WMSLoggerFactory.putGlobalLogValue("stream-type", null);
		WMSLoggerFactory.putGlobalLogValue("stream-position", null);
		WMSLoggerFactory.putGlobalLogValue("client-ip", null);
		WMSLoggerFactory.putGlobalLogValue("user-agent", null);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public boolean isValidated()
	{
		return validated;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		this.sessionTimeout = sessionTimeout;
	}

	// idle longer than the session timeout (never when no timeout is set)
	public boolean isTimedOut(long currentTime)
	{
		synchronized (lock)
		{
			return sessionTimeout > 0 && lastTouch >= 0 && currentTime - lastTouch > sessionTimeout;
		}
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public void setTranscoderVODIndex(Object transcoderVODIndex)
	{
		this.transcoderVODIndex = transcoderVODIndex;
	}

	public void setTranscoderVODSession(TranscoderVODSession transcoderVODSession)
	{
		this.transcoderVODSession = transcoderVODSession;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void touch(long currentTime)
	{
		synchronized (lock)
		{
			lastTouch = currentTime;
		}
	}

	public void extractHTTPRequestInfo(IHTTPRequest request)
	{
		ipAddress = request.getRemoteAddr();
		userAgent = request.getHeader("User-Agent");
	}

	public void addUserHTTPHeaders(IHTTPResponse response)
	{
		for (Map.Entry<String, String> header : userHTTPHeaders.entrySet())
		{
			response.setHeader(header.getKey(), header.getValue());
		}
	}

	public boolean getAndClearNotifyCreate()
	{
		synchronized (lock)
		{
			boolean result = notifyCreate;
			notifyCreate = false;
			return result;
		}
	}

	public boolean checkAndSetPlayLogged()
	{
		synchronized (lock)
		{
			boolean result = playLogged;
			playLogged = true;
			return result;
		}
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public boolean isHTTPOrigin()
	{
		return httpOrigin;
	}

	public boolean isRedirectSession()
	{
		return redirectSessionURL != null;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void doSessionRedirect(IHTTPResponse response)
	{
		response.setResponseCode(302);
		response.setHeader("Location", redirectSessionURL);
	}

	public void addStreamDomainStrs(List<String> streamDomainStrs)
	{
		synchronized (lock)
		{
			this.streamDomainStrs.addAll(streamDomainStrs);
		}
	}

	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized (lock)
		{
			return streamDomainStrs.contains(streamDomainStr);
		}
	}

	public void lockRepeaterStreams(List<String> streamNames, String packetizerName, String repeaterName, String streamTypeStr)
	{
		for (String streamName : streamNames)
		{
			streamLock.lockRepeaterStreams(streamName, appInstance, packetizerName, repeaterName, streamTypeStr);
		}
	}

	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public void putFileInfo(String path, HTTPStreamerFileInfo fileInfo)
	{
		synchronized (lock)
		{
			fileInfos.put(path, fileInfo);
		}
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public TranscoderVODSession getTranscoderVODSession()
	{
		return transcoderVODSession;
	}

	public Object getTranscoderVODIndex()
	{
		return transcoderVODIndex;
	}

	@SuppressWarnings("rawtypes")
	public Map getTranscoderVODIndexDestinationsMap()
	{
		return transcoderVODIndexDestinationsMap;
	}

	public List<String> getTranscoderVODIndexDestinationsOrder()
	{
		return transcoderVODIndexDestinationsOrder;
	}
}
