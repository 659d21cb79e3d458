// Stand-in for the host's class HTTPStreamerAdapterBase: the host's side of an HTTP streaming adapter (settings, sessions, stream names, responses).
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.HTTPByteRange;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class HTTPStreamerAdapterBase
{
	protected IVHost vhost = null;
	protected WMSProperties properties = new WMSProperties();
	protected DvrPlayerAdapterBase dvrPlayerAdapter = null;

	// packetizer and repeater names are the class names the stream map creates them by
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	protected String dvrPacketizer = null;
	protected String dvrRepeater = null;

	protected long lastHTTPOriginLicenseCheck = -1;

	private String adapterName = null;
	private int sessionProtocol = 0;
	private List<String> pathMarkers = new ArrayList<String>();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();

	// the host hands the adapter its virtual host, name and settings before init()
	public void configure(IVHost vhost, String adapterName, WMSProperties properties)
	{
		this.vhost = vhost;
		this.adapterName = adapterName;
		if (properties != null)
		{
			this.properties = properties;
		}
	}

	public void init()
	{
		liveStreamPacketizer = properties.getPropertyStr("liveStreamPacketizer", liveStreamPacketizer);
		liveStreamRepeater = properties.getPropertyStr("liveStreamRepeater", liveStreamRepeater);
		dvrPacketizer = properties.getPropertyStr("dvrPacketizer", dvrPacketizer);
		dvrRepeater = properties.getPropertyStr("dvrRepeater", dvrRepeater);

		String markers = properties.getPropertyStr("pathMarkers", null);
		if (markers != null)
		{
			for (String marker : markers.split(","))
			{
				if (marker.trim().length() > 0)
				{
					pathMarkers.add(marker.trim());
				}
			}
		}
	}

	// a path is the adapter's when it holds one of the configured markers
	public boolean canHandle(String path)
	{
		for (String marker : pathMarkers)
		{
			if (path.indexOf(marker) >= 0)
			{
				return true;
			}
		}
		return false;
	}

	// the host hands each request of a connection to the adapter that can handle its path; a base adapter serves nothing
	public void service(org.apache.mina.common.IoSession session, com.lanteza.wms.server.RtmpRequestMessage requestMessage, com.lanteza.wms.server.RtmpResponseMessage responseMessage)
	{
		responseMessage.setResponseCode(404);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getAdapterName()
	{
		return adapterName;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	protected boolean checkValidRequest(HTTPStreamerRequest request, HTTPStreamerResponse response)
	{
		String path = request.getRTMPRequest().getPath();
		if (path == null || path.length() == 0)
		{
			response.setResponseCode(400);
			return false;
		}
		String method = request.getRTMPRequest().getMethod();
		if (method != null && !method.equalsIgnoreCase("GET") && !method.equalsIgnoreCase("HEAD"))
		{
			response.setResponseCode(405);
			return false;
		}
		return true;
	}

	protected void setThreadContext(IApplicationInstance appInstance)
	{
		WMSLoggerFactory.putGlobalLogValue("app-instance", appInstance == null ? null : appInstance.getContextStr());
	}

	protected IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String adapterName, boolean create)
	{
		if (vhost == null || vhost.getHTTPStreamerContext() == null)
		{
			return null;
		}
		try
		{
			return vhost.getHTTPStreamerContext().getAppContext(appName, appInstanceName, adapterName, create);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error("cannot create the application context of " + appName + "/" + appInstanceName + " for " + adapterName, e);
			return null;
		}
	}

	protected String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return streamName;
	}

	// the application's "streamType" setting: words joined by '-', e.g. "live", "live-dvr", "live-edge", "live-edge-dvr"
	private List<String> getStreamTypeWords(IApplicationInstance appInstance)
	{
		WMSProperties appProperties = appInstance.getHTTPStreamerProperties();
		String streamType = appProperties == null ? "default" : appProperties.getPropertyStr("streamType", "default");
		return Arrays.asList(streamType.toLowerCase().split("-"));
	}

	protected boolean isLive(IApplicationInstance appInstance)
	{
		return getStreamTypeWords(appInstance).contains("live");
	}

	protected boolean isRepeater(IApplicationInstance appInstance)
	{
		return getStreamTypeWords(appInstance).contains("edge");
	}

	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> queryParams)
	{
		return getStreamTypeWords(appInstance).contains("dvr");
	}

	protected String determineDvrId(boolean isDvr, boolean isRepeater)
	{
		if (!isDvr)
		{
			return null;
		}
		return isRepeater ? dvrRepeater : dvrPacketizer;
	}

	protected int determineSessionType(boolean isLive, boolean isDvr)
	{
		if (isDvr)
		{
			return 3;
		}
		return isLive ? 1 : 2;
	}

	// a recording is kept under its stream name as its version
	protected String determineDvrStreamVersion(Map<String, String> streamVersions, IDvrStreamManager dvrManager, String streamName)
	{
		String version = streamVersions.get(streamName);
		if (version == null)
		{
			version = streamName;
			streamVersions.put(streamName, version);
		}
		return version;
	}

	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrManager, IHTTPStreamerSession session, String streamName)
	{
		DvrSessionInfo dvrSessionInfo = session == null ? null : session.getDvrSessionInfo();
		if (dvrSessionInfo == null)
		{
			return streamName;
		}
		String version = dvrSessionInfo.getStreamVersionName(streamName, false);
		if (version == null)
		{
			version = streamName;
			dvrSessionInfo.putStreamVersionMapping(streamName, version);
		}
		return version;
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		return appContext.getProperties();
	}

	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String dvrId, IHTTPStreamerSession session, List<String> streamNames)
	{
		List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
		for (String streamName : streamNames)
		{
			IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false);
			if (dvrManager == null)
			{
				continue;
			}
			IDvrStreamStore store = dvrManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrManager, session, streamName));
			if (store != null)
			{
				stores.add(store);
			}
		}
		return stores;
	}

	// "mp3:name.mp3", "name.mp3" -> streamExt "mp3:", resolvedName "name.mp3"; a name without either is an "flv:" stream
	protected HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession session, IApplicationInstance appInstance, boolean isRepeater, String streamName)
	{
		HTTPStreamerStreamNameParts parts = new HTTPStreamerStreamNameParts();
		String name = streamName;
		if (name != null && appInstance instanceof ApplicationInstance)
		{
			name = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name, session);
		}
		if (name == null || name.length() == 0)
		{
			return parts;
		}

		String type = "flv";
		int colon = name.indexOf(':');
		int dot = name.lastIndexOf('.');
		if (colon > 0)
		{
			type = name.substring(0, colon).toLowerCase();
			name = name.substring(colon + 1);
		}
		else if (dot > name.lastIndexOf('/') + 1 && dot < name.length() - 1)
		{
			type = name.substring(dot + 1).toLowerCase();
		}

		parts.streamExt = type + ":";
		parts.resolvedName = name;
		if (isRepeater)
		{
			parts.repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, name);
		}
		return parts;
	}

	protected boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String streamName, String streamExt, String resolvedName, IHTTPStreamerSession session)
	{
		String storagePath = appContext.getAppInstance().getStreamStoragePath();
		if (storagePath == null || resolvedName == null)
		{
			return false;
		}
		File file = new File(storagePath, resolvedName);
		String ext = streamExt == null ? "" : streamExt.replace(":", "");
		if (!file.isFile() && ext.length() > 0)
		{
			file = new File(storagePath, resolvedName + "." + ext);
		}
		return file.isFile();
	}

	// sessions by id; idle ones are shut down (and their application told) as requests come in
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest request, IHTTPSessionFactory sessionFactory, IHTTPStreamerApplicationContext appContext, String sessionId, String streamDomainStr, boolean isHTTPOrigin, boolean isDvr, long currentTime)
	{
		HTTPSessionGetResponse response = new HTTPSessionGetResponse();
		List<IHTTPStreamerSession> timedOut = new ArrayList<IHTTPStreamerSession>();
		IHTTPStreamerSession session;
		synchronized (sessions)
		{
			Iterator<IHTTPStreamerSession> iterator = sessions.values().iterator();
			while (iterator.hasNext())
			{
				IHTTPStreamerSession existing = iterator.next();
				if (existing instanceof HTTPStreamerSessionBase && ((HTTPStreamerSessionBase)existing).isTimedOut(currentTime))
				{
					iterator.remove();
					timedOut.add(existing);
				}
			}

			session = sessionId == null ? null : sessions.get(sessionId);
			if (session == null)
			{
				session = sessionFactory.createHTTPSessionInstance();
				String newId;
				do
				{
					newId = String.valueOf(ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE));
				}
				while (sessions.containsKey(newId));

				if (session instanceof HTTPStreamerSessionBase)
				{
					HTTPStreamerSessionBase sessionBase = (HTTPStreamerSessionBase)session;
					sessionBase.appInstance = appContext.getAppInstance();
					sessionBase.sessionId = newId;
					sessionBase.httpOrigin = isHTTPOrigin;
					sessionBase.notifyCreate = true;
					if (isDvr)
					{
						sessionBase.sessionType = 3;
					}
					if (appContext instanceof HTTPStreamerApplicationContextBase)
					{
						sessionBase.userHTTPHeaders.putAll(((HTTPStreamerApplicationContextBase)appContext).userHTTPHeaders);
					}
				}
				if (request != null)
				{
					session.extractHTTPRequestInfo(request);
				}
				if (streamDomainStr != null)
				{
					session.addStreamDomainStrs(Collections.singletonList(streamDomainStr));
				}
				sessions.put(newId, session);
				response.didCreate = true;
			}
			session.touch(currentTime);
		}

		for (IHTTPStreamerSession oldSession : timedOut)
		{
			IApplicationInstance appInstance = ((HTTPStreamerSessionBase)oldSession).getAppInstance();
			if (oldSession instanceof IHTTPSessionNotify && appInstance != null)
			{
				((IHTTPSessionNotify)oldSession).notifyHTTPSessionDestroy(appInstance, oldSession);
			}
			((HTTPStreamerSessionBase)oldSession).shutdown();
		}

		response.httpStreamerSession = session;
		return response;
	}

	// a session is validated the first time it plays, and only serves the address that opened it
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String streamName, String streamExt, String queryStr, String protocolName, IHTTPStreamerSession session, String remoteAddr, long currentTime, boolean isDvr, boolean isLive)
	{
		HTTPStreamerSessionValid result = new HTTPStreamerSessionValid();
		if (!(session instanceof HTTPStreamerSessionBase))
		{
			result.isValidated = session != null;
			result.isActive = session != null;
			return result;
		}

		HTTPStreamerSessionBase sessionBase = (HTTPStreamerSessionBase)session;
		synchronized (sessionBase.lock)
		{
			boolean sameAddress = sessionBase.ipAddress == null ? remoteAddr == null : sessionBase.ipAddress.equals(remoteAddr);
			if (!sessionBase.validated && sameAddress)
			{
				sessionBase.validated = true;
				if (sessionBase.sessionType == 0)
				{
					sessionBase.sessionType = determineSessionType(isLive, isDvr);
				}
				MediaStreamDisconnected stream = new MediaStreamDisconnected();
				stream.init(appInstance.getStreams(), 0, new WMSProperties());
				stream.setName(streamName, null, streamExt, queryStr, 0, -1, 1);
				stream.setHTTPStreamerSession(session);
				sessionBase.stream = stream;
			}
			result.isValidated = sessionBase.validated && sameAddress;
			result.isActive = sessionBase.active;
		}
		session.touch(currentTime);
		return result;
	}

	protected void notifySessionCreate(IHTTPStreamerSession session, IApplicationInstance appInstance)
	{
		if (session instanceof IHTTPSessionNotify)
		{
			((IHTTPSessionNotify)session).notifyHTTPSessionCreate(appInstance, session);
		}
	}

	// the media caster that feeds a repeater edge is started by the host's start in this stand-in, not per request
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext, String repeaterName)
	{
	}

	protected void startDvrRepeat(IHTTPStreamerApplicationContext appContext, String repeaterName)
	{
	}

	protected String getHTTPDate()
	{
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
	}

	protected void setHTTPResponseHeader4xx(IHTTPResponse response, IHTTPStreamerApplicationContext appContext)
	{
		if (appContext instanceof HTTPStreamerApplicationContextBase)
		{
			HTTPStreamerApplicationContextBase contextBase = (HTTPStreamerApplicationContextBase)appContext;
			for (Map.Entry<String, String> header : contextBase.userHTTPHeaders.entrySet())
			{
				response.setHeader(header.getKey(), header.getValue());
			}
			if (contextBase.cacheControlStatus4xx != null)
			{
				response.setHeader("Cache-Control", contextBase.cacheControlStatus4xx);
			}
		}
	}

	protected int setResponseBody(final byte[] data, HTTPByteRange range, HTTPStreamerResponse response)
	{
		IHTTPStreamerBlock block = new IHTTPStreamerBlock()
		{
			public byte[] getBuffer()
			{
				return data;
			}

			public int getOffset()
			{
				return 0;
			}

			public int getLen()
			{
				return data.length;
			}
		};
		return setResponseBody(Collections.singletonList(block), range, response);
	}

	// writes the blocks, or the part of them that a byte range asks for (206, or 416 when it starts past the end)
	protected int setResponseBody(List<? extends IHTTPStreamerBlock> blocks, HTTPByteRange range, HTTPStreamerResponse response)
	{
		long total = 0;
		for (IHTTPStreamerBlock block : blocks)
		{
			total += block.getLen();
		}

		long first = 0;
		long last = total - 1;
		if (range != null)
		{
			if (range.getStart() >= total)
			{
				response.setResponseCode(416);
				response.setHeader("Content-Range", "bytes */" + total);
				return 0;
			}
			first = range.getStart();
			if (range.getEnd() >= 0 && range.getEnd() < last)
			{
				last = range.getEnd();
			}
			response.setResponseCode(206);
			response.setHeader("Content-Range", "bytes " + first + "-" + last + "/" + total);
		}

		int written = 0;
		long position = 0;
		for (IHTTPStreamerBlock block : blocks)
		{
			long sliceStart = Math.max(first, position);
			long sliceEnd = Math.min(last + 1, position + block.getLen());
			if (sliceEnd > sliceStart)
			{
				int len = (int)(sliceEnd - sliceStart);
				response.appendBody(block.getBuffer(), block.getOffset() + (int)(sliceStart - position), len);
				written += len;
			}
			position += block.getLen();
		}
		return written;
	}
}
