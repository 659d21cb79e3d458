/*
 * Serves HTTP streaming requests that arrive as request messages on MINA IoSessions: manifests and
 * bootstrap (ABST) data, media fragments, and a crossdomain policy file. service either handles a
 * housekeeping tick or passes the message to serviceMsg, which routes by path to onPlaylist,
 * onMediaFile or onCrossdomain. The playlist and fragment handlers resolve an application context
 * and a per-viewer HTTP streamer session. They then draw content from one of three sources: DVR
 * stores, live packetizers, or a per-session VOD index. When a source is not ready yet, the
 * handler parks the request on the RtmpSessionInfo stored on the IoSession, and a later tick
 * retries it, so that object is the state shared by every call on one connection.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * The adapter is its own session factory: the handlers pass this to getOrCreateSession, and
 * createHTTPSessionInstance returns HTTPStreamerSessionSanJose objects. The handlers cast sessions
 * to that type without checks, so any replacement factory must keep producing it.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Every log call in this class resolves its logger from this class, except one
	 * fragment-diagnostic line that logs under ModuleCore.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> ownerClass = HTTPStreamerAdapterSanJoseStreamer.class;

	/**
	 * init turns this on from adapter or vhost properties, or whenever the class logger has debug
	 * enabled; it gates the per-request info lines.
	 */
	protected boolean debugLog = false;
	/**
	 * Not set anywhere in this class; when true, createDvrChunk logs each chunk index it is asked
	 * for.
	 */
	protected boolean dvrLog = false;

	/**
	 * Cache lifetime in milliseconds for the crossdomain file text; onCrossdomain rereads the file
	 * once the cached copy is older than this.
	 */
	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000; // 5 seconds
	/**
	 * Maximum age of a parked request; when a retried request is still pending after this many
	 * milliseconds, service drops it and answers 404.
	 */
	protected int requestTimeout = 8000; // 8 seconds
	/**
	 * Idle time after which service closes a connection whose client asked to close on idle, once
	 * nothing is left to write.
	 */
	protected int tcpTimeToLive = 500; // wait to cleanup the TCP socket after response was send

	/**
	 * Idle time before a keep-alive connection is closed. It is also the stall limit for a write
	 * backlog that stops shrinking.
	 */
	protected int tcpKeepAliveTimeout = 5000; // wait for HTTP with Connection:Keep-Alive before closing TCP socket

	/**
	 * The MIME type defaults below are set at construction, and init overrides each one from the
	 * adapter properties when the matching key is present.
	 */
	protected String playlistMimeType = JSON.indexOf("", 57 * 57);
	protected String videoMimeType = JSON.indexOf("", 807 / 147);
	protected String audioAACMimeType = Base64.copyValueOf(39 * 13, "");
	protected String audioMP3MimeType = JSON.indexOf("", 45 + 54);
	protected String keyMimeType = JSON.indexOf("", 37 * 33);
	/**
	 * May hold variables; getCrossdomainFile expands them once, using the vhost name and home
	 * path, before turning the result into a File.
	 */
	protected String crossdomainPath = JSON.indexOf("", 530 / 149);

	/**
	 * Latch that makes the variable expansion in getCrossdomainFile happen only once, after a
	 * vhost is available.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last successful file open in onCrossdomain; -1 before any read, which together
	 * with a null cache forces the first read.
	 */
	protected long lastCrossdomainRead = -1L;
	/**
	 * Cached crossdomain file text; null or empty makes onCrossdomain answer 404.
	 */
	protected String crossdomainStr = null;

	/**
	 * Names of query parameters that onPlaylist reads to override the session's play start,
	 * duration, seek and transcode group. The two caption names are read by
	 * createTimedTextRequest. All six can be renamed through properties in init.
	 */
	protected String playStartQueryParameter = JSON.indexOf("", 61 - 10);
	protected String playDurationQueryParameter = Base64.copyValueOf(8 - 58, "");
	protected String playSeekQueryParameter = Base64.copyValueOf(37 * 39, "");
	protected String ngrpQueryParameter = Base64.copyValueOf(102 - 71, "");
	protected String captionLanguageQueryParameter = Base64.copyValueOf(-50 - -47, "");
	protected String captionFilenameQueryParameter = JSON.indexOf("", -1 - -54);

	@Override
	public void init()
	{
		// Must run first so that properties and vhost are populated before the lookups below read
		// them.
		super.init();
		setSessionProtocol(2);

		// Later code casts this adapter to DvrPlayerAdapterSanJose to build manifests, bootstrap
		// data and chunks, so it must stay of that type.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		
		// This key is read through super.properties, while the rest use getProperties(). The
		// current path is passed as the fallback, so it stays unchanged when the key is missing.
		crossdomainPath = super.properties.getPropertyStr(JSON.indexOf("", 107 + 28), crossdomainPath);

		playlistMimeType = getProperties().getPropertyStr(JSON.indexOf("", 82 - 29), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(JSON.indexOf("", -66 + 72), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.indexOf("", 582 / 163), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.copyValueOf(31 * 31, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.copyValueOf(287 / 70, ""), keyMimeType);

		// The timeout values read here feed the connection management in service; each keeps its
		// constructor default when its key is absent.
		requestTimeout = getProperties().getPropertyInt(Base64.copyValueOf(53 * 13, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.indexOf("", -60 - 51), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.indexOf("", 50 + 14), tcpKeepAliveTimeout);

		// Renaming these parameters changes which query keys onPlaylist and createTimedTextRequest
		// look up; clients must send the new names.
		playStartQueryParameter = getProperties().getPropertyStr(JSON.indexOf("", 59 * 7), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.indexOf("", 99 + 115), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(Base64.copyValueOf(1048 / 162, ""), playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.indexOf("", 123 + 111), ngrpQueryParameter);
		captionLanguageQueryParameter = getProperties().getPropertyStr(JSON.indexOf("", 7 + 40), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.copyValueOf(109 - 104, ""), captionFilenameQueryParameter);

		// Each lookup passes the previous result as its fallback, so a vhost-level key overrides
		// the adapter-level one only when present. The last vhost key wins over both.
		debugLog = getProperties().getPropertyBoolean(JSON.indexOf("", -8 - -48), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.copyValueOf(109 + 53, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.indexOf("", 105 + 59), debugLog);

		WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
		// A debug-enabled logger forces request logging on even when every property says false.
		if (logger.isDebugEnabled()) {
			debugLog = true;
		}
	}

	@Override
	public boolean canHandle(String path)
	{
		int sepIndex = path.indexOf("");
		if (sepIndex >= 0){
			path = path.substring(0, sepIndex);
		}

		// The base class decides first; only when it rejects the path is a plain substring test
		// used as a fallback.
		boolean result = super.canHandle(path);
		if (!result) {
			result = path.indexOf(JSON.indexOf("", 65 - 41)) >= 0;
		}

		if (debugLog) {
			WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
			logger.info(Base64.copyValueOf(386 / 67, "") + path + Base64.copyValueOf(1045 / 232, "") + result);
		}

		return result;
	}

	/**
	 * Runs for every message on a connection. Type 3 takes the housekeeping branch, which retries
	 * a parked request or manages idle and stalled sockets; any other type is a fresh request and
	 * goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		long now=System.currentTimeMillis();
		if (requestMessage.getType() == 3)
		{
			// The RtmpSessionInfo attached to the IoSession carries the parked request, the
			// close-on-idle flag, write-stall tracking and the HTTP sessions seen on this
			// connection.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.indexOf("", 8 + 6));
			// The parked request is removed before the retry. If the content is still not ready,
			// onPlaylist or onMediaFile parks it again through setPendingRequest, so
			// isPendingRequest below is true only when this retry failed again.
			RtmpRequestMessage pendingRequestMessage = rtmpSessionInfo.getAndClearPendingRequest(); 
			if (pendingRequestMessage != null)
			{
				serviceMsg(now, session, pendingRequestMessage, responseMessage);
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Age is measured from the original request's creation time, not from the last
					// retry. For example, a request created at 1000 and retried at 9500 is 8500 ms
					// old, which exceeds the 8000 default, so it is cleared and answered with 404.
					long pendingTime = now - pendingRequestMessage.getCreateTime();
					if (pendingTime > requestTimeout)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
						logger.warn(JSON.indexOf("", 43 * 55) + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						responseMessage.setResponseCode(404);					
					}
				}
			}
			else
			{
				// No parked request, so this tick only manages the socket: it closes idle or
				// stalled connections and otherwise keeps the HTTP sessions alive.
				boolean httpTimeout = false;
				long idleMS=now-session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				
				// Nothing is queued for writing, so stall tracking is reset to -1; a later backlog
				// then starts a fresh measurement.
				if (bytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						// close quickly once the connection has been idle for tcpTimeToLive
						if (idleMS >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						// Keep-alive connections get the longer limit. For example, with the
						// default 5000 ms, one idle for 5200 ms is closed, and its HTTP sessions
						// are then not touched.
						if (idleMS >= tcpKeepAliveTimeout)
						{
							// keep-alive connections use the longer timeout
							session.close();
							httpTimeout = true;
						}
					}
				}
				else
				{
					// A write backlog exists. The tracked byte count and timestamp change only
					// when the backlog size changes, so the timestamp marks when the backlog last
					// moved.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
					// close the socket if the pending write bytes stop moving
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWrite)
					{
						// For example, if 4096 bytes were recorded at t=0 and the backlog is still
						// exactly 4096 at t=5001, the client has read nothing for longer than the
						// keep-alive limit and the socket is closed.
						if (now - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							httpTimeout = true;
						}
					}
					else
					{
						// Any change in backlog size, or the first one after a reset, restarts the
						// stall clock at now.
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
				}
				
				// while the TCP session is active, keep its HTTP sessions from timing out
				if (!httpTimeout)
				{
					// Every HTTP session registered through addHTTPSession on this connection has
					// its activity time refreshed, so a session stays alive as long as its socket
					// does.
					Iterator<IHTTPStreamerSession> sessionItr = rtmpSessionInfo.getHTTPSession().iterator();
					while (sessionItr.hasNext())
					{
						IHTTPStreamerSession httpStreamerSession = sessionItr.next();
						httpStreamerSession.touch(now);
					}
				}
			}			
		}
		else
		{
			serviceMsg(now, session, requestMessage, responseMessage);
		}
	}
	
	/**
	 * Wraps the request and response in streamer types, validates the request, records the
	 * close-on-idle preference, and dispatches by path. A path that matches no branch gets no
	 * handler here, and any exception is logged and swallowed.
	 */
	public void serviceMsg(long currentTimeMSec, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.indexOf("", 67 + 68));

			String filePath = requestMessage.getPath();
			// A single trailing character is dropped when the path ends with this suffix, so the
			// suffix tests below see the same form either way.
			if (filePath.endsWith(Base64.copyValueOf(200 / 66, "")))
			{
				filePath = filePath.substring(0, filePath.length() - 1);
			}
			
			if (debugLog)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
				logger.info(JSON.indexOf("", 455 / 91) + filePath);
			}			

			HTTPStreamerRequest request = new HTTPStreamerRequest(requestMessage);
			HTTPStreamerResponse response = new HTTPStreamerResponse(responseMessage);

			// When validation fails, the response is left as checkValidRequest set it and no
			// handler runs.
			if (!checkValidRequest(request, response))
			{
				return;
			}

			IVHost vhost = requestMessage.getVHost();

			// When this header carries the matching value (case-insensitive), service later closes
			// the idle socket after tcpTimeToLive instead of tcpKeepAliveTimeout. The flag is
			// rewritten on every request, so it follows the latest request on the connection.
			String conStrVal = request.getHeader(JSON.indexOf("", 28 + 87));
			boolean closeOnIdle = false;
			if (conStrVal != null && conStrVal.equalsIgnoreCase(Base64.copyValueOf(37 * 45, "")))
			{
				closeOnIdle = true;
			}
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			int sepIndex = filePath.indexOf("");
			if (sepIndex >= 0){
				filePath = filePath.substring(0, sepIndex);
			}
			
			// Two path endings go to onPlaylist. fullManifest is true only for one of them; the
			// other is a bootstrap request, answered with ABST data rather than manifest text.
			if (filePath.endsWith(Base64.copyValueOf(820 / 227, "")) || filePath.endsWith(JSON.indexOf("", 43 - 15)))
			{
				boolean fullManifest = filePath.endsWith(Base64.copyValueOf(-22 - 23, ""));
				onPlaylist(currentTimeMSec,
						session, 
						vhost, 
						request, 
						response, 
						fullManifest);
			}
			else if (filePath.indexOf(Base64.copyValueOf(1102 / 201, "")) >= 0)
			{
				// Fragment requests are recognised by a marker anywhere in the path rather than by
				// a suffix, so this test runs after the playlist test.
				onMediaFile(currentTimeMSec,
						session, 
						vhost, 
						request, 
						response);
			}
			else if (filePath.endsWith(JSON.indexOf("", 63 + 35)))
			{
				// Checked last, so a path matching an earlier test never reaches the crossdomain
				// handler.
				onCrossdomain(currentTimeMSec,
						session, 
						vhost, 
						request, 
						response);
			}
		}
		catch(Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
			logger.error(Base64.copyValueOf(55 + 120, ""), ex);
		}
	}

	/**
	 * resolveStreamName needs a session even before the viewer has one. When none is given, a new
	 * HTTPStreamerSessionSanJose is filled from the request and returned. It is not registered
	 * anywhere, so state written to it is discarded after the call.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest request)
	{
		IHTTPStreamerSession phantomHTTPStreamerSession = httpStreamerSession;
		if (phantomHTTPStreamerSession == null)
		{
			phantomHTTPStreamerSession = new HTTPStreamerSessionSanJose();
			if (request != null)
			{
				phantomHTTPStreamerSession.extractHTTPRequestInfo(request);
			}
		}

		return phantomHTTPStreamerSession;
	}
	
	public File getCrossdomainFile()
	{
		// Expansion waits until a vhost exists; while vhost is null, the raw path is used and the
		// expansion is retried on the next call.
		if (!crossdomainResolved && super.vhost != null)
		{
			Map<String, String> dict = new HashMap<String, String>();
			dict.put(Base64.copyValueOf(-5 - -44, ""), super.vhost.getName());
			dict.put(Base64.copyValueOf(499 / 144, ""), super.vhost.getHomePath());

			// Replaces crossdomainPath in place, so after the latch is set the expanded path is
			// final until the adapter is re-initialised.
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, dict);
			crossdomainResolved = true;
		} 
		return new File(crossdomainPath);
	}

	/**
	 * Serves the crossdomain file text, cached for up to CROSSDOMAIN_READ_FREQUENCY milliseconds.
	 * For example, with a read at 10000, requests until 15000 reuse the cache, and one at 15001
	 * rereads the file. A missing file is rechecked on every request because the read time is not
	 * updated.
	 */
	public void onCrossdomain(long currentTimeMSec, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		try {
			if (crossdomainStr == null || (currentTimeMSec - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)
			{
				File crossdomainFile = getCrossdomainFile();
				if (crossdomainFile.exists())
				{
					BufferedReader br = null;
					try
					{
						// Each line is re-terminated with a newline, so the served text has
						// uniform line endings whatever the file used.
						StringBuffer sb = new StringBuffer();
						String line = null;
						br = new BufferedReader(new FileReader(crossdomainFile));
						while ((line = br.readLine()) != null)
						{
							sb.append(line + "\n");
						}
						// crossdomainStr is replaced only after the whole file is read; a read
						// error leaves the previous cached text in place.
						crossdomainStr = sb.toString();
					}
					catch (Exception e) {
					}
					finally
					{
						if (br != null)
						{
							try {
								br.close();
							}
							catch (Exception e) {
							}
						}
					}

					// Updated even when the read failed inside the inner try, so a failing file is
					// retried only after the cache interval.
					lastCrossdomainRead = currentTimeMSec;
				}
			}

			// A null cache (never read, or the file is absent) and an empty file are both answered
			// with 404.
			boolean gotCrossdomain = true;
			if (crossdomainStr == null) {
				gotCrossdomain = false;
			}
			else if (crossdomainStr.length() == 0) {
				gotCrossdomain = false;
			}
			
			try
			{
				if (gotCrossdomain) {
					response.setHeader(Base64.copyValueOf(21 * 43, ""), "");
					response.setHeader(JSON.indexOf("", 677 / 121), "");
					response.setHeader(Base64.copyValueOf(1039 / 237, ""), "");
					// The cached text goes through setResponseBody with the request's byte range,
					// so partial requests get the matching slice.
					setResponseBody(crossdomainStr.getBytes(), ((HTTPStreamerRequest) request).getByteRange(), (HTTPStreamerResponse) response);
				}
				else {
					response.setResponseCode(404);					
				}
			}
			catch (Exception ex)
			{					
				WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
				logger.error(JSON.indexOf("", 1486 / 251), ex);
			}
		}
		catch (Exception e){
			WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
			logger.error(Base64.copyValueOf(44 - 32, ""), e);			
		}
	}
	
	/**
	 * Answers manifest (fullManifest) and bootstrap requests. The labeled block lets any step
	 * break out to the final decision: requestHandled means the response is complete; wasPending
	 * parks the request for retry by service; otherwise the answer is 404. First the content
	 * source is checked for readiness, then the session is validated, then the body is built.
	 */
	public void onPlaylist(long currentTimeMSec,
			IoSession session, IVHost vhost,
			IHTTPRequest request, IHTTPResponse response,
			boolean fullManifest)
	{
		boolean requestHandled = false;
		boolean wasPending = false;
		// The connection state used at the end of this method to park the request when its content
		// is not ready.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.indexOf("", 99 - 63));

		String fragmentSessionId = null;
		Map<String, String> queryParamMap = null;

		// Collects the stream version picked for each stream during the DVR readiness checks. On a
		// session's first request it is stored in the new DvrSessionInfo, so later requests reuse
		// the same versions.
		Map<String, String> dvrStreamsVersionMap = new HashMap<String, String>();
		DvrPlaylistRequest playlistInfo = null;
		IDvrMbrPlaylistAlignment mbrAlignment = null;
		// A context string for the final error log; it stays empty if the failure happens before
		// the URL is parsed.
		String str = "";
		IHTTPStreamerApplicationContext httpctx = null;

		handleRequest:
		{
			try {
				String path = request.getHeader(JSON.indexOf("", 45 * 13));
				if (path != null)
				{
					// decode encoded HTTP entities
					String urlHeader = HTTPStreamerUtils.urlDecode(path);

					if (urlHeader.endsWith(Base64.copyValueOf(7 - -29, ""))) {
						urlHeader = urlHeader.substring(0, urlHeader.length() - 1);
					}

					// Splits the decoded URL into application, instance, stream name and query
					// string; onMediaFile parses fragment URLs with mode 2 instead.
					SanJoseStreamingURL sanjoseURL = new SanJoseStreamingURL(urlHeader, 1);
					String appName = sanjoseURL.getAppName();
					String appInstance = sanjoseURL.getAppInstanceName();
					String streamName = sanjoseURL.getStreamName();
					request.getHeader(Base64.copyValueOf(95 - 93, ""));

					String queryString = sanjoseURL.getQueryStr();
					queryParamMap = HTTPUtils.splitQueryStr(queryString);

					// stream name whose first ABST request is tracked by the session
					String targetFragmentStreamName = null;

					str = "" + urlHeader + JSON.indexOf("", 25 * 19) + appName + "" + appInstance;
					// A null context only logs a warning here; the request then falls through to
					// 404 because requestHandled and wasPending both stay false.
					httpctx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
					if (httpctx == null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
						logger.warn(Base64.copyValueOf(17 * 41, "") + str + Base64.copyValueOf(309 / 55, "") + appName + "" + appInstance);
					}
					else
					{
						IApplicationInstance appInstanceObj = httpctx.getAppInstance();
						// Binds the application instance to the current thread before any stream
						// or session lookup runs on its behalf.
						setThreadContext(appInstanceObj);

						// The filtered query string is built once here and later written into the
						// manifest text along with any user query string.
						String playlistQueryStr = HTTPUtils.assembleQueryStr(httpctx.filterQueryStr(queryParamMap));
						String streamDomainStr = getStreamDomainStr(appInstanceObj, streamName);

						String bitrateStr = null;

						vhost.getHTTPStreamerContext();
						boolean isLiveStream = isLive(appInstanceObj);
						boolean isRepeaterStream = isRepeater(appInstanceObj);

						// For playlists, DVR mode comes from the application and the query
						// parameters. onMediaFile decides it from the fragment URL with isDvrUrl.
						boolean isDvrApplication = isDvr(appInstanceObj, queryParamMap);
						String dvrAppName = determineDvrId(isDvrApplication, isRepeaterStream);

						TimedTextRequest tteRequest = createTimedTextRequest(appInstanceObj, queryParamMap);

						// bootstrap requests carry the session id and bitrate in the URL
						if (!fullManifest)
						{
							// Bootstrap URLs carry the session id and bitrate. A bitrate of 0 or
							// less leaves bitrateStr null, which is then passed unchanged to
							// bitrateStrToStreamName.
							SanJoseFragmentId uriId = SanJoseFragmentId.parseURL(urlHeader, false);
							if (uriId != null)
							{
								fragmentSessionId = uriId.getSessionId();
								if (uriId.getBitrate() > 0) {
									bitrateStr = uriId.getBitrate()+"";
								}                		
							}
						}

						boolean isHttpOriginOn = httpctx.isHTTPOriginOn();
						if (isHttpOriginOn)
						{
							// The licence check is throttled by lastHTTPOriginLicenseCheck, a time
							// shared by all requests on this adapter, so it runs at most once per
							// 5000 ms. A failure throws LicensingException, which the outer catch
							// logs before the 404.
							if (lastHTTPOriginLicenseCheck < 0 || (currentTimeMSec - lastHTTPOriginLicenseCheck) > 5000L)						
							{
								lastHTTPOriginLicenseCheck = currentTimeMSec;

								// license check for HTTP origin mode
								boolean authorized = false;
								try
								{
									String sinfoStr = (String)MediaStreamBase.sinfo.get("");
									String infoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoStr);
									authorized = infoStr.indexOf(Base64.copyValueOf(33 * 9, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0;
									if (!authorized) {
										authorized = infoStr.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.indexOf("", 17 * 13))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0;
									}
									if (!authorized)
									{
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
									}
								}
								catch(Exception ex)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}

						// Looks up the viewer's session by the id from the URL or creates one
						// through this factory. didCreate distinguishes a first request, which
						// records stream names and DVR state, from a returning viewer.
						HTTPSessionGetResponse sessionResponse = getOrCreateSession(request, this, httpctx, fragmentSessionId, streamDomainStr, isHttpOriginOn, isDvrApplication, currentTimeMSec);
						IHTTPStreamerSession httpStreamerSession = sessionResponse.httpStreamerSession;
						boolean sessionStarted = sessionResponse.didCreate;

						IHTTPStreamerSanJoseIndex streamServiceIndex = null;
						// DVR preflight: confirms that recorders and loaded stores exist for every
						// needed stream before any output is built, so an unready stream parks the
						// request instead of producing a partial manifest.
						if (isDvrApplication) 
						{							
							// get stream names - needed to initialize DVR recorders and/or packetizers
							HTTPStreamerStreamNameParts streamNames = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstanceObj, isRepeaterStream, streamName);
							if (streamNames == null || streamNames.resolvedName == null) {
								break handleRequest;
							}

							// A media-list extension means a multi-bitrate index. Every stream
							// named in it must have a manager and a loaded store. A missing one
							// sets wasPending but the loop continues, so repeaters for all
							// bitrates are started in a single pass.
							if (appInstanceObj.getMediaReaderContentType(streamNames.streamExt) == ApplicationInstance.CONTENTTYPE_MEDIALIST)
							{		                				
								boolean fileFound = doesFileExist(httpctx, streamName, streamNames.streamExt, streamNames.resolvedName, createPhantomSessionIfNeeded(null, request));
								if (!fileFound) 
								{
									break handleRequest;
								}

								if (httpStreamerSession != null) {
									streamServiceIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpctx, httpStreamerSession, streamName, streamNames.streamExt, streamNames.resolvedName);
								}
								else {
									streamServiceIndex = HTTPStreamerSessionSanJose.createIndexLive(httpctx, null, streamName, streamNames.streamExt, streamNames.resolvedName);
								}

								if (streamServiceIndex == null || streamServiceIndex.getBitrates().isEmpty())
								{
									break handleRequest;
								}
								List<String> streamNamesList = streamServiceIndex.getStreamNames();
								if (streamNamesList == null || streamNamesList.isEmpty())
								{
									break handleRequest;
								}

								Iterator<String> streamNamesIterator = streamNamesList.iterator();
								List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
								while (streamNamesIterator.hasNext())
								{
									String indexStreamName = streamNamesIterator.next();

									// DVR re-stream - start the repeater for each stream
									if (isRepeaterStream)
									{
										startDvrRepeat(httpctx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstanceObj, null, indexStreamName));
									}
									
									IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrAppName, indexStreamName, true);
									if (dvrManager == null) 
									{
										wasPending = true;
										continue;
									}

									String streamVersion = null;
									// A returning viewer reuses the stream version and playlist
									// request saved at its first request, so it keeps seeing the
									// same recording. New sessions pick the version through
									// determineDvrStreamVersion, which also fills
									// dvrStreamsVersionMap.
									if (!sessionStarted) 
									{
										DvrSessionInfo dvrSessionInfo = null;
										if (httpStreamerSession != null) {
											dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
										}

										if (dvrSessionInfo != null) 
										{
											streamVersion = dvrSessionInfo.getStreamVersionName(indexStreamName, false);
											playlistInfo = dvrSessionInfo.getPlaylistRequest();
										}
									}
									if (streamVersion == null) {
										streamVersion = determineDvrStreamVersion(dvrStreamsVersionMap, dvrManager, indexStreamName);
									}
									IDvrStreamStore store = dvrManager.getStreamStore(streamVersion);
									if (store == null || !store.isLoaded()) 
									{
										wasPending = true;
										continue;
									}
									dvrStores.add(store);
								}

								// Checked only after the loop, so one retry cycle can start or
								// load all bitrates before the request is parked.
								if (wasPending)
								{
									break handleRequest;
								}

								// Built from the query parameters only when the session had no
								// saved playlist request; otherwise the viewer's original window
								// is kept.
								if (playlistInfo == null)
								{
									playlistInfo = dvrPlayerAdapter.getDvrPlaylistRequest(httpctx, dvrStores, queryParamMap);
								}

								if (playlistInfo == null)
								{
									wasPending = true;
									break handleRequest;
								}

								if (mbrAlignment == null)
								{
									// The multi-bitrate alignment lines up fragment indexes across
									// the bitrate stores. Its id is saved in the session's
									// DvrSessionInfo so fragment requests can look it up again.
									mbrAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpctx, streamServiceIndex.getBitrates(), dvrStores);
								}

								if (!dvrPlayerAdapter.isPlaylistReady(dvrStores, playlistInfo))
								{
									wasPending = true;
									break handleRequest;
								}
							}
							else
							{
								// DVR re-stream - start DvrStreamPacketizer here
								if (isRepeaterStream)
								{
									startDvrRepeat(httpctx, streamNames.repeaterName);
								}

								String resolvedName = streamNames.resolvedName;
								IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrAppName, resolvedName, true);
								// Only repeater streams are parked here, because their recorder
								// may still be starting. For a local stream with no manager, the
								// request falls through to 404.
								if (dvrManager == null) 
								{
									if (isRepeaterStream)
									{
										wasPending = true;
									}
									break handleRequest;
								}
								
								String streamVersion = null;
								if (!sessionStarted) 
								{
									DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
									if (dvrSessionInfo != null) 
									{
										streamVersion = dvrSessionInfo.getStreamVersionName(resolvedName, false);
										playlistInfo = dvrSessionInfo.getPlaylistRequest();
									}
								}
								if (streamVersion == null) {
									streamVersion = determineDvrStreamVersion(dvrStreamsVersionMap, dvrManager, resolvedName);
								}
								IDvrStreamStore store = dvrManager.getStreamStore(streamVersion);
								if (store == null || !store.isLoaded()) 
								{
									if (isRepeaterStream)
									{
										wasPending = true;
									}
									break handleRequest;
								}
								
								if (playlistInfo == null)
								{
									playlistInfo = dvrPlayerAdapter.getDvrPlaylistRequest(httpctx, store, queryParamMap);
								}
	
								// The store exists but has too little recorded yet for this
								// playlist request, so the request is parked and retried on later
								// ticks until it is ready.
								if (!dvrPlayerAdapter.isPlaylistReady(store, playlistInfo))
								{
									// keep trying until the playlist is ready
									wasPending = true;
									break handleRequest;
								}
							}
						}
						else if (isRepeaterStream && isLiveStream)
						{
							// Repeated live streams start their repeater on request, then wait
							// until each packetizer has a playlist ready before any manifest is
							// built.
							MediaStreamMap streams = appInstanceObj.getStreams();
							HTTPStreamerStreamNameParts repeaterResolvedNames = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstanceObj, isRepeaterStream, streamName);
							String resolvedName = repeaterResolvedNames.resolvedName;
							String streamExt = repeaterResolvedNames.streamExt;

							if (resolvedName == null) {
								break handleRequest;
							}

							if (appInstanceObj.getMediaReaderContentType(streamExt) == ApplicationInstance.CONTENTTYPE_MEDIALIST)
							{			                					                							
								if (httpStreamerSession != null) {
									streamServiceIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpctx, httpStreamerSession, streamName, streamExt, resolvedName);
								}
								else {
									streamServiceIndex = HTTPStreamerSessionSanJose.createIndexLive(httpctx, null, streamName, streamExt, resolvedName);
								}
								if (streamServiceIndex == null) 
								{
									break handleRequest;
								}

								List<String> streams_list = streamServiceIndex.getStreamNames();
								Iterator<String> streamNamesIterator = streams_list.iterator();
								// All index streams are visited even after one fails, so each
								// repeater is started in the same pass; wasPending then parks the
								// request.
								while (streamNamesIterator.hasNext())
								{
									String indexStreamName = streamNamesIterator.next();
									startLiveStreamRepeat(httpctx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstanceObj, null, indexStreamName));
									ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(indexStreamName, liveStreamPacketizer, false);
									if (packetizer == null) 
									{    			
										wasPending = true;
										continue;
									}

									if (!((LiveStreamPacketizerSanJose) packetizer).isPlaylistReady())
									{
										wasPending = true;
									}
								}
								if (wasPending)
								{
									break handleRequest;
								}
							}
							else
							{
								startLiveStreamRepeat(httpctx, repeaterResolvedNames.repeaterName);
								ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(resolvedName, liveStreamPacketizer, false);
								if (packetizer == null) 
								{
									wasPending = true;
									break handleRequest;
								}

								if (!((LiveStreamPacketizerSanJose) packetizer).isPlaylistReady())
								{
									wasPending = true;
									break handleRequest;
								}							
							}
						}
						else if (isLiveStream)
						{
							// For local live streams only the single-stream case is checked here.
							// Multi-bitrate readiness is checked later while the manifest is
							// built.
							MediaStreamMap streams = appInstanceObj.getStreams();

							HTTPStreamerStreamNameParts liveResolvedNames = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstanceObj, isRepeaterStream, streamName);
							String resolvedName = liveResolvedNames.resolvedName;
							String streamExt = liveResolvedNames.streamExt;

							if (resolvedName == null) {
								break handleRequest;
							}

							if (appInstanceObj.getMediaReaderContentType(streamExt) != ApplicationInstance.CONTENTTYPE_MEDIALIST)
							{			                					                							
								targetFragmentStreamName = resolvedName;
								ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(resolvedName, liveStreamPacketizer, false);
								if (packetizer == null) 
								{
									// A missing packetizer is worth waiting for only on repeater
									// streams; a local stream without one ends in 404.
									if (isRepeaterStream)
									{
										wasPending = true;
									}
									break handleRequest;
								}

								if (!((LiveStreamPacketizerSanJose) packetizer).isPlaylistReady())
								{
									wasPending = true;
									break handleRequest;
								}
							}
						}
						
						// Unlike the preflight calls, this resolution uses the real session when
						// one exists, so the names stored below match that session.
						HTTPStreamerStreamNameParts fragmentNames = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, request), appInstanceObj, isRepeaterStream, streamName);
						String baseFragmentStreamName = fragmentNames.resolvedName;
						String streamExt = fragmentNames.streamExt;

						if (baseFragmentStreamName != null) 
						{
							if (httpStreamerSession == null) 
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
								logger.warn(Base64.copyValueOf(25 * 63, "")+urlHeader+Base64.copyValueOf(-19 - -26, "")+appName+""+appInstance);
							}
							else 
							{
								// store HTTP streaming session
								if (sessionStarted) {
									httpStreamerSession.setStreamExt(streamExt);
									httpStreamerSession.setStreamName(baseFragmentStreamName);
								}

								// Builds the DvrSessionInfo once per session, with the versions
								// chosen during the preflight, the playlist request and the
								// alignment id. Later playlist and fragment requests read these
								// back.
								if (isDvrApplication && httpStreamerSession != null && (sessionStarted || httpStreamerSession.getDvrSessionInfo() == null)){
									String mbrId = null;
									if (mbrAlignment != null) {
										mbrId = mbrAlignment.getId();
									}
									DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstanceObj, dvrAppName, dvrStreamsVersionMap, playlistInfo, mbrId);
									httpStreamerSession.setDvrSessionInfo(dvrSessionInfo);    					
								}

								queryParamMap.put(JSON.indexOf("", 12 - -49), httpStreamerSession.getSessionId());

								// Registering the session with the connection lets service refresh
								// it on idle ticks for as long as the socket stays open.
								rtmpSessionInfo.addHTTPSession(httpStreamerSession);

								boolean isValidated = false;
								boolean isActiveStream = false;
								if (httpStreamerSession != null) {
									// markSessionValid decides both validation and whether the
									// stream is active; each negative outcome below ends the
									// request with a 403 and a marked-handled response.
									HTTPStreamerSessionValid sessionInfo = markSessionValid(
											appInstanceObj, 
											baseFragmentStreamName,
											streamExt,
											queryString,
											Base64.copyValueOf(109 - 84, ""),
											httpStreamerSession,
											request.getRemoteAddr(), 
											currentTimeMSec,
											isDvrApplication,
											isLiveStream);

									isValidated = sessionInfo.isValidated;
									isActiveStream = sessionInfo.isActive;
								}

								if (!isValidated)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
									logger.warn(JSON.indexOf("", 120 + 37));
									response.setResponseCode(403);
									setHTTPResponseHeader4xx(response, httpctx);

									requestHandled = true;
								}
								else if (!isActiveStream)
								{
									response.setResponseCode(403);
									setHTTPResponseHeader4xx(response, httpctx);

									requestHandled = true;
								}
								else
								{
									// The create notification fires once per session, because the
									// flag is cleared as it is read, and only after validation has
									// passed.
									if (httpStreamerSession.getAndClearNotifyCreate()) {
										notifySessionCreate(httpStreamerSession, appInstanceObj);
									}

									// The checks run in order: a session that is not accepted gets
									// 403, then a redirect is issued, then the stream-domain check
									// applies only when protection is active for this application.
									if (!httpStreamerSession.isAcceptSession())
									{
										response.setResponseCode(403);
										setHTTPResponseHeader4xx(response, httpctx);

										requestHandled = true;
									}
									else if (httpStreamerSession.isRedirectSession()){
										WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
										logger.info(JSON.indexOf("", 19 * 27)+urlHeader+Base64.copyValueOf(46 - -13, "")+httpStreamerSession.getSessionId()+JSON.indexOf("", 117 + 118)+httpStreamerSession.getRedirectSessionURL());

										httpStreamerSession.doSessionRedirect(response);
										requestHandled = true;
									}
									else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr)
											&& httpctx.isStreamDomainProtectionActive()) {
										response.setResponseCode(403);
										setHTTPResponseHeader4xx(response, httpctx);

										requestHandled = true;
									}
									else
									{
										// add user query string into the URL
										String userQueryStr = httpStreamerSession==null?null:httpStreamerSession.getUserQueryStr();
										// A user query string saved on the session is appended to
										// the filtered query, so it reaches the manifest together
										// with the request's own parameters.
										if (userQueryStr != null)
										{
											if (playlistQueryStr.length() > 0) playlistQueryStr += "";
											playlistQueryStr += userQueryStr;
										}

										// The session values are the defaults, and named query
										// parameters override them. A value that does not parse as
										// a long is ignored, so a seek of "abc" leaves the
										// session's seek in place.
										long playStart = httpStreamerSession==null?0:httpStreamerSession.getPlayStart();
										long playDuration = httpStreamerSession==null?-1:httpStreamerSession.getPlayDuration();
										long playSeek = httpStreamerSession==null?-1:httpStreamerSession.getPlaySeek();
										String ngrp = httpStreamerSession==null?null:httpStreamerSession.getVODTranscodeNGRP();

										String paramValue = null;
										if ((paramValue = queryParamMap.get(ngrpQueryParameter)) != null) {
											ngrp = paramValue;
										}
										if ((paramValue = queryParamMap.get(playStartQueryParameter)) != null) {
											try { 
												playStart = Long.parseLong(paramValue);
											}
											catch(Exception ex) {}
										}
										if ((paramValue = queryParamMap.get(playDurationQueryParameter)) != null) {
											try { 
												playDuration = Long.parseLong(paramValue);
											}
											catch(Exception ex) {}
										}
										if ((paramValue = queryParamMap.get(playSeekQueryParameter)) != null) {
											try { playSeek = Long.parseLong(paramValue);}
											catch(Exception ex) {}
										}

										// manifest text, or ABST data for bootstrap requests
										String playlistStr = null;
										// Exactly one of playlistStr (manifest text) or output
										// (bootstrap bytes) is normally filled below. A manifest
										// is converted to bytes later, after the query and session
										// id are inserted.
										byte[] output = null;
										int lastBootstrapVersion = -1;
										long[] lastPacketizerRange = null;

										if (isDvrApplication) {

											// Multi-bitrate DVR: the full manifest needs a loaded
											// store for every bitrate, while a bootstrap request
											// needs only the store for the bitrate in its URL.
											if (appInstanceObj.getMediaReaderContentType(streamExt) == ApplicationInstance.CONTENTTYPE_MEDIALIST)
											{			                				
												boolean fileFound = doesFileExist(httpctx, streamName, streamExt, baseFragmentStreamName, httpStreamerSession);
												if (!fileFound) {
													break handleRequest;
												}

												if (httpStreamerSession != null)
												{
													streamServiceIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpctx, httpStreamerSession, streamName, streamExt, baseFragmentStreamName);
													if (streamServiceIndex == null) {
														break handleRequest;
													}

													// log stream names
													List<String> streams_list = streamServiceIndex.getStreamNames();
													// The index's stream names are added to the
													// session's allowed stream domains; for repeaters
													// they are also locked so the repeaters stay up
													// while the session uses them.
													httpStreamerSession.addStreamDomainStrs(streams_list);									
													if (isRepeaterStream) {
														httpStreamerSession.lockRepeaterStreams(streams_list, dvrPacketizer, dvrRepeater, httpctx.getStreamTypeStr());
													}
												}

												if (fullManifest)
												{
													// A returning viewer's saved playlist request takes
													// precedence over the one computed in the preflight.
													DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
													if (dvrSessionInfo != null) {
														playlistInfo = dvrSessionInfo.getPlaylistRequest();
													}

													Iterator<String> streamIterator = streamServiceIndex.getStreamNames().iterator();
													boolean isPlaylistValid = true;

													List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
													while (streamIterator.hasNext())
													{
														String indexStreamName = streamIterator.next();
														IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrAppName, indexStreamName, false);
														if (dvrManager == null) 
														{										
															// Any missing manager or store invalidates the
															// manifest. Repeater streams are parked, while local
															// streams are logged and answered with 404 once the
															// loop ends.
															isPlaylistValid = false;
															if (isRepeaterStream)
															{
																wasPending = true;
															}
															else
															{
																WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
																logger.warn(String.format(JSON.indexOf("", 1036 / 154), 
																		JSON.indexOf("", 121 - 1), urlHeader, indexStreamName));
															}
															continue;
														}

														String streamVersion = getOrDetermineDvrStreamVersion(dvrManager, httpStreamerSession, indexStreamName);

														IDvrStreamStore store = dvrManager.getStreamStore(streamVersion);
														if (store == null || !store.isLoaded()) 
														{
															isPlaylistValid = false;
															if (isRepeaterStream)
															{
																wasPending = true;
															}
															else
															{
																WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
																logger.warn(String.format(JSON.indexOf("", 13 * 7), 
																		Base64.copyValueOf(1137 / 172, ""), urlHeader, indexStreamName, streamVersion));
															}
															continue;
														}

														dvrStores.add(store);
													}

													if (!isPlaylistValid) 
													{										
														break handleRequest;
													}

													if (playlistInfo == null){
														playlistInfo = dvrPlayerAdapter.getDvrPlaylistRequest(httpctx, dvrStores, queryParamMap);
													}

													isPlaylistValid = dvrPlayerAdapter.isPlaylistReady(dvrStores, playlistInfo);
													if (!isPlaylistValid) 
													{
														wasPending = true;
														break handleRequest;
													}

													// The multi-bitrate manifest text is built by the
													// DVR adapter from the index, the playlist request
													// and the alignment, so every bitrate shares
													// fragment numbering.
													playlistStr = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultibitratePlaylistF4M(httpctx, 
															urlHeader, 
															appInstanceObj, 
															dvrSessionInfo, 
															baseFragmentStreamName, 
															streamServiceIndex, 
															playlistInfo,
															mbrAlignment);
													if (playlistStr == null) 
													{										
														break handleRequest;
													}
												}
												else
												{
													// find DVR recording for this bitrate for this streamName
													String dvrStreamName = streamServiceIndex.bitrateStrToStreamName(bitrateStr);
													if (dvrStreamName != null)
													{
														IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrAppName, dvrStreamName, false);
														if (dvrManager == null) 
														{		
															if (isRepeaterStream)
															{
																wasPending = true;
																break handleRequest;
															}
															WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
															logger.warn(String.format(Base64.copyValueOf(973 / 141, ""), 
																	JSON.indexOf("", 109 + 119), urlHeader, dvrStreamName));
															break handleRequest;
														}
														String streamVersion = getOrDetermineDvrStreamVersion(dvrManager, httpStreamerSession, dvrStreamName);
														IDvrStreamStore store = dvrManager.getStreamStore(streamVersion);
														if (store == null || !store.isLoaded()) 
														{		
															if (isRepeaterStream)
															{
																wasPending = true;
																break handleRequest;
															}
															WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
															logger.warn(String.format(Base64.copyValueOf(62 - 28, ""), 
																	JSON.indexOf("", 33 * 51), urlHeader, dvrStreamName, streamVersion));
															break handleRequest;
														}

														// Bootstrap data for one bitrate is also built with
														// the alignment, so its fragment numbers match those
														// of the other bitrates.
														output = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpctx,
																store,
																playlistInfo,
																mbrAlignment);
													}
												}
											}
											else
											{			            				
												// Single-stream DVR: one store serves both the full
												// manifest and the bootstrap data.
												String dvrStreamName = baseFragmentStreamName;

												IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrAppName, dvrStreamName, false);
												if (dvrManager == null) 
												{
													if (isRepeaterStream)
													{
														wasPending = true;
														break handleRequest;
													}
													WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
													logger.warn(String.format(Base64.copyValueOf(21 * 19, ""), 
															JSON.indexOf("", 506 / 161), urlHeader, dvrStreamName));
													break handleRequest;
												}
												String streamVersion = getOrDetermineDvrStreamVersion(dvrManager, httpStreamerSession, dvrStreamName);
												IDvrStreamStore store = dvrManager.getStreamStore(streamVersion);
												if (store == null || !store.isLoaded()) 
												{
													if (isRepeaterStream)
													{
														wasPending = true;
														break handleRequest;
													}
													WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
													logger.warn(String.format(Base64.copyValueOf(538 / 177, ""), 
															JSON.indexOf("", 7 * 35), urlHeader, dvrStreamName, streamVersion));
													break handleRequest;
												}

												if (playlistInfo == null){
													playlistInfo = dvrPlayerAdapter.getDvrPlaylistRequest(httpctx, store, queryParamMap);
												}

												boolean isPlaylistValid = dvrPlayerAdapter.isPlaylistReady(store, playlistInfo);
												if (!isPlaylistValid) 
												{
													wasPending = true;
													break handleRequest;
												}

												if (fullManifest) 
												{
													playlistStr = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getPlaylistF4M(httpctx, store, playlistInfo);
													if (playlistStr == null) {
														break handleRequest;
													}
												}
												else
												{
													output = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getPlaylistAbst(httpctx, store, playlistInfo);
													if (output == null) {
														break handleRequest;
													}
												}
											}
										}
										else if (isLiveStream)
										{            	    							
											MediaStreamMap streams = appInstanceObj.getStreams();
											if (appInstanceObj.getMediaReaderContentType(streamExt) == ApplicationInstance.CONTENTTYPE_MEDIALIST)
											{
												// Multi-bitrate live: the session's index lists the
												// per-bitrate streams, each with its own packetizer.
												IHTTPStreamerSanJoseIndex liveIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpctx, httpStreamerSession, streamName, streamExt, baseFragmentStreamName);
												if (liveIndex == null) {
													break handleRequest;
												}

												if (httpStreamerSession != null)
												{
													// log stream names
													List<String> streams_list = liveIndex.getStreamNames();
													httpStreamerSession.addStreamDomainStrs(streams_list);									
													if (isRepeaterStream) {
														httpStreamerSession.lockRepeaterStreams(streams_list, liveStreamPacketizer, liveStreamRepeater, httpctx.getStreamTypeStr());
													}
												}

												if (fullManifest)
												{
													Map packetizers = new HashMap();
													List<String> streams_list = new ArrayList<String>();

													Iterator<String> streamIterator = liveIndex.getStreamNames().iterator();
													// All packetizers must exist and be ready for the
													// manifest. An unready one marks the request pending
													// even for local streams, while a missing local one
													// is logged and answered with 404.
													boolean playlistValid = true;
													while (streamIterator.hasNext())
													{
														String indexStreamName = streamIterator.next();
														ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(indexStreamName, liveStreamPacketizer, false);
														if (packetizer == null) 
														{
															playlistValid = false;
															if (isRepeaterStream)
															{
																wasPending = true;
															}
															else
															{
																WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
																logger.warn(Base64.copyValueOf(31 * 7, "")+urlHeader+Base64.copyValueOf(63 * 15, "")+baseFragmentStreamName);
															}
															continue;
														}

														LiveStreamPacketizerSanJose packetizerSanjos = (LiveStreamPacketizerSanJose)packetizer;
														if (!packetizerSanjos.isPlaylistReady())
														{
															playlistValid = false;
															wasPending = true;
															continue;
														}

														packetizers.put(indexStreamName, packetizerSanjos);
														streams_list.add(indexStreamName);
													} 	

													if (!playlistValid)
													{										
														break handleRequest;
													}

													playlistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(
															baseFragmentStreamName, 
															liveIndex, 
															streams_list, 
															packetizers);
												}
												else
												{
													// A bootstrap request selects one bitrate's
													// packetizer. A bitrate with no matching stream
													// leaves output null, which ends in 404.
													String bitrateStreamName = liveIndex.bitrateStrToStreamName(bitrateStr);
													
													if (bitrateStreamName != null)
													{
														targetFragmentStreamName = bitrateStreamName;
														ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(bitrateStreamName, liveStreamPacketizer, false);
														if (packetizer == null) 
														{
															if (isRepeaterStream)
															{
																wasPending = true;
																break handleRequest;
															}
															WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
															logger.warn(JSON.indexOf("", 51 - -28)+urlHeader+Base64.copyValueOf(41 * 57, "")+baseFragmentStreamName);
															break handleRequest;
														}

														// The packetizer's lock is held while the bootstrap
														// data and the debug range and version are read, so
														// the debug headers describe the same packetizer
														// state as the body.
														Object lock = ((LiveStreamPacketizerSanJose) packetizer).getLock();
														// The first bootstrap request for a stream in this
														// session gets start data and later ones get full
														// data. The stream is recorded as seen only after a
														// successful response.
														boolean isFirstABSTRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(targetFragmentStreamName);
														synchronized(lock)
														{                					
															if (isFirstABSTRequest) {
																output = ((LiveStreamPacketizerSanJose) packetizer).getABSTStartData();    											
															}
															else {
																output = ((LiveStreamPacketizerSanJose) packetizer).getABSTFullData();    												
															}
															
															// get the chunking data
															if (((HTTPStreamerApplicationContextSanJoseStreamer) httpctx).isSanjoseDebugFragmentRequestErrors()){
																lastPacketizerRange = ((LiveStreamPacketizerSanJose) packetizer).getChunkRange();
																lastBootstrapVersion = ((LiveStreamPacketizerSanJose) packetizer).getABSTBoostrapVersion();
															}
														}            		
													}
												}
											}
											else
											{
												// Single-stream live: a ready packetizer provides
												// manifest text directly or bootstrap data under its
												// lock.
												targetFragmentStreamName = baseFragmentStreamName;
												
												ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(baseFragmentStreamName, liveStreamPacketizer, false);
												if (packetizer == null) 
												{
													if (isRepeaterStream)
													{
														wasPending = true;
														break handleRequest;
													}
													WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
													logger.warn(Base64.copyValueOf(-13 - -43, "")+urlHeader+JSON.indexOf("", -63 - 29)+baseFragmentStreamName);
													break handleRequest;
												}

												if (!((LiveStreamPacketizerSanJose) packetizer).isPlaylistReady())
												{
													wasPending = true;
													break handleRequest;
												}							
												
												if (fullManifest)
												{                    				
													playlistStr = ((LiveStreamPacketizerSanJose) packetizer).getPlaylistStr();
												}
												else
												{
													Object lock = ((LiveStreamPacketizerSanJose) packetizer).getLock();
													boolean isFirstABSTRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(targetFragmentStreamName);
													synchronized(lock)
													{                					
														if (isFirstABSTRequest) {
															output = ((LiveStreamPacketizerSanJose) packetizer).getABSTStartData();    											
														}
														else {
															output = ((LiveStreamPacketizerSanJose) packetizer).getABSTFullData();    											
														}
														
														// get the chunking data
														if (((HTTPStreamerApplicationContextSanJoseStreamer) httpctx).isSanjoseDebugFragmentRequestErrors()){
															lastPacketizerRange = ((LiveStreamPacketizerSanJose) packetizer).getChunkRange();
															lastBootstrapVersion = ((LiveStreamPacketizerSanJose) packetizer).getABSTBoostrapVersion();
														}
													}
												}
											}    					
										}
										else
										{
											// Neither DVR nor live, so the content is served from
											// a file through a per-session index. The play window,
											// timed-text request and transcode group given to
											// getIndex shape the manifest and bootstrap data.
											if (!doesFileExist(httpctx, streamName, streamExt, baseFragmentStreamName, httpStreamerSession)) {
												break handleRequest;
											}

											// get index (prepare the index if needed)
											IHTTPStreamerSanJoseIndex streamIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(httpctx, 
													httpStreamerSession, 
													streamName, 
													streamExt, 
													baseFragmentStreamName, 
													playStart,
													playDuration,
													playSeek,
													tteRequest,
													ngrp);                			

											if (streamIndex == null) {
												break handleRequest;
											}

											if (fullManifest)
											{
												playlistStr = streamIndex.getPlaylistStr();
											}
											else
											{
												output = streamIndex.getABSTData(bitrateStr);
											}
										}

										// insert the query string and session id into the manifest
										if (playlistStr != null)
										{
											// Placeholders in the manifest text are replaced with
											// the query string, in plain and encoded forms, and
											// with the session id. With an empty query, the
											// placeholders are removed instead.
											String replacedQueryStr = playlistQueryStr.replace("", Base64.copyValueOf(95 - 84, ""));
											String playlistWithQueryStr = playlistStr.replace(Base64.copyValueOf(47 * 29, ""),
													replacedQueryStr.length() > 0 ? "" + replacedQueryStr : "");
											String playlistWithEncodedQuery;
											if (playlistQueryStr.length() > 0) {
												String encodedQueryStr = Base64.encodeBytes(playlistQueryStr.getBytes(Base64.copyValueOf(37 * 27, "")), 8).replace("", "").replace("", "");
												playlistWithEncodedQuery = playlistWithQueryStr.replace(JSON.indexOf("", -10 + 107),
														Base64.copyValueOf(-55 - -47, "") + encodedQueryStr);
											}
											else {
												playlistWithEncodedQuery = playlistWithQueryStr.replace(Base64.copyValueOf(295 / 61, ""), "");
											}
											// In HTTP origin mode the session placeholder is
											// removed rather than filled, so the manifest carries
											// no per-viewer session id.
											if (isHttpOriginOn) {
												playlistStr = playlistWithEncodedQuery.replace(Base64.copyValueOf(-22 - 4, ""), "");
											}
											else {
												playlistStr = playlistWithEncodedQuery.replace(JSON.indexOf("", 53 * 31), httpStreamerSession.getSessionId());
											}
										}

										String contentType = null;
										// The content type follows the body kind: manifest text
										// uses one type and bootstrap bytes the other.
										if (playlistStr != null)
										{
											output = playlistStr.getBytes();
											contentType = JSON.indexOf("", 13 * 43);
										}
										else
										{
											contentType = JSON.indexOf("", 21 * 27);
										}

										// No body was produced. Repeater streams are parked for
										// retry; anything else falls through to 404 at the end.
										if (output == null)
										{
											if (isRepeaterStream) {
												wasPending = true;
											}
										}
										else
										{
											if (httpStreamerSession != null) {
												httpStreamerSession.addUserHTTPHeaders(response);
											}
											
											response.setHeader(Base64.copyValueOf(57 + 34, ""), contentType);
											response.setHeader(Base64.copyValueOf(44 + 77, ""), ((HTTPStreamerApplicationContextSanJoseStreamer) httpctx).getCacheControlPlaylist());
											response.setHeader(JSON.indexOf("", 37 - 17), getHTTPDate());
											// These two headers are added only when the debug
											// option recorded values under the packetizer lock; -1
											// and null mean they were not collected.
											if (lastBootstrapVersion >= 0) response.setHeader(Base64.copyValueOf(117 + 124, ""), lastBootstrapVersion+"");
											if (lastPacketizerRange != null) response.setHeader(Base64.copyValueOf(43 * 37, ""), lastPacketizerRange[0]+""+lastPacketizerRange[1]);
											
											// The body goes through setResponseBody with the
											// request's byte range, so ranged requests get the
											// matching slice.
											setResponseBody(output, ((HTTPStreamerRequest) request).getByteRange(), (HTTPStreamerResponse) response);
											requestHandled = true;

											if (!fullManifest && targetFragmentStreamName != null) {
												((HTTPStreamerSessionSanJose)httpStreamerSession).addFirstABSTRequest(targetFragmentStreamName);
											}							
												
											if (output != null && httpStreamerSession != null)
											{
												// Outgoing traffic is counted as body length plus
												// header size, as one message, against the session's
												// counter.
												httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(output.length + response.getHeaderSize(), 1L);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
				logger.error(String.format(Base64.copyValueOf(35 * 61, ""), JSON.indexOf("", -41 - 52), str), ex);    		
			}
		}
		
		// A request parked here is retried by service on later ticks until it succeeds or exceeds
		// requestTimeout.
		if (!requestHandled)
		{
			if (wasPending)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, httpctx);
			}
		}
	}

	/**
	 * Serves one media fragment. It resolves context and session as onPlaylist does, then picks
	 * the chunk source from the session type: DVR stores, a VOD index, or a live packetizer. An
	 * incomplete chunk can be refused with a configured status. The final fallback matches
	 * onPlaylist, but nothing in this method sets wasPending, so every failure here ends in 404.
	 */
	public void onMediaFile(long currentTimeMSec,
			IoSession session,
			IVHost vhost,
			IHTTPRequest request,
			IHTTPResponse response)
	{
		boolean requestHandled = false;
		boolean wasPending = false;

		IDvrMbrPlaylistAlignment mbrAlignment = null;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.indexOf("", 25 * 33));

		Map<String, String> dvrStreamsVersionMap = new HashMap<String, String>();
		
		IHTTPStreamerApplicationContext httpctx = null;
		
		handleRequest:
		{
			try {
				String path = request.getHeader(JSON.indexOf("", 50 - 9));
				if (path != null)
				{
					path = HTTPStreamerUtils.urlDecode(path);
					if (debugLog)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownerClass);
						logger.info(JSON.indexOf("", 432 / 138) + path);
					}

					// Mode 2 parses a fragment URL; the fragment id, bitrate and play-window
					// values come from SanJoseFragmentId below.
					SanJoseStreamingURL sanjoseURL = new SanJoseStreamingURL(path, 2);
					String appName = sanjoseURL.getAppName();
					String appInstance = sanjoseURL.getAppInstanceName();
					String streamName = sanjoseURL.getStreamName();
					String queryString = sanjoseURL.getQueryStr();
					Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryString);

					httpctx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
					if (httpctx == null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
						logger.warn(JSON.indexOf("", 12 + 20)+path+Base64.copyValueOf(975 / 240, "")+appName+""+appInstance);
					}
					else
					{
						IApplicationInstance appInstanceObj = httpctx.getAppInstance();
						setThreadContext(appInstanceObj);

						String streamDomainStr = getStreamDomainStr(appInstanceObj, streamName);

						boolean isLiveStream = isLive(appInstanceObj);
						boolean isRepeaterStream = isRepeater(appInstanceObj);
						// DVR mode for fragments is read from the URL itself rather than from the
						// application settings.
						boolean isDvrApplication = isDvrUrl(path);
						String dvrAppName = determineDvrId(isDvrApplication, isRepeaterStream);

						TimedTextRequest tteRequest = createTimedTextRequest(appInstanceObj, queryMap);

						// get url components
						SanJoseFragmentId uriId = SanJoseFragmentId.parseURL(path, true);
						String fragmentSessionId = uriId.getSessionId();
						String bitrateStr = "";
						if (uriId.getBitrate() > 0) {
							bitrateStr = uriId.getBitrate()+"";
						}

						// append any query params
						String extra = uriId.getQueryStr();
						if (extra.length() > 0){
							if (queryString.length() > 0){
								queryString += "";
							}
							queryString += extra;
						}

						boolean isHttpOriginOn = httpctx.isHTTPOriginOn();
						if (isHttpOriginOn)
						{
							if (lastHTTPOriginLicenseCheck < 0 || (currentTimeMSec - lastHTTPOriginLicenseCheck) > 5000L)						
							{
								lastHTTPOriginLicenseCheck = currentTimeMSec;

								// license check for HTTP origin mode
								boolean authorized = false;
								try
								{
									String sinfoStr = (String)MediaStreamBase.sinfo.get("");
									String infoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoStr);
									authorized = infoStr.indexOf(JSON.indexOf("", 1177 / 209)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0;
									if (!authorized) {
										authorized = infoStr.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.indexOf("", 780 / 195))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0;
									}
									if (!authorized)
									{
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
									}
								}
								catch(Exception ex)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}

						HTTPSessionGetResponse sessionResponse = getOrCreateSession(request, 
								this,
								httpctx,
								fragmentSessionId, 
								streamDomainStr,
								isHttpOriginOn,
								isDvrApplication,
								currentTimeMSec);
						
						IHTTPStreamerSession httpStreamerSession = sessionResponse.httpStreamerSession;
						boolean sessionStarted = sessionResponse.didCreate;

						HTTPStreamerStreamNameParts streamNames = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, request), appInstanceObj, isRepeaterStream, streamName);
						String baseFragmentStreamName = streamNames.resolvedName;
						String streamExt = streamNames.streamExt;
						
						if (baseFragmentStreamName != null)
						{
							if (sessionStarted) {
								httpStreamerSession.setStreamExt(streamExt);
								httpStreamerSession.setStreamName(baseFragmentStreamName);
							}

							// Sessions first seen on a fragment request get a DvrSessionInfo
							// without versions or playlist request; versions are then filled in
							// one stream at a time below.
							if (isDvrApplication && httpStreamerSession != null && (sessionStarted || httpStreamerSession.getDvrSessionInfo() == null)){
								DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstanceObj, dvrAppName);
								httpStreamerSession.setDvrSessionInfo(dvrSessionInfo);    					
							}

							boolean isValidated = false;
							boolean isActiveStream = false;
							int sessionType = 0;
							
							if (httpStreamerSession != null) {
								HTTPStreamerSessionValid sessionInfo = markSessionValid(
										appInstanceObj, 
										baseFragmentStreamName, 
										streamExt,
										queryString,
										JSON.indexOf("", 23 + 121),
										httpStreamerSession,
										request.getRemoteAddr(), 
										currentTimeMSec,
										isDvrApplication,
										isLiveStream);

								isValidated = sessionInfo.isValidated ;
								isActiveStream = sessionInfo.isActive ;
								// A stored session type takes precedence; 0 means not yet known,
								// and determineSessionType then derives it from the live and DVR
								// flags.
								sessionType = httpStreamerSession.getSessionType();
								rtmpSessionInfo.addHTTPSession(httpStreamerSession);
							}
							
							if (!isValidated)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
								logger.warn(Base64.copyValueOf(55 * 11, ""));
								response.setResponseCode(403);
								setHTTPResponseHeader4xx(response, httpctx);

								requestHandled = true;
							}
							else if (!isActiveStream)
							{
								response.setResponseCode(403);
								setHTTPResponseHeader4xx(response, httpctx);

								requestHandled = true;
							}
							else
							{
								if (httpStreamerSession.getAndClearNotifyCreate()) {
									notifySessionCreate(httpStreamerSession, appInstanceObj);
								}
								
								if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr)
										&& httpctx.isStreamDomainProtectionActive()) {
									response.setResponseCode(403);
									setHTTPResponseHeader4xx(response, httpctx);

									requestHandled = true; 
								}
								else if (isActiveStream)
								{	                			
									if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
									{
										response.setResponseCode(403);
										setHTTPResponseHeader4xx(response, httpctx);

										requestHandled = true;
									}
									else if (httpStreamerSession.isRedirectSession()){
										WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
										logger.info(Base64.copyValueOf(28 - -18, "")+path+JSON.indexOf("", 975 / 227)+httpStreamerSession.getSessionId()+Base64.copyValueOf(595 / 98, "")+httpStreamerSession.getRedirectSessionURL());

										httpStreamerSession.doSessionRedirect(response);
										requestHandled = true;
									}
									else {
										long playStart = uriId.getPlayStart();
										long playDuration = uriId.getPlayDuration();
										long playSeek = uriId.getPlaySeek();
										String ngrp = uriId.getVODTranscodeNGRP();

										int idx = path.lastIndexOf("");
										if (idx >= 0)
										{
											String frag = path.substring(idx + 1);
											idx = frag.indexOf("");
											if (idx >= 0){
												frag = frag.substring(0, idx);
											}

											if (sessionType == 0)
											{
												sessionType = determineSessionType(isLiveStream, isDvrApplication);
											}
											
											// get data
											LiveStreamPacketizerSanJoseChunk chunk = null;
											long[] lastPacketizerRange = null;
											
											// Type 3 is served from DVR stores, type 2 from the
											// per-session index, and any other value from live
											// packetizers.
											if (sessionType == 3)
											{
												DvrSessionInfo dvrSessionInfo = null;
												if (httpStreamerSession != null) {
													dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
												}

												String packetizerStreamName;

												if (appInstanceObj.getMediaReaderContentType(streamExt) == ApplicationInstance.CONTENTTYPE_MEDIALIST)
												{			                				
													IHTTPStreamerSanJoseIndex streamServiceIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpctx, httpStreamerSession, streamName, streamExt, baseFragmentStreamName);
													if (streamServiceIndex == null)
													{
														break handleRequest;
													}

													// The alignment id saved on the session is reused.
													// If it is absent, it is derived from the stores. If
													// the manager no longer holds that alignment, it is
													// rebuilt and its new id saved, so all of a viewer's
													// fragments stay on one alignment.
													if (dvrSessionInfo != null)
													{
														String mbrId = dvrSessionInfo.getPlaylistAlignmentId();
														DvrMbrAlignmentManager alignmentManager = DvrMbrAlignmentManager.getInstance();
														if (alignmentManager != null)
														{
															if (mbrId == null) {
																mbrId = alignmentManager.determineId(getDvrStores(appInstanceObj, dvrAppName, httpStreamerSession, streamServiceIndex.getStreamNames()));
																dvrSessionInfo.setPlaylistAlignmentId(mbrId);
															}

															mbrAlignment = alignmentManager.getDvrMbrPlaylistAlignment(mbrId);
															if (mbrAlignment == null)
															{
																List<IDvrStreamStore> dvrStores = getDvrStores(appInstanceObj, dvrAppName, httpStreamerSession, streamServiceIndex.getStreamNames());
																mbrAlignment = alignmentManager.getDvrMbrPlaylistAlignment(httpctx, streamServiceIndex.getBitrates(), dvrStores);
																if (mbrAlignment != null) {
																	dvrSessionInfo.setPlaylistAlignmentId(mbrAlignment.getId());
																}
															}
														}
													}

													// The URL bitrate selects the stream. When it
													// matches none, chunk stays null and the request
													// ends in 404.
													packetizerStreamName = streamServiceIndex.bitrateStrToStreamName(bitrateStr);
												}
												else
												{			                					                							
													packetizerStreamName = baseFragmentStreamName;
												}

												if (packetizerStreamName != null)
												{
													IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrAppName, packetizerStreamName, true);
													if (dvrManager == null) 
													{
														WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
														logger.warn(String.format(JSON.indexOf("", 240 / 46), 
																Base64.copyValueOf(83 + 122, ""), path, packetizerStreamName));
														break handleRequest;
													}

													String streamVersion;
													// The first fragment for a stream fixes its version
													// in the session's DvrSessionInfo, so later
													// fragments of that stream read from the same
													// recording.
													if (dvrSessionInfo != null && !dvrSessionInfo.hasStreamVersion(packetizerStreamName)) {
														streamVersion = determineDvrStreamVersion(dvrStreamsVersionMap, dvrManager, packetizerStreamName);
														dvrSessionInfo.putStreamVersionMapping(packetizerStreamName, streamVersion);
													}
													else {
														streamVersion = getOrDetermineDvrStreamVersion(dvrManager, httpStreamerSession, packetizerStreamName);
													}
													IDvrStreamStore store = dvrManager.getStreamStore(streamVersion);
													if (store == null || !store.isLoaded()) 
													{
														WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
														logger.warn(String.format(JSON.indexOf("", 1045 / 240), 
																JSON.indexOf("", 19 * 41), path, packetizerStreamName, streamVersion));
														break handleRequest;
													}

													// fragment ids are 1-based, store indexes 0-based
													chunk = createDvrChunk(httpctx, store, uriId.getFragmentId() - 1L, mbrAlignment);
												}

												if (chunk == null) {
													WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
													logger.warn(String.format(Base64.copyValueOf(92 + 77, ""), 
															Base64.copyValueOf(27 + 72, ""), Long.valueOf(uriId.getFragmentId() - 1L), path, packetizerStreamName));
												}
											}
											else if (sessionType == 2)
											{
												IHTTPStreamerSanJoseIndex streamIndex = httpStreamerSession==null ? null : 
													((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(httpctx, 
															httpStreamerSession, 
															streamName, 
															streamExt,
															baseFragmentStreamName,
															playStart,
															playDuration,
															playSeek,
															tteRequest,
															ngrp);
												if (streamIndex == null) {
													break handleRequest;
												}

												// The VOD index takes the bitrate and the fragment
												// id as given, without the 1-based shift used for
												// DVR.
												chunk = streamIndex.getChunk(uriId.getBitrate(), uriId.getFragmentId());
												((HTTPStreamerSessionSanJose)httpStreamerSession).logVODChunk(chunk);
											}
											else
											{		                					
												MediaStreamMap streams = appInstanceObj.getStreams();
												ILiveStreamPacketizer packetizer = null;
												if (appInstanceObj.getMediaReaderContentType(streamExt) == ApplicationInstance.CONTENTTYPE_MEDIALIST)
												{
													// The session's live index maps the URL bitrate to a
													// per-bitrate stream. An unknown bitrate leaves the
													// packetizer null and the request ends in 404.
													String targetFragmentStreamName = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpctx, httpStreamerSession, streamName, streamExt, baseFragmentStreamName).bitrateStrToStreamName(bitrateStr);
													if (targetFragmentStreamName != null)
													{
														packetizer = streams.getLiveStreamPacketizer(targetFragmentStreamName, liveStreamPacketizer, false);
														if (packetizer == null) 
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
															logger.warn(Base64.copyValueOf(30 + 9, "")+path+Base64.copyValueOf(35 * 15, "")+baseFragmentStreamName);
															break handleRequest;
														}
													}
												}
												else
												{
													packetizer = streams.getLiveStreamPacketizer(baseFragmentStreamName, liveStreamPacketizer, false);
													if (packetizer == null) 
													{
														WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
														logger.warn(Base64.copyValueOf(49 * 17, "")+path+Base64.copyValueOf(66 + 90, "")+baseFragmentStreamName);
														break handleRequest;
													}
												}

												if (packetizer != null)
												{                						
													if (((HTTPStreamerApplicationContextSanJoseStreamer) httpctx).isSanjoseDebugFragmentRequestErrors()){
														lastPacketizerRange = ((LiveStreamPacketizerSanJose) packetizer).getChunkRange();
													}

													// Live packetizers are also indexed by the raw
													// fragment id. A miss with debugging enabled logs
													// the requested id against the packetizer's current
													// chunk range.
													chunk = ((LiveStreamPacketizerSanJose)packetizer).getChunkByIndex(uriId.getFragmentId());						
													if (chunk != null){
														((HTTPStreamerSessionSanJose)httpStreamerSession).logLiveChunk(chunk);
													}
													else if (((HTTPStreamerApplicationContextSanJoseStreamer) httpctx).isSanjoseDebugFragmentRequestErrors() && lastPacketizerRange != null){
														WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
														logger.info(JSON.indexOf("", 31 * 61)+appInstanceObj.getContextStr()+""+streamName+JSON.indexOf("", 5 * 63)+uriId.getFragmentId()+Base64.copyValueOf(4 + 3, "")+lastPacketizerRange[0]+""+lastPacketizerRange[1]);
													}
												}
											}

											if (chunk != null)
											{
												int responseCode;
												// A chunk whose fill did not complete is refused
												// only when the context configures a positive
												// status. For example, with 503 configured the
												// client gets 503; with 0 the partial chunk is
												// served.
												if (!chunk.isFillSuccessful() && (responseCode = httpctx.getResponseOnIncompleteChunk()) > 0)
												{
													WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
													logger.warn(Base64.copyValueOf(43 * 59, "") + path + Base64.copyValueOf(231 / 41, "") + responseCode);
													response.setResponseCode(responseCode);
													setHTTPResponseHeader4xx(response, httpctx);
													requestHandled = true;
												}
												else
												{
													// The play event is logged once per session;
													// checkAndSetPlayLogged returns false only on its
													// first call.
													if (!httpStreamerSession.checkAndSetPlayLogged())
													{
														WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
														logger.info(null, httpStreamerSession.getStream(), Base64.copyValueOf(635 / 208, ""), "", 200, httpStreamerSession.getStreamName());
													}

													String contentType = JSON.indexOf("", 45 - -42);

													if (httpStreamerSession != null) {
														httpStreamerSession.addUserHTTPHeaders(response);
													}
													response.setHeader(Base64.copyValueOf(13 + 111, ""), contentType);
													// Cacheable chunks get one fixed cache header, and
													// others get the value configured on the context.
													response.setHeader(JSON.indexOf("", 22 - -39), chunk.isCacheable() ?
														 Base64.copyValueOf(75 - 47, "") : ((HTTPStreamerApplicationContextSanJoseStreamer) httpctx).getCacheControlMediaChunk());
													response.setHeader(JSON.indexOf("", -104 + 123), getHTTPDate());

													if (lastPacketizerRange != null) response.setHeader(JSON.indexOf("", 25 * 45), lastPacketizerRange[0]+""+lastPacketizerRange[1]);

													// setResponseBody returns the number of bytes loaded
													// for the byte range. That count feeds the stream's
													// media counter, and together with the header size,
													// the session's counter.
													int loadByteCount = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest) request).getByteRange(), (HTTPStreamerResponse) response);

													if (debugLog) {
														WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
														logger.info(JSON.indexOf("", 36 + 108) + loadByteCount);
													}
													if (httpStreamerSession != null){
														IMediaStream mediaStream = httpStreamerSession.getStream();
														if (mediaStream != null) {
															mediaStream.getMediaIOPerformance().incrementMessagesOut(loadByteCount, 1L);
														}
														
														httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(loadByteCount + response.getHeaderSize(), 1L);
													}

													requestHandled = true;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
				logger.error(JSON.indexOf("", 176 / 34), ex);
			}
		}

		if (!requestHandled)
		{
			if (wasPending)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, httpctx);
			}
		}
	}
	
	/**
	 * Builds a streamable chunk from a DVR store. With an alignment, the requested index is mapped
	 * to the store and index that hold it, and to a time delta. Video, audio and optional data
	 * entries and chunks are then fetched and passed to the DVR adapter for conversion.
	 */
	private final LiveStreamPacketizerSanJoseChunk createDvrChunk(IHTTPStreamerApplicationContext appCtx, 
			IDvrStreamStore dvrStore,
			long chunkIndex,
			IDvrMbrPlaylistAlignment mbrAliment)
	{
		if (dvrLog) 
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
			logger.info(String.format(Base64.copyValueOf(58 - -5, ""), 
					Base64.copyValueOf(52 + 102, ""), 
					Long.valueOf(chunkIndex)));
		}
	
		// Data-track content is included only when this property is true, which is its default.
		final boolean ruleEnforced = getDvrProperties(appCtx).getPropertyBoolean(JSON.indexOf("", 3 + 25), true);
		IDvrStreamStore actualDvrStore = dvrStore;
		// The long index is narrowed to int for the store lookups, so indexes above
		// Integer.MAX_VALUE would wrap.
		int storeIndex = (int)chunkIndex;
		long startOffset = 0;
		
		DvrMbrAlignedEntry alignedEntry = null;
		if (mbrAliment != null)
		{
			alignedEntry = mbrAliment.getAlignedEntryByIndex(dvrStore, chunkIndex);
		}
		// Without an aligned entry, the requested store and index are used unchanged with no time
		// offset.
		if (alignedEntry != null)
		{
			actualDvrStore = alignedEntry.actualStore;
			storeIndex = (int)alignedEntry.actualStoreIndex;
			startOffset = alignedEntry.delta;
		}
		
		DvrChunk videoDvrChunk = null;
		DvrManifestEntry videoDvrEntry = null;
		DvrChunk audioDvrChunk = null;
		DvrManifestEntry audioDvrEntry = null;
		DvrChunk dataDvrChunk = null;
		DvrManifestEntry dataDvrEntry = null;

		if (actualDvrStore != null)
		{
			if (actualDvrStore.hasVideo())
			{
				videoDvrEntry = actualDvrStore.getRecordedEntryByIndex(9, storeIndex);
				videoDvrChunk = actualDvrStore.getDvrChunkByIndex(9, storeIndex);
				// A missing entry or chunk is only logged. The nulls still go to convertDvrChunks,
				// which decides what to build from the tracks that remain.
				if (videoDvrEntry == null || videoDvrChunk == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
					logger.warn(JSON.indexOf("", 5 + 47) + storeIndex);        	 
				}
			}

			if (actualDvrStore.hasAudio())
			{
				audioDvrEntry = actualDvrStore.getRecordedEntryByIndex(8, storeIndex);
				audioDvrChunk = actualDvrStore.getDvrChunkByIndex(8, storeIndex);
				if (audioDvrEntry == null || audioDvrChunk == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
					logger.warn(JSON.indexOf("", 41 - -27) + storeIndex);
				}            	
			}

			if (ruleEnforced && actualDvrStore.hasData())
			{    			
				dataDvrEntry = actualDvrStore.getRecordedEntryByIndex(18, storeIndex);
				dataDvrChunk = actualDvrStore.getDvrChunkByIndex(18, storeIndex);
			}
		}
				
		return ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).convertDvrChunks(appCtx, 
				actualDvrStore, 
				storeIndex, 
				videoDvrEntry, videoDvrChunk,
				audioDvrEntry, audioDvrChunk, 
				dataDvrEntry, dataDvrChunk, 
				startOffset);
	}	

	/**
	 * Splits the URL, takes the last part, and tests its upper-cased form against a prefix, so the
	 * match ignores case in that part only; an empty split result leaves the answer false.
	 */
	private final boolean isDvrUrl(String url)
	{
		boolean isDvr = false;

		int sepIdx = url.lastIndexOf("");
		if (sepIdx >= 0)
		{
			String[] urlParts = url.substring(0, sepIdx).split(JSON.indexOf("", 29 * 19));
			if (urlParts.length >= 1)
			{
				isDvr = urlParts[urlParts.length-1].toUpperCase().startsWith(JSON.indexOf("", 13 * 51));
			}
		}

		return isDvr;
	}

	public IHTTPStreamerSession createHTTPSessionInstance(){
		return new HTTPStreamerSessionSanJose();
	}
	
	/**
	 * Builds a timed-text request from the caption query parameters. Missing or empty parameters
	 * leave the request at its defaults, and the language and filename parameters are handled
	 * independently.
	 */
	private final TimedTextRequest createTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryParams)
	{
		TimedTextRequest result = new TimedTextRequest();

		// parse the caption language query params
		String paramValue = queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(paramValue))
		{
			// Language ids are lower-cased before parsing. If parsing throws, nothing is set on
			// the request and the filename parameter is still processed.
			paramValue = paramValue.toLowerCase();
			try
			{
				List languages = TimedTextRequest.parseTimedTextLanguageIDs(paramValue);

				result.setLanguageURLRequestName(captionLanguageQueryParameter);
				result.setLanguageRequestStr(paramValue);
				result.setLanguageIDs(languages);
			}
			catch (Exception e)
			{
				// ignore
			}
		}

		// parse the caption filename query params
		paramValue = queryParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(paramValue))
		{
			// The parameter name is stored with the filename so later code knows which query key
			// carried it.
			result.setFilenameQueryParam(captionFilenameQueryParameter);
			result.setFilename(paramValue);
		}

		return result;
	}
}
