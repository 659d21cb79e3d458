// Stand-in for the host's class IHTTPStreamerSession: one player's HTTP streaming session.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.IOPerformanceCounter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.Map;

public interface IHTTPStreamerSession
{
	public String getSessionId();

	public int getSessionType();

	public void touch(long currentTime);

	public void extractHTTPRequestInfo(IHTTPRequest request);

	public void addUserHTTPHeaders(IHTTPResponse response);

	public boolean getAndClearNotifyCreate();

	public boolean checkAndSetPlayLogged();

	public boolean isAcceptSession();

	public boolean isHTTPOrigin();

	public boolean isRedirectSession();

	public String getRedirectSessionURL();

	public void doSessionRedirect(IHTTPResponse response);

	public void addStreamDomainStrs(List<String> streamDomainStrs);

	public boolean isValidStreamDomainStr(String streamDomainStr);

	public void lockRepeaterStreams(List<String> streamNames, String packetizerName, String repeaterName, String streamTypeStr);

	public DvrSessionInfo getDvrSessionInfo();

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);

	public IOPerformanceCounter getIOPerformanceCounter();

	public IMediaStream getStream();

	public String getStreamName();

	public void setStreamName(String streamName);

	public void setStreamExt(String streamExt);

	public void putFileInfo(String path, HTTPStreamerFileInfo fileInfo);

	public long getPlayStart();

	public long getPlayDuration();

	public long getPlaySeek();

	public String getUserQueryStr();

	public String getVODTranscodeNGRP();

	public TranscoderVODSession getTranscoderVODSession();

	public Object getTranscoderVODIndex();

	@SuppressWarnings("rawtypes")
	public Map getTranscoderVODIndexDestinationsMap();

	public List<String> getTranscoderVODIndexDestinationsOrder();
}
