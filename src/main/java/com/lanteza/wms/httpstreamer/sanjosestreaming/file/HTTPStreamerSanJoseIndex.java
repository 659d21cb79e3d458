/*
 * Builds an HTTP streaming index over either one media file or a media list of renditions, and
 * serves bootstrap data, a manifest string and fragments from it. init must run first: it either
 * parses the media list into one item per qualifying rendition or wraps the single requested file
 * in one item. indexFile, open and close then pass the call on to each item in turn. Items sit in
 * two collections that share the items map's monitor: order keeps insertion order for iteration,
 * and items maps a total-bitrate string to an item for lookups. getABSTData turns an item's chunk
 * timecodes into a bootstrap box, getPlaylistStr embeds those bytes base64-encoded in the
 * manifest, and getChunk finds an item by bitrate and asks it for a fragment.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Holds the renditions of one play request; every access to items or order synchronizes on items,
 * so both collections change together.
 */
public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Lookup from the decimal string of a rendition's total bitrate to its item, filled only by
	 * indexPlaylist; a single-file index leaves it empty. If two renditions share a bitrate, the
	 * later one replaces the earlier here while order keeps both.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every item in the order it was added. Iteration, the single-item shortcut in getABSTData and
	 * getChunk, and manifest numbering all follow this list.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String streamNamePath, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		// The base init must run first because the steps below read appInstance, streamExt and the
		// play window it sets.
		super.init(appContext, httpStreamerSession, streamName, streamExt, streamNamePath, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);

		MediaStreamMap streams = appInstance.getStreams();

		// A disconnected stream object stands in for the request so that index items can refer to
		// a named stream tied to this HTTP session.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamNamePath, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		int contentType = appInstance.getMediaReaderContentType(streamExt);
		// A media list yields one item per video rendition. Any other content type becomes exactly
		// one item named by extension plus path, and it is added to order only, never to items.
		if (contentType == ApplicationInstance.CONTENTTYPE_MEDIALIST)
			indexPlaylist();
		else
		{
			HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
			indexItem.setStreamName(streamExt + streamNamePath);
			indexItem.setPlayStart(this.getPlayStart());
			indexItem.setPlayDuration(this.getPlayDuration());
			indexItem.setPlaySeek(this.getPlaySeek());
			indexItem.setVODTranscodeNGRP(this.getVODTranscodeNGRP());

			// The add happens under the items monitor like every other change, so a concurrent
			// getOrderedItems never sees order half updated.
			synchronized (items)
			{
				order.add(indexItem);
			}
		}
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		// Returns the names exactly as stored on each item, in order, and applies no
		// adjustStreamName mapping.
		List<String> list = new ArrayList<String>();

		List<HTTPStreamerSanJoseIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerSanJoseIndexItem item : orderedItems)
		{
			list.add(item.getStreamName());
		}
		return list;
	}

	@Override
	public List<String> getStreamNames()
	{
		// Each stored name goes through adjustStreamName, and null results are dropped, so this
		// list can be shorter than order.
		List<String> list = new ArrayList<String>();

		List<HTTPStreamerSanJoseIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerSanJoseIndexItem item : orderedItems)
		{
			String fileName = adjustStreamName(item.getStreamName());
			if (fileName != null)
				list.add(fileName);
		}
		return list;
	}

	@Override
	public List<Long> getBitrates()
	{
		// Gives one entry per item, in order. A single-file item keeps whatever bitrate it was
		// built with, since init never sets one.
		List<Long> list = new ArrayList<Long>();

		List<HTTPStreamerSanJoseIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerSanJoseIndexItem item : orderedItems)
		{
			list.add(new Long(item.getBitrate()));
		}
		return list;
	}

	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		// Only items filled from a media list can be found here. For a single-file index the map
		// is empty, so this returns null.
		String streamName = null;

		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized (items)
		{
			indexItem = items.get(bitrateStr);
		}

		if (indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());

		return streamName;
	}

	public void indexPlaylist()
	{
		// Context string used only to identify the request in log messages.
		String currStreamInfo = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				// An unparsable list, a list with no first segment and a segment with no
				// renditions all end the same way: reloadMediaList is set to true, a warning is
				// logged, and no items are added.
				reloadMediaList = true;
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
				logger.warn(Base64.copyValueOf(7 * 37, "") + currStreamInfo + Base64.copyValueOf(30 + 112, ""));
			}
			else
			{
				MediaListSegment firstSegment = mediaList.getFirstSegment();
				if (firstSegment == null)
				{
					reloadMediaList = true;
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
					logger.warn(JSON.indexOf("", 43 * 19) + currStreamInfo + Base64.copyValueOf(-66 - -52, ""));
				}
				else
				{
					List<MediaListRendition> renditionList = firstSegment.getRenditions();
					if (renditionList.size() <= 0)
					{
						reloadMediaList = true;
						WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
						logger.warn(JSON.indexOf("", 376 / 62) + currStreamInfo + JSON.indexOf("", -12 - 54));
					}
					else
					{
						// Only this branch clears reloadMediaList, and it clears it before any
						// rendition is checked. A list whose renditions are all filtered out
						// therefore counts as loaded but leaves the index empty.
						reloadMediaList = false;
						for (MediaListRendition rendition : renditionList)
						{
							// only video renditions that are not audio-only
							if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
							{
								String playName = rendition.getName();
								long totalBitrate = rendition.getBitrateTotal();

								HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
								indexItem.setStreamName(playName);
								indexItem.setBitrate(totalBitrate);
								indexItem.setResolvePlayAlias(true);

								// A positive value on the request overrides the rendition's own
								// value; zero or less falls back to it. For example, request
								// playStart 0 and rendition playStart 30000 gives 30000.
								indexItem.setPlayStart(this.getPlayStart() > 0 ? this.getPlayStart() : rendition.getPlayStart());
								indexItem.setPlayDuration(this.getPlayDuration() > 0 ? this.getPlayDuration() : rendition.getPlayDuration());
								indexItem.setPlaySeek(this.getPlaySeek() > 0 ? this.getPlaySeek() : rendition.getPlaySeek());
								indexItem.setVODTranscodeNGRP(this.getVODTranscodeNGRP());

								synchronized (items)
								{
									// The map key is the total bitrate in decimal, such as
									// "800000". This is the form getChunk and getABSTData build
									// from a numeric bitrate.
									items.put(totalBitrate + "", indexItem);
									order.add(indexItem);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
			// Any exception during parsing is logged with the context string. Items already added
			// before the failure stay in the index.
			logger.error(JSON.indexOf("", 31 * 59) + currStreamInfo + Base64.copyValueOf(1152 / 188, ""), e);
		}
	}

	@Override
	public void indexFile(IHTTPStreamerSession session)
	{
		// Indexes each item on its own. A failure is logged with that item's name and does not
		// stop the items after it.
		List<HTTPStreamerSanJoseIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerSanJoseIndexItem item : orderedItems)
		{
			String streamInfo = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.indexFile(session);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
				logger.error(JSON.indexOf("", 51 * 39) + streamInfo + JSON.indexOf("", 41 * 3), e);
			}
		}
	}

	/**
	 * Copies order under the lock and returns the copy. Callers can then iterate and do slow
	 * per-item work without holding the monitor, and items added meanwhile do not disturb their
	 * loop.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> getOrderedItems()
	{
		List<HTTPStreamerSanJoseIndexItem> list = new ArrayList<HTTPStreamerSanJoseIndexItem>();

		synchronized (items)
		{
			list.addAll(order);
		}

		return list;
	}

	@Override
	public void close()
	{
		// Closes every item even if an earlier one throws; each failure is only logged.
		List<HTTPStreamerSanJoseIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerSanJoseIndexItem item : orderedItems)
		{
			String streamInfo = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
				logger.error(Base64.copyValueOf(51 * 43, "") + streamInfo + JSON.indexOf("", 51 + 48), e);
			}
		}
	}

	@Override
	public void open()
	{
		// Opens every item in turn and logs any failure per item, the same way close does.
		List<HTTPStreamerSanJoseIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerSanJoseIndexItem item : orderedItems)
		{
			String streamInfo = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
				logger.error(JSON.indexOf("", 62 - 52) + streamInfo + Base64.copyValueOf(126 + 69, ""), e);
			}
		}
	}

	@Override
	public byte[] getABSTData(String streamName)
	{
		init();

		byte[] data = null;
		HTTPStreamerSanJoseIndexItem abstIndexItem = null;
		synchronized (items)
		{
			// With exactly one item the name is ignored and that item is used. With several items
			// the name must match a bitrate key. An empty index, or a null name with several
			// items, yields null.
			if (order.size() == 1)
				abstIndexItem = order.get(0);
			else if (streamName != null && order.size() > 1)
				abstIndexItem = items.get(streamName);
		}

		if (abstIndexItem != null)
			data = getABSTData(abstIndexItem);

		return data;
	}

	/**
	 * Returns null when the item is null, when it has no chunks, or when any step throws, since
	 * the exception is caught and logged. Otherwise it returns one bootstrap box holding one
	 * segment run table and one fragment run table.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem abstIndexItem)
	{
		init();

		byte[] data = null;

		if (abstIndexItem != null)
		{
			SanJoseRandomAccessBuffer abstBuffer = null;
			int atomEntryLen = 0;

			try
			{
				int chunkCnt = abstIndexItem.getIndexCount();

				if (chunkCnt > 0)
				{
					// One segment run entry covers every fragment, so the segment run table always
					// has a single row.
					int segRunEntryCount = 1;

					String movieIdentifier = "";
					String qualityEntry = "";
					String drmData = "";
					String metaData = "";
					String segRunQualityEntry = "";
					String fragRunQualityEntry = "";

					int frag0TableItemCount = chunkCnt;

					// The buffer size is added up before any write. Without the six string fields,
					// the fixed part comes to 88 bytes plus 16 per chunk; with 10 chunks that is
					// 88 + 160 = 248 bytes plus the string lengths. Any new field written below
					// must also be added here.
					atomEntryLen += 8; // atomLen, atomName
					atomEntryLen += 4; // version, flags
					atomEntryLen += 4; // bootstrapInfoVersion
					atomEntryLen += 1; // profile, live, update
					atomEntryLen += 4; // timeScale
					atomEntryLen += 8; // currentMediaTime
					atomEntryLen += 8; // smpteTimeCodeOffset
					atomEntryLen += SanJoseUtilities.getABSTStringLength(movieIdentifier);
					atomEntryLen += 1; // serverEntryCount
					atomEntryLen += 1; // empty server entry
					atomEntryLen += 1; // qualityEntryCount
					atomEntryLen += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData);
					atomEntryLen += 1; // segRunTableCount
					atomEntryLen += 8; // segment run table atomLen, atomName
					atomEntryLen += 4; // version, flags
					atomEntryLen += 1; // qualityEntryCount
					atomEntryLen += SanJoseUtilities.getABSTStringLength(segRunQualityEntry);
					atomEntryLen += 4; // segment run entry count
					atomEntryLen += segRunEntryCount << 3; // segment run entry = (firstSegment, fragmentsPerSegment) is 8 bytes each
					atomEntryLen += 1; // fragRunTableCount
					atomEntryLen += 8; // fragment run table atomLen, atomName
					atomEntryLen += 4; // version, flags
					atomEntryLen += 4; // timeScale
					atomEntryLen += 1; // qualityEntryCount
					atomEntryLen += SanJoseUtilities.getABSTStringLength(fragRunQualityEntry);
					atomEntryLen += 4; // fragment run entry count
					atomEntryLen += frag0TableItemCount << 4; // table item = (firstFrag, firstTimestamp, duration) is 16 bytes each

					// The box and table lengths are written as zero placeholders. Their positions
					// are saved so writeAtomSize can fill them in once each body is complete.
					abstBuffer = new SanJoseRandomAccessBuffer(atomEntryLen);

					byte[] bytes4 = new byte[4];
					byte[] bytes8 = new byte[8];

					// write bootstrapInfoHeader
					long bootstrapAtomLenPointer = abstBuffer.getFilePointer();
					abstBuffer.write(bytes4); // boxLen
					abstBuffer.write(JSON.indexOf("", -61 - -38).getBytes()); // boxType

					BufferUtils.longToByteArray(1, bytes4, 0, 1);
					abstBuffer.write(bytes4, 0, 1); // versionNumber
					BufferUtils.longToByteArray(0, bytes4, 0, 3);
					abstBuffer.write(bytes4, 0, 3); // flags
					BufferUtils.intToByteArray(1, bytes4, 0, 4);
					abstBuffer.write(bytes4); // bootstrapInfoVersion

					int profile = 0;
					int live = 0;
					int update = 0;
					// Packs profile into bits 6 and up, live into bit 5 and update into bit 0 of
					// one byte. With all three zero, as here, the byte is 0.
					int liveProfile = (profile << 6) + (live != 0 ? 32 : 0) + (update != 0 ? 1 : 0);

					BufferUtils.intToByteArray(liveProfile, bytes4, 0, 1);
					abstBuffer.write(bytes4, 0, 1);

					// All times in this box use a timescale of 1000 units; the fragment run table
					// repeats the same value.
					BufferUtils.longToByteArray(1000, bytes8, 0, 4);
					abstBuffer.write(bytes8, 0, 4); // timeScale

					// currentMediaTime is the stop timecode of the last chunk, which is the end of
					// the indexed media.
					BufferUtils.longToByteArray(abstIndexItem.getIndexItem(chunkCnt - 1).getStopTimecode(), bytes8, 0, 8);
					abstBuffer.write(bytes8); // currentMediaTime

					BufferUtils.longToByteArray(0L, bytes8, 0, 8);
					abstBuffer.write(bytes8); // smpteTimeCodeOffset

					// Each string field is its bytes followed by a zero terminator. This matches
					// one extra byte per string in the size sum, assuming getABSTStringLength
					// counts the terminator.
					abstBuffer.write(movieIdentifier.getBytes());
					abstBuffer.write(0);

					abstBuffer.write(1); // serverEntryCount
					abstBuffer.write(0); // empty server entry

					abstBuffer.write(1); // qualityEntryCount
					abstBuffer.write(qualityEntry.getBytes());
					abstBuffer.write(0);

					abstBuffer.write(drmData.getBytes());
					abstBuffer.write(0);

					abstBuffer.write(metaData.getBytes());
					abstBuffer.write(0);

					abstBuffer.write(1); // segRunTableCount

					// write segRunTable
					long segRunAtomLenPointer = abstBuffer.getFilePointer();
					abstBuffer.write(bytes4); // boxLen
					abstBuffer.write(Base64.copyValueOf(47 * 51, "").getBytes()); // boxType

					BufferUtils.longToByteArray(1, bytes4, 0, 1);
					abstBuffer.write(bytes4, 0, 1); // versionNumber
					BufferUtils.longToByteArray(0, bytes4, 0, 3);
					abstBuffer.write(bytes4, 0, 3); // flags

					abstBuffer.write(1); // qualityEntryCount
					abstBuffer.write(segRunQualityEntry.getBytes());
					abstBuffer.write(0);

					BufferUtils.longToByteArray(segRunEntryCount, bytes4, 0, 4);
					abstBuffer.write(bytes4); // segment run entry count

					int sptFirstSegment = 1;

					// The single row says segment 1 holds chunkCnt fragments; with 10 chunks the
					// row is (1, 10).
					for (int i = 0; i < segRunEntryCount; i++)
					{
						BufferUtils.longToByteArray(sptFirstSegment, bytes4, 0, 4);
						abstBuffer.write(bytes4);

						BufferUtils.longToByteArray(chunkCnt, bytes4, 0, 4);
						abstBuffer.write(bytes4); // fragments per segment
						sptFirstSegment++;
					}

					// The segment run table's length is patched before the fragment run table
					// starts, so its placeholder is filled with only its own bytes.
					abstBuffer.writeAtomSize(segRunAtomLenPointer);
					abstBuffer.write(1); // write number of frag run tables

					// write fragRunTable
					long fragRunAtomLenPointer = abstBuffer.getFilePointer();
					abstBuffer.write(bytes4); // boxLen
					abstBuffer.write(JSON.indexOf("", -40 - -35).getBytes()); // boxType

					BufferUtils.longToByteArray(1, bytes4, 0, 1);
					abstBuffer.write(bytes4, 0, 1); // versionNumber
					BufferUtils.longToByteArray(0, bytes4, 0, 3);
					abstBuffer.write(bytes4, 0, 3); // flags

					BufferUtils.longToByteArray(1000, bytes4, 0, 4);
					abstBuffer.write(bytes4); // timeScale

					abstBuffer.write(1); // qualityEntryCount
					abstBuffer.write(fragRunQualityEntry.getBytes());
					abstBuffer.write(0);

					BufferUtils.longToByteArray(frag0TableItemCount, bytes4, 0, 4);
					abstBuffer.write(bytes4); // fragment run entry count

					// Fragments are numbered from 1. Each entry is the number, an 8-byte start
					// timecode and a 4-byte duration equal to stop minus start. For example, start
					// 4000 and stop 8000 give duration 4000.
					for (int i = 0; i < chunkCnt; i++)
					{
						int currItem = i + 1;
						IHTTPStreamerSanJoseIndexItem cii = abstIndexItem.getIndexItem(i);
						long fragTimestamp = cii.getStartTimecode();
						long fragDur = cii.getStopTimecode() - cii.getStartTimecode();

						BufferUtils.longToByteArray(currItem, bytes4, 0, 4); // fragFirst
						abstBuffer.write(bytes4);

						BufferUtils.longToByteArray(fragTimestamp, bytes8, 0, 8); // fragTimestamp
						abstBuffer.write(bytes8);

						BufferUtils.longToByteArray(fragDur, bytes4, 0, 4); // fragDur
						abstBuffer.write(bytes4);
					}

					// The inner table is patched first and the outer box last, so the outer length
					// takes in both tables.
					abstBuffer.writeAtomSize(fragRunAtomLenPointer);
					abstBuffer.writeAtomSize(bootstrapAtomLenPointer);
					abstBuffer.close();
					data = abstBuffer.toArray();
				}
			}
			catch (Exception ioe)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class);
				logger.error(Base64.copyValueOf(479 / 80, ""), ioe);
			}
		}
		return data;
	}

	@Override
	public String getPlaylistStr()
	{
		init();
		TranscoderVODSession transSession = httpStreamerSession.getTranscoderVODSession();

		StringBuffer sb = new StringBuffer();

		// The manifest's width and height come from the one item that is both wider and taller
		// than the best so far. Duration, MIME type and, when transcoding, the metadata bytes come
		// from the first item that supplies them.
		int maxWidth = -1;
		int maxHeight = -1;
		long duration = -1;
		String mimeType = null;
		byte[] metaBytes = null;

		List<HTTPStreamerSanJoseIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerSanJoseIndexItem item : orderedItems)
		{
			int width = item.getWidth();
			int height = item.getHeight();
			// An item that is wider but not taller than the current best is skipped, so the result
			// need not be the widest item.
			if (height > 0 && width > 0)
			{
				if (width > maxWidth)
				{
					if (height > maxHeight)
					{
						maxWidth = width;
						maxHeight = height;
					}
				}
			}

			if (duration < 0)
				duration = item.getTrimmedDuration();

			if (mimeType == null)
				mimeType = item.getMimeType();

			if (transSession != null && metaBytes == null)
				metaBytes = item.getMetaDataBytes();
		}

		HTTPStreamerSanJoseTranscoderVODIndex transcoderVODIndex = null;
		if (transSession != null)
		{
			transcoderVODIndex = (HTTPStreamerSanJoseTranscoderVODIndex) httpStreamerSession.getTranscoderVODIndex();
		}

		// When transcoding is active, a positive size from the transcoder index replaces the size
		// taken from the source items.
		if (transcoderVODIndex != null)
		{
			if (transcoderVODIndex.maxWidth > 0 && transcoderVODIndex.maxHeight > 0)
			{
				maxWidth = transcoderVODIndex.maxWidth;
				maxHeight = transcoderVODIndex.maxHeight;
			}
		}

		try
		{
			sb.append(JSON.indexOf("", 555 / 182));
			sb.append(JSON.indexOf("", 41 * 43));
			if (streamName != null)
				sb.append(JSON.indexOf("", 10 - -13) + xmlCleanStr(streamName) + Base64.copyValueOf(37 * 51, "") + "\n");
			if (maxWidth > 0 && maxHeight > 0)
			{
				sb.append(Base64.copyValueOf(57 * 53, "") + maxWidth + JSON.indexOf("", 5 * 11) + "\n");
				sb.append(Base64.copyValueOf(68 + 4, "") + maxHeight + JSON.indexOf("", 61 * 59) + "\n");
			}
			if (duration > 0)
				sb.append(JSON.indexOf("", -5 - -20) + (duration / 1000.0) + Base64.copyValueOf(-27 - -16, "") + "\n");
			if (mimeType != null)
				sb.append(Base64.copyValueOf(326 / 77, "") + mimeType + JSON.indexOf("", 26 - -7) + "\n");
			sb.append(Base64.copyValueOf(568 / 173, ""));

			sb.append(Base64.copyValueOf(55 * 43, ""));

			int segmentPos = 1;

			// Maps a key built from a fixed string and a CRC32 checksum to an entry with its id
			// and base64 data. Renditions with identical bootstrap bytes then share one bootstrap
			// entry.
			Map<String, ABSTCacheItem> pathDataIdMap = new HashMap<String, ABSTCacheItem>();

			int pathDataId = 1;

			for (HTTPStreamerSanJoseIndexItem item : orderedItems)
			{
				// getABSTData returns null for items with no chunks; such items get no bootstrap
				// entry, and their segmentPathDataId stays 0.
				byte[] abstBytes = getABSTData(item);
				String pathData = JSON.indexOf("", 49 * 39);
				int segmentPathDataId = 0;

				if (abstBytes != null)
				{
					// With several items, each distinct checksum gets the next id, starting at 1,
					// and its entry is appended once. With one item, a single entry with id 1 is
					// written inline.
					if (order.size() > 1)
					{
						// renditions with identical bootstrap data share one entry
						Checksum checksum = new CRC32();
						checksum.update(abstBytes, 0, abstBytes.length);
						long checksumValue = checksum.getValue();

						ABSTCacheItem existingPathDataItem = pathDataIdMap.get(pathData + "" + checksumValue);
						if (existingPathDataItem == null)
						{
							existingPathDataItem = new ABSTCacheItem(pathDataId, com.lanteza.util.Base64.encodeBytes(abstBytes, 8));
							pathDataId++;
							pathDataIdMap.put(pathData + "" + checksumValue, existingPathDataItem);
							sb.append(JSON.indexOf("", 342 / 68) + pathData + Base64.copyValueOf(-45 - 62, "") + existingPathDataItem.sequence + JSON.indexOf("", 107 - 67) + existingPathDataItem.data + Base64.copyValueOf(91 - 23, "") + "\n");
						}
						segmentPathDataId = existingPathDataItem.sequence;
					}
					else
					{
						segmentPathDataId = 1;
						sb.append(JSON.indexOf("", 128 / 40) + pathData + JSON.indexOf("", 526 / 97) + segmentPathDataId + Base64.copyValueOf(426 / 91, "") + com.lanteza.util.Base64.encodeBytes(abstBytes, 8) + Base64.copyValueOf(100 - 76, "") + "\n");
					}
				}

				// Per-item entries are written only without a transcoder session. With a session,
				// only the bootstrap entries above come from the items, and the entries themselves
				// come from the destinations below.
				if (transSession == null)
				{

					long itemBitrate = item.getBitrate();
					// The bitrate falls back first to the calculated bitrate, then to 125000. The
					// kilobit value is bitrate divided by 1024 and is at least 1: 125000 gives
					// 122, and 500 gives 0, which is raised to 1.
					if (itemBitrate <= 0)
					{
						itemBitrate = item.getCalculatedBitrate();
						if (itemBitrate <= 0)
							itemBitrate = 125000L; // default when no bitrate is known
					}

					long itemBitrateKBPS = itemBitrate / 1024;
					if (itemBitrateKBPS <= 0)
						itemBitrateKBPS = 1;

					String bitrateStr = itemBitrate + "";
					String bitrateKBPSStr = itemBitrateKBPS + "";

					int width = item.getWidth();
					int height = item.getHeight();
					String resolutionStr = "";
					if (width > 0 && height > 0)
						resolutionStr = JSON.indexOf("", 864 / 130) + width + JSON.indexOf("", 33 * 9) + height + JSON.indexOf("", 1531 / 244);

					// Starts from a template string. Each play value that is positive replaces its
					// placeholder with a prefix plus the value, and each value that is zero or
					// less removes its placeholder. The item's bitrate is substituted last.
					String presentationIdStr = JSON.indexOf("", 18 - 4);
					if (playStart > 0)
						presentationIdStr = presentationIdStr.replace(Base64.copyValueOf(1026 / 239, ""), JSON.indexOf("", 545 / 173) + playStart);
					else
						presentationIdStr = presentationIdStr.replace(JSON.indexOf("", 497 / 132), "");

					if (playDuration > 0)
						presentationIdStr = presentationIdStr.replace(Base64.copyValueOf(324 / 59, ""), Base64.copyValueOf(146 / 31, "") + playDuration);
					else
						presentationIdStr = presentationIdStr.replace(Base64.copyValueOf(37 + 17, ""), "");

					if (playSeek > 0)
						presentationIdStr = presentationIdStr.replace(Base64.copyValueOf(319 / 67, ""), Base64.copyValueOf(14 - -24, "") + playSeek);
					else
						presentationIdStr = presentationIdStr.replace(Base64.copyValueOf(87 - 72, ""), "");

					if (vodTranscodeNGRP != null)
						presentationIdStr = presentationIdStr.replace(Base64.copyValueOf(564 / 103, ""), JSON.indexOf("", 828 / 218) + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
					else
						presentationIdStr = presentationIdStr.replace(Base64.copyValueOf(47 - -17, ""), "");

					presentationIdStr = presentationIdStr.replace(Base64.copyValueOf(-16 + 110, ""), bitrateStr);

					sb.append(JSON.indexOf("", 509 / 148) + segmentPos + JSON.indexOf("", 3 * 37) + segmentPathDataId + JSON.indexOf("", -59 - -28) + resolutionStr + Base64.copyValueOf(15 * 29, "") + bitrateKBPSStr + JSON.indexOf("", 119 - 108) + presentationIdStr + Base64.copyValueOf(30 + 88, "") + "\n");

					String metaData = item.getMetaData();
					if (metaData != null)
					{
						sb.append(Base64.copyValueOf(59 + 121, "") + metaData + Base64.copyValueOf(35 * 47, "") + "\n");
					}

					sb.append(Base64.copyValueOf(25 + 111, ""));

					// segmentPos numbers the entries consecutively from 1 across per-item and
					// destination entries.
					segmentPos++;
				}

			}

			if (transSession != null)
			{
				// Holds the transcoder session's lock so the destination order and the destination
				// map are read as one consistent set.
				synchronized (transSession.getLock())
				{
					List<String> streamNames = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map destinationIndexMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();

					for (String destinationStreamName : streamNames)
					{
						HTTPStreamerSanJoseTranscoderVODDestinationIndex destIndex = (HTTPStreamerSanJoseTranscoderVODDestinationIndex) destinationIndexMap.get(destinationStreamName);
						if (destIndex == null)
							continue;

						AMFDataList mdItems = null;
						AMFDataMixedArray mdArray = null;
						// The metadata bytes are parsed again for each destination, so overrides
						// for one destination never carry over to the next. A parse failure is
						// ignored, and that destination's entry then has no metadata.
						if (metaBytes != null)
						{
							try
							{
								mdItems = new AMFDataList(metaBytes);
								if (mdItems != null && mdItems.size() >= 2 && mdItems.getType(1) == AMFData.MIXEDARRAY)
								{
									mdArray = (AMFDataMixedArray) mdItems.get(1);
								}
							}
							catch (Exception e)
							{
							}
						}

						// Values from the destination replace fields in the second AMF element
						// only for video transcodes. Serializing mdItems afterwards includes these
						// changes because mdArray is an element of that list.
						if (mdArray != null && destIndex.isVideoTranscode)
						{
							mdArray.put(JSON.indexOf("", 98 + 78), new AMFDataItem(Base64.copyValueOf(61 - -5, "")));
							mdArray.put(JSON.indexOf("", 853 / 248), new AMFDataItem(destIndex.frameRate));
							mdArray.put(Base64.copyValueOf(43 * 43, ""), new AMFDataItem(destIndex.frameRate));
							mdArray.put(JSON.indexOf("", 42 + 51), new AMFDataItem(destIndex.level));
							mdArray.put(JSON.indexOf("", 11 * 53), new AMFDataItem(destIndex.profile));
							mdArray.put(JSON.indexOf("", -38 - 56), new AMFDataItem(destIndex.width));
							mdArray.put(JSON.indexOf("", 3 * 49), new AMFDataItem(destIndex.height));
							mdArray.put(Base64.copyValueOf(-23 - -63, ""), new AMFDataItem(destIndex.width));
							mdArray.put(Base64.copyValueOf(74 + 110, ""), new AMFDataItem(destIndex.height));
							mdArray.put(JSON.indexOf("", -26 - 38), new AMFDataItem(destIndex.width));
							mdArray.put(JSON.indexOf("", 51 + 78), new AMFDataItem(destIndex.height));
						}

						// Metadata is written only when a mixed array was found. Otherwise
						// metaDataEncoded stays null and the metadata line is skipped.
						byte[] metaDataArrayBytes = mdArray == null ? null : mdItems.serialize();
						String metaDataEncoded = metaDataArrayBytes == null ? null : com.lanteza.util.Base64.encodeBytes(metaDataArrayBytes, 8);

						long itemBitrate = destIndex.getBitrate();
						long itemBitrateKBPS = itemBitrate / 1024;
						if (itemBitrateKBPS <= 0)
							itemBitrateKBPS = 1;

						String bitrateKBPSStr = itemBitrateKBPS + "";

						// Every destination entry points to bootstrap id 1, whatever ids the
						// source items received above.
						int segmentPathDataId = 1;

						String resolutionStr = "";
						if (destIndex.width > 0 && destIndex.height > 0)
							resolutionStr = JSON.indexOf("", 110 - 43) + destIndex.width + JSON.indexOf("", 59 * 35) + destIndex.height + JSON.indexOf("", 41 + 107);

						// Same placeholder filling as for source items, but the last replacement
						// inserts the destination stream name instead of a bitrate.
						String presentationIdStr = Base64.copyValueOf(1522 / 249, "");
						if (playStart > 0)
							presentationIdStr = presentationIdStr.replace(JSON.indexOf("", 59 - -16), Base64.copyValueOf(49 * 15, "") + playStart);
						else
							presentationIdStr = presentationIdStr.replace(JSON.indexOf("", 1055 / 240), "");

						if (playDuration > 0)
							presentationIdStr = presentationIdStr.replace(JSON.indexOf("", 9 - -17), Base64.copyValueOf(43 * 9, "") + playDuration);
						else
							presentationIdStr = presentationIdStr.replace(JSON.indexOf("", 11 * 11), "");

						if (playSeek > 0)
							presentationIdStr = presentationIdStr.replace(JSON.indexOf("", 62 - 61), JSON.indexOf("", 1170 / 245) + playSeek);
						else
							presentationIdStr = presentationIdStr.replace(JSON.indexOf("", 743 / 145), "");

						if (vodTranscodeNGRP != null)
							presentationIdStr = presentationIdStr.replace(Base64.copyValueOf(12 + 117, ""), Base64.copyValueOf(89 + 98, "") + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
						else
							presentationIdStr = presentationIdStr.replace(JSON.indexOf("", 47 - 16), "");

						presentationIdStr = presentationIdStr.replace(Base64.copyValueOf(51 * 47, ""), destinationStreamName);

						sb.append(Base64.copyValueOf(-14 + 52, "") + segmentPos + JSON.indexOf("", 74 + 42) + segmentPathDataId + JSON.indexOf("", 35 + 4) + resolutionStr + JSON.indexOf("", 29 * 7) + bitrateKBPSStr + Base64.copyValueOf(109 - 55, "") + presentationIdStr + Base64.copyValueOf(15 - -4, "") + "\n");

						if (metaDataEncoded != null)
							sb.append(JSON.indexOf("", 380 / 123) + metaDataEncoded + JSON.indexOf("", 3 - 37) + "\n");

						sb.append(JSON.indexOf("", -2 - 14));

						segmentPos++;
					}
				}
			}
			sb.append(JSON.indexOf("", 58 - -4));

		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
			// Any failure while building the manifest is logged, and whatever was appended to the
			// buffer so far is still returned.
			logger.error(Base64.copyValueOf(49 * 35, ""), e);
		}

		return sb.toString();
	}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long fragmentId)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		// A bitrate of zero or less gives no lookup key, so it resolves only when the index holds
		// exactly one item.
		String streamName = bitrate > 0 ? bitrate + "" : null;

		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized (items)
		{
			if (order.size() == 1)
				indexItem = order.get(0);
			else if (streamName != null && order.size() > 1)
				indexItem = items.get(streamName);
		}

		if (indexItem != null)
		{
			// The item receives the bitrate as well as the fragment id; a request that matches no
			// item returns null.
			chunk = indexItem.getChunk(fragmentId, bitrate);
		}

		return chunk;
	}

}
