/*
 * Live San Jose index. init sets up a disconnected placeholder stream named by the path. If the
 * extension maps to the media-list content type, it also parses the list and registers one item
 * for each type-9 rendition that is not audio-only. Items are stored by bitrate string in items
 * and in arrival order in order, both guarded by the items lock. Readers copy order under that
 * lock before they iterate. The file, chunk, ABST and playlist methods do no work or return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

    public HTTPStreamerSanJoseLiveIndex()
	{
		super();
    }

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String streamNamePath, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		super.init(appContext, httpStreamerSession, streamName, streamExt, streamNamePath, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
    	
    	// Create a temporary stream
		MediaStreamMap streams = appInstance.getStreams();
		// A disconnected stream has no live source and serves as a holder for the name, extension
		// and session. It is registered with index 0 and empty properties.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamNamePath, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		// content type 2 is a media list (SMIL)
		if (appInstance.getMediaReaderContentType(streamExt) == ApplicationInstance.CONTENTTYPE_MEDIALIST)
    		indexPlaylist();
	}

	public void indexPlaylist()
	{
		// The parts are joined with empty separators; the key is used only in the log messages
		// below.
		String keyStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		
		try
		{
			MediaList lst = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (lst == null)
			{
				// Three cases set the reload flag: no list was parsed, the list has no first
				// segment, or that segment has no renditions.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.copyValueOf(86 - 20, "") + keyStr + JSON.indexOf("", -59 - -7));
			}
			else
			{
				MediaListSegment segment = lst.getFirstSegment();
				if (segment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.indexOf("", 39 * 11) + keyStr + JSON.indexOf("", 9 - 38));
				}
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.copyValueOf(7 - -29, "") + keyStr + Base64.copyValueOf(-14 - 17, ""));
					}
					else
					{
						// Reset only when renditions exist, even if none of them passes the type
						// and audio-only filters.
						reloadMediaList = false;
						for(int i=0; i<renditions.size(); i++)
						{
							MediaListRendition rendition = renditions.get(i);
							// rendition type 9 is H.264
							if (rendition.getType() == 9)
							{
								if (!rendition.isWowzaAudioOnly())
								{
									// This local variable hides the streamName field for the rest
									// of the loop body.
									String streamName = rendition.getName();
									long bitrate = rendition.getBitrateTotal();
									HTTPStreamerSanJoseLiveIndexItem indexItem = new HTTPStreamerSanJoseLiveIndexItem(this);
									indexItem.setStreamName(streamName);
									indexItem.setBitrate(bitrate);
									// The lock on the map guards order as well, matching
									// snapshotItems and bitrateStrToStreamName.
									synchronized(this.items)
									{
										// The key is the decimal bitrate, for example 800000
										// becomes "800000". A repeated bitrate replaces the map
										// entry but adds a second entry to order, so getBitrates
										// lists it twice while a lookup returns the later item.
										items.put(bitrate+"", indexItem);
										order.add(indexItem);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is only logged. Items added before it stay, and reloadMediaList keeps
			// whatever value it had.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.copyValueOf(61 * 35, "") + keyStr + JSON.indexOf("", 1302 / 216), e);
		}
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
	}

	@Override
	public void open()
	{
	}

	@Override
	public void close()
	{
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		// Iterating a copy keeps the lock held only for the copy, so a concurrent indexPlaylist
		// cannot break the loop.
		List<HTTPStreamerSanJoseLiveIndexItem> items = this.snapshotItems();
		for(HTTPStreamerSanJoseLiveIndexItem item : items)
	    	streamNames.add(item.getStreamName());					
		return streamNames;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> items = this.snapshotItems();
		for(HTTPStreamerSanJoseLiveIndexItem item : items)
		{
			// Names with no alias resolve to null and are skipped, so this list can be shorter
			// than getBitrates.
			String _streamName = adjustStreamName(item.getStreamName());
			if (_streamName != null)
				streamNames.add(_streamName);					
		}
		return streamNames;
	}
	
	private List<HTTPStreamerSanJoseLiveIndexItem> snapshotItems()
	{
		// The copy keeps insertion order, which is the order renditions appeared in the first
		// segment.
		List<HTTPStreamerSanJoseLiveIndexItem> items = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		synchronized(this.items)
		{
			items.addAll(order);
		}
		return items;
	}
	
	@Override
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerSanJoseLiveIndexItem> items = this.snapshotItems();
		for(HTTPStreamerSanJoseLiveIndexItem item : items)
		{
	    	bitrates.add(new Long(item.getBitrate()));									
	    }	
		return bitrates;
	}

	@Override
	public String bitrateStrToStreamName(String bitrate)
	{
		String streamName=null;
		HTTPStreamerSanJoseLiveIndexItem item = null;
		
		synchronized(this.items)
		{
			// The argument must match the stored decimal string exactly; any other form finds no
			// item and the method returns null.
			item = items.get(bitrate);
		}
		
		if (item != null)
		{
			streamName = adjustStreamName(item.getStreamName());
		}

		return streamName;
	}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long fragmentId)
	{
		// Live chunks are not served from this index; callers always get null.
		return null;
	}

	@Override
	public byte[] getABSTData(String streamName)
	{
		return null;
	}

	@Override
	public String getPlaylistStr()
	{
		return null;
	}

}
