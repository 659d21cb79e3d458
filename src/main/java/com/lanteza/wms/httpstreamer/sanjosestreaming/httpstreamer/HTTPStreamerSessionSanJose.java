/*
 * Keeps per-session state for one HTTP streaming client: a cache of opened stream indexes keyed by
 * index key, the set of ABST request URLs already seen, and the last VOD chunk index, which is
 * used to detect seeks. Index lookups lock the cache, build and open an index on a miss, and cache
 * it only when every build step succeeds. Shutdown closes every cached index before the base
 * shutdown runs. Chunk logging moves the stream position forward under the base lock.
 * indexTranscoderVOD turns each usable transcoder VOD destination into an entry stored under a
 * unique bitrate key in the session's ordered list and map.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>HTTP Streamer SanJose - Session implementation</p>
 */
public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Opened indexes by key. Every access synchronizes on this map, and the session owns the
	 * entries, which closeIndexes closes.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex>		indexes			= new HashMap<String, IHTTPStreamerSanJoseIndex>();

	/**
	 * Chunk index of the last VOD chunk logged. The value -1 means none yet, so the first chunk is
	 * never treated as a seek.
	 */
	private long lastChunkIndex = -1;
	
	/**
	 * URLs recorded by addFirstABSTRequest. Access is guarded by synchronizing on the set itself.
	 */
	private Set<String> abstRequests = new HashSet<String>();

	/**
	 * Fixes the connection type, the session protocol and a session timeout of 20000 when the
	 * session is built.
	 */
	public HTTPStreamerSessionSanJose()
	{
		super();
		this.connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}

	private void closeIndexes()
	{
		// The values are copied and the map is cleared inside the lock, but the indexes are closed
		// outside it. Slow close calls therefore never hold the lock, and later lookups already
		// see an empty cache.
		List<IHTTPStreamerSanJoseIndex> indexList = new ArrayList<IHTTPStreamerSanJoseIndex>();

		synchronized (indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerSanJoseIndex httpIndex : indexList)
		{
			httpIndex.close();
		}
	}

	@Override
	public void shutdown()
	{
		this.closeIndexes();
		super.shutdown();
		// The disconnect entry is logged only for validated sessions. Logging values are set just
		// before the call and cleared after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.copyValueOf(47*57, ""), "disconnect", 200, this.getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String indexKey)
	{
		synchronized (indexes)
		{
			return indexes.containsKey(indexKey);
		}
	}

	/**
	 * Builds the index with start 0, end -1, duration 0, no timed text request and no pid, then
	 * opens and indexes it. On any exception it logs a warning and closes the partly built index,
	 * ignoring errors from that close. It then returns null, so callers must handle a null result.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession	httpSession, String streamName, String streamExt, String indexKey)
	{
		IHTTPStreamerSanJoseIndex	httpIndex = null;
		boolean success = false;
	    try
	    {
			httpIndex = new HTTPStreamerSanJoseLiveIndex();
			httpIndex.init(appContext, httpSession, streamName, streamExt, indexKey, 0, -1, 0, null, null);
			httpIndex.open();
			httpIndex.indexFile(httpSession);
			success = true;
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.copyValueOf(62 - -25, ""), e);
	    }
	    
	    if (!success)
	    {
	    	try
	    	{
	    		if (httpIndex != null)
	    			httpIndex.close();
	    	}
	    	catch (Exception e2){}
	    	
	    	httpIndex = null;
	    }
	    
	    return httpIndex;
	}
	
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String indexKey)
	{
		IHTTPStreamerSanJoseIndex	httpIndex = null;

		synchronized (indexes)
		{
			httpIndex = indexes.get(indexKey);

			// For HTTP origin sessions, a cached index that reports its media list needs reloading
			// is closed and removed so it is rebuilt below. A null session skips this check.
			if (httpIndex != null && httpSession!=null && httpSession.isHTTPOrigin() && httpIndex.isReloadMediaList())
			{
				httpIndex.close();
				httpIndex = null;
				indexes.remove(indexKey);
			}

			if (httpIndex == null)
			{
				// The index is built while the map lock is held, so concurrent callers with the
				// same key get a single index. A failed build leaves no entry, so the next call
				// tries again.
				httpIndex = createIndexLive(appContext, httpSession, streamName, streamExt, indexKey);
				
				if (httpIndex != null)
					indexes.put(indexKey, httpIndex);
			}
		}

		return httpIndex;
	}

	/**
	 * Unlike getIndexLive, a cached entry is returned without any reload check, and the build runs
	 * inline with the caller's time range, duration, timed text request and pid.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String indexKey, long startTC, long endTC, long duration, TimedTextRequest timedTextReq, String pid)
	{
		IHTTPStreamerSanJoseIndex	httpIndex = null;

		appContext.getAppInstance();

		synchronized (indexes)
		{
			httpIndex = indexes.get(indexKey);

			if (httpIndex == null)
			{
			    boolean success = false;
			    try
			    {
					httpIndex = new HTTPStreamerSanJoseIndex();
					httpIndex.init(appContext, httpSession, streamName, streamExt, indexKey, startTC, endTC, duration, timedTextReq, pid);
					httpIndex.open();
					httpIndex.indexFile(httpSession);
					// A transcoder VOD session attached to the HTTP session is indexed for the
					// same pid before the index is cached.
					TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();

					if (transcoderVODSession != null)
						transcoderVODSession.index(appContext, pid);

					// The put comes after every step that can throw, so a failure in open,
					// indexFile or transcoder indexing leaves nothing cached.
					indexes.put(indexKey, httpIndex);
					
					success = true;
			    }
			    catch (Exception e)
			    {
			    	WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.indexOf("", 662/205), e);
			    }
			    
			    if (!success)
			    {
			    	try
			    	{
			    		if (httpIndex != null)
			    			httpIndex.close();
			    	}
			    	catch (Exception e2){}
			    	
			    	httpIndex = null;
			    }
			}
		}

		return httpIndex;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds a global log value that names this streaming type on top of the base values.
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 90-75), "http (sanjose)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	/**
	 * Sets the position to the chunk's end, its start timecode plus its duration; for example,
	 * start 10000 and duration 2000 give 12000. A null chunk is ignored.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// Example: if the last index was 5 and this one is 9, a seek is logged and the
				// position is first set to this chunk's start. If this one is 6, the position only
				// moves to the chunk's end.
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				
				// a non-consecutive chunk means the player seeked
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
				{
					setStreamPosition(startTimecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.copyValueOf(43*23, ""), "seek", 200, this.stream.getName());
				}
				
				lastChunkIndex = chunkIndex;
				
				setStreamPosition(startTimecode + duration);
			}
		}
	}
	
	public boolean isFirstABSTRequest(String url)
	{
		synchronized (this.abstRequests)
		{
			// Returns true until addFirstABSTRequest has recorded the url. The check and the
			// record are separate calls, each locked on its own.
			return !this.abstRequests.contains(url);
		}
	}

	public void addFirstABSTRequest(String url)
	{
		synchronized (this.abstRequests)
		{
			this.abstRequests.add(url);
		}
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		// The cast requires the session to be an HTTPStreamerSessionSanJose; any other type throws
		// ClassCastException.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)session);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)session);
	}
	
	/**
	 * Does nothing without a transcoder VOD session. Otherwise it reads the source bitrates and
	 * codec info once, then, holding the VOD session's lock, installs a new VOD index and walks
	 * the destinations.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String ngrp)
	{
		TranscoderVODSession vodSession = getTranscoderVODSession();
		if (vodSession != null)
		{
			List<TranscoderVODDestination> vodList = vodSession.getVODDestinations();
			// The list and map come from the base session. This method only appends to them, using
			// the bitrate string as the key.
			List indexOrder = getTranscoderVODIndexDestinationsOrder();
			Map indexMap = getTranscoderVODIndexDestinationsMap();

			HTTPStreamerSanJoseTranscoderVODIndex vodIndex = new HTTPStreamerSanJoseTranscoderVODIndex();
			
			int audioBitrate = vodSession.getAudioBitrate();
			int videoBitrate = vodSession.getVideoBitrate();
			MediaCodecInfoAudio outAudio = vodSession.getCodecInfoAudio();
			MediaCodecInfoVideo outVideo = vodSession.getCodecInfoVideo();
			
			synchronized (vodSession.getLock())
			{
				setTranscoderVODIndex(vodIndex);

		        for(TranscoderVODDestination vodDest : vodList)
		        {
		        	int bitrate = 0;
		        	HTTPStreamerSanJoseTranscoderVODDestinationIndex h = null;
		        	
		        	TranscoderStreamDestination streamDest = vodDest.getStreamDestination();
		    		// Destinations without a stream destination produce no entry.
		    		if (streamDest == null)
		    			continue;
		    		
		    		TranscoderStreamDestinationAudio sda = streamDest.getAudio();
		    		TranscoderStreamDestinationVideo sdv = streamDest.getVideo();

		    		h = new HTTPStreamerSanJoseTranscoderVODDestinationIndex();
		    		h.setTranscoderVODDestination(vodDest);

		    		// Pass-through audio adds the source audio bitrate and needs a positive
		    		// bitrate plus codec info. Transcoded audio counts only with a positive
		    		// bitrate and codec id 10. Any other enabled audio setup skips the whole
		    		// destination, but missing or disabled audio adds nothing and skips nothing.
		    		if (sda != null && !sda.isDisable())
		    		{
		    			if (sda.isPassThrough())
		    			{
		    				if (audioBitrate <= 0 || outAudio == null )
		    					continue;
		    				
			    			bitrate+=audioBitrate;
			    			h.isAudio=true;
		    			}
		    			else if (sda.getBitrate() > 0 && sda.getCodec() == 10)
		    			{
			    			bitrate+=sda.getBitrate();
			    			h.isAudio=true;
			    			h.isAudioTranscode = true;
		    			}
		    			else
		    			{
		    				continue;
		    			}
		    		}
		    		
		    		// Video follows the same rules with codec id 7, and is also left out for
		    		// audio-only destinations.
		    		if (sdv != null && !sdv.isDisable() && !vodDest.isAudioOnly())
		    		{
		    			if (sdv.isPassThrough())
		    			{
		    				if (videoBitrate <= 0 || outVideo == null )
		    					continue;
		    				
			    			bitrate+=videoBitrate;
			    			h.isVideo=true;
			    			
			    			// The pass-through size is copied only when both display dimensions
			    			// are positive; otherwise h keeps its initial size.
			    			if (outVideo.getDisplayWidth() > 0 && outVideo.getDisplayHeight() > 0)
			    			{
			    				h.width = outVideo.getDisplayWidth();
			    				h.height = outVideo.getDisplayHeight();
			    			}
		    			}
		    			else if (sdv.getBitrate() > 0 && sdv.getCodec() == 7)
		    			{
			    			bitrate+=sdv.getBitrate();
			    			h.isVideo=true;
			    			h.isVideoTranscode = true;
			    			
			    			h.profile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(sdv.getProfile()));
			    			// When output codec info is missing or its frame rate is not positive,
			    			// the source stream frame rate from the live stream transcoder is
			    			// used. That rate is then divided by the skip frame count; for
			    			// example, 30 with a skip count of 2 gives 15.
			    			h.frameRate = outVideo == null ? 0 : outVideo.getFrameRate();
			    			if (h.frameRate <= 0)
			    				h.frameRate = ((LiveStreamTranscoder)vodSession.getLiveStreamTranscoder()).getSourceStreamFrameRate();
			    			int skipFrameCount = sdv.getSkipFrameCount();
			    			if (skipFrameCount > 0)
			    				h.frameRate /= skipFrameCount;
			    			
			    			TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(sdv.getProfile()));
			    			
			    			// 640x360 is used unless the frame size holder reports a positive
			    			// actual width and height.
			    			h.width = 640;
			    			h.height = 360;
			    			
			    			TranscoderVideoFrameSizeHolder sizeHolder = vodDest.getVideoFrameSizeHolder();
			    			if (sizeHolder!=null)
			    			{
			    				long sdvWidth = sizeHolder.getActualWidth();
		    					long sdvHeight = sizeHolder.getActualHeight();
			    				if (sdvWidth > 0 && sdvHeight > 0)
			    				{
			    					h.width = (int)sdvWidth;
			    					h.height = (int)sdvHeight;
			    				}
			    			}
			    			
			    			// The level is estimated from the final size, the frame rate and this
			    			// destination's own video bitrate.
			    			h.level = H264Utils.estimateLevel(h.width, h.height, h.frameRate, sdv.getBitrate());
		    			}
		    			else
		    			{
		    				continue;
		    			}
		    		}
		    		
		    		// A destination that counted neither audio nor video still has bitrate 0 and
		    		// is dropped.
		    		if (bitrate <= 0)
		    			continue;
		    		
		    		// Keeps the largest frame by pixel area; for example, 1280x720 (921600 pixels)
		    		// replaces 640x360 (230400 pixels).
		    		if (h.width * h.height > vodIndex.maxWidth * vodIndex.maxHeight)
		    		{
		    			vodIndex.maxWidth = h.width;
		    			vodIndex.maxHeight = h.height;
		    		}

		    		// bump the bitrate until its key is unique
	    			String idx = bitrate + "";
	    			// Example: a second destination at 800000 becomes 800001, and the stored
	    			// bitrate matches its key.
	    			while (indexMap.containsKey(idx))
	    			{
	    				bitrate++;
	    				idx = bitrate + "";
	    			}
		    		
		    		h.setBitrate(bitrate);
		    			
		    		indexOrder.add(bitrate+"");
		    		indexMap.put(bitrate+"", h);
		        }
			}
		}
	}
}
