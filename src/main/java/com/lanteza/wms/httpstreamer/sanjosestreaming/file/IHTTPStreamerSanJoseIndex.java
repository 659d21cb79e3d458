/*
 * Index of a stream for this format, set up through init with the play window, caption request and
 * transcode setting, then read for stream names, bitrates, fragments, bootstrap data and manifest
 * text. The playlist code builds one manifest entry per value from getBitrates, and the live
 * manifest maps each bitrate, written as a decimal string, back to a stream name through
 * bitrateStrToStreamName.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String streamNamePath, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);

	public void indexFile(IHTTPStreamerSession httpStreamerSession);

	public void open();

	public void close();

	public List<String> getStreamNamesRaw();

	public List<String> getStreamNames();

	/**
	 * The manifest writer divides each bitrate by 1024 for its bitrate attribute and leaves the
	 * attribute out when the result is 0; for example, 2048000 gives 2000.
	 */
	public List<Long> getBitrates();

	public String bitrateStrToStreamName(String bitrateStr);

	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long fragmentId);

	public byte[] getABSTData(String streamName);

	public String getPlaylistStr();

	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	public long getPlayStart();

	public void setPlayStart(long playStart);

	public long getPlayDuration();

	public void setPlayDuration(long playDuration);

	public long getPlaySeek();

	public void setPlaySeek(long playSeek);

	public TimedTextRequest getCaptionRequest();

	public void setCaptionRequest(TimedTextRequest timedTextRequest);

	public String getVODTranscodeNGRP();

	public void setVODTranscodeNGRP(String vodTranscodeNGRP);

	public boolean isReloadMediaList();
}
