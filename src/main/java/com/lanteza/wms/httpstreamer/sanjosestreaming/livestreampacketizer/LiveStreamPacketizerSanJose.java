package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

// Cuts a live stream into fragments. On the origin, SanJosePacketHandler drives it through ISanJoseChunkWriter;
// on a repeater edge, SanJoseStreamerLiveRepeaterReceiver drives it through the ...TS methods.
// Every step is also kept as a SanJoseRepeaterHolder so that repeater players can pass it on.
public class LiveStreamPacketizerSanJose implements ILiveStreamPacketizer, ISanJoseChunkWriter
{
	/**
	 * Shared by all instances, so ids are unique within the process and start at 1.
	 */
	private static final AtomicInteger nextPacketizerId = new AtomicInteger(1);

	private final int packetizerId = nextPacketizerId.getAndIncrement();
	// in the fragment URLs, so that a new packetizer's fragment numbers never meet cached ones of an old one
	private final String randomId = Integer.toString(new Random().nextInt(Integer.MAX_VALUE));
	/**
	 * Guards the chunks, the current chunk, the repeater items and the sequence counter. getLock
	 * hands it out.
	 */
	private final Object lock = new Object();
	private final SanJosePacketHandler packetHandler = new SanJosePacketHandler();

	private String streamName = null;
	private SanJoseEncInfo encInfo = null;

	private boolean repeaterEdge = false;
	private boolean packetizeAudio = true;
	private boolean packetizeVideo = true;
	private boolean packetizeData = true;
	private int maxChunkCount = 10;
	private int playlistChunkCount = 1;
	private int startChunkCount = 3;
	private long lastTouchTime = -1;

	// fragments: the complete ones, oldest first, and the one being filled
	private List<LiveStreamPacketizerSanJoseChunk> chunks = new ArrayList<LiveStreamPacketizerSanJoseChunk>();
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	private int nextChunkId = 1;
	private int abstBootstrapVersion = 0;

	// passed on to repeater edges with each chunk start
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private String originRepeaterContext = null;

	private List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();
	private long nextSequence = 1; // 0 is the sequence of the player's own repeater message

	public LiveStreamPacketizerSanJose()
	{
		// The handler calls back into this object through ISanJoseChunkWriter.
		packetHandler.setChunkWriter(this);
	}

	// settings: sanjose<Name> in the properties, the defaults above and in SanJosePacketHandler otherwise
	@Override
	public void init(IApplicationInstance appInstance, String streamName, WMSProperties properties)
	{
		this.streamName = streamName;
		if (properties != null)
		{
			// At least 1, so endChunkTS always finds a first chunk after trimming.
			maxChunkCount = Math.max(1, properties.getPropertyInt("sanjoseMaxChunkCount", maxChunkCount));
			// Not clamped: 0 or less makes isPlaylistReady true before any chunk exists.
			playlistChunkCount = properties.getPropertyInt("sanjosePlaylistChunkCount", playlistChunkCount);
			// At least 1, so a start bootstrap always lists a fragment once one exists.
			startChunkCount = Math.max(1, properties.getPropertyInt("sanjoseStartChunkCount", startChunkCount));
			packetizeAudio = properties.getPropertyBoolean("sanjosePacketizeAudio", packetizeAudio);
			packetizeVideo = properties.getPropertyBoolean("sanjosePacketizeVideo", packetizeVideo);
			packetizeData = properties.getPropertyBoolean("sanjosePacketizeData", packetizeData);
			packetHandler.setChunkDurationTarget(properties.getPropertyInt("sanjoseChunkDurationTarget", packetHandler.getChunkDurationTarget()));
			packetHandler.setWaitForCodecTime(properties.getPropertyInt("sanjoseWaitForCodecTime", packetHandler.getWaitForCodecTime()));
			packetHandler.setMaxChunkKeyCount(properties.getPropertyInt("sanjoseMaxChunkKeyCount", packetHandler.getMaxChunkKeyCount()));
			packetHandler.setMaxSaveHolderSize(properties.getPropertyInt("sanjoseMaxSaveHolderSize", packetHandler.getMaxSaveHolderSize()));
			packetHandler.setPacketSortTime(properties.getPropertyInt("sanjosePacketSortTime", packetHandler.getPacketSortTime()));
			packetHandler.setChunkBreakOnPTS(properties.getPropertyBoolean("sanjoseChunkBreakOnPTS", packetHandler.isChunkBreakOnPTS()));
		}
		// Without an application instance encInfo stays null and chunks are not encrypted.
		if (appInstance != null)
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info("live packetizer " + packetizerId + " for " + streamName + ": fragments of " + packetHandler.getChunkDurationTarget() + " ms, keeps " + maxChunkCount + ", encryption " + (encInfo != null ? "on" : "off"));
	}

	@Override
	public int getLiveStreamPacketizerId()
	{
		return packetizerId;
	}

	@Override
	public void setRepeaterEdge(boolean repeaterEdge)
	{
		this.repeaterEdge = repeaterEdge;
	}

	// packets published into the stream; an edge takes its chunks from the repeater instead
	@Override
	public void startStream(IMediaStream stream)
	{
		if (!repeaterEdge)
			packetHandler.startStream(stream);
	}

	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (!repeaterEdge)
			packetHandler.handlePacket(stream, packet);
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		if (repeaterEdge)
			return;
		// The handler is reset first; then edges get a reset item with the current chunk id.
		packetHandler.resetStream(stream);
		resetStream();
	}

	// the stream's timeline restarted: edges are told; the packet handler breaks the chunk at the next key frame
	public void resetStream()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info("live packetizer " + packetizerId + " for " + streamName + ": stream reset");
			SanJoseRepeaterHolder item = new SanJoseRepeaterHolder(nextSequence++);
			item.setChunkId(getCurrentChunkId());
			addRepeaterItem(item);
		}
	}

	/**
	 * Not under the lock.
	 */
	public void touch(long time)
	{
		lastTouchTime = time;
	}

	public Object getLock()
	{
		return lock;
	}

	// ISanJoseChunkWriter: the handler numbers the fragments
	@Override
	public void startChunk(int chunkIndex, int videoCodec, int audioCodec, long timecode)
	{
		// Bit 1 is video and bit 2 is audio; a codec of -1 means no such track. Both present give
		// 3.
		int streamMode = (videoCodec != -1 ? 1 : 0) | (audioCodec != -1 ? 2 : 0);
		// Encryption and context values are carried over from the previous chunk start.
		startChunkTS(chunkIndex, false, streamMode, videoCodec, audioCodec, timecode, encUrl, encRepeaterBytes, originRepeaterContext);
	}

	@Override
	public void endChunk(long timecode)
	{
		endChunkTS(timecode);
	}

	@Override
	public void addToChunk(SanJosePacketHolder holder)
	{
		addToChunkTS(toTSHolder(holder));
	}

	@Override
	public void setMetaData(SanJosePacketHolder holder)
	{
		setMetaData(toTSHolder(holder));
	}

	// codec infos are only passed on to edges: the codec config packets travel in the chunks
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized (lock)
		{
			SanJoseRepeaterHolder item = new SanJoseRepeaterHolder(nextSequence++);
			item.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
			item.setChunkId(getCurrentChunkId());
			item.setCodecInfoVideo(codecInfoVideo);
			addRepeaterItem(item);
		}
	}

	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized (lock)
		{
			SanJoseRepeaterHolder item = new SanJoseRepeaterHolder(nextSequence++);
			item.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
			item.setChunkId(getCurrentChunkId());
			item.setCodecInfoAudio(codecInfoAudio);
			addRepeaterItem(item);
		}
	}

	@Override
	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	@Override
	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	@Override
	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	// chunk steps, shared by the origin and the repeater edge
	public void startChunkTS(int chunkId, boolean repeaterStart, int streamMode, int videoCodec, int audioCodec, long timecode, String encUrl, byte[] encRepeaterBytes, String originRepeaterContext)
	{
		synchronized (lock)
		{
			LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(chunkId);
			chunk.setStartTimecode(timecode);
			chunk.setStreamMode(streamMode);
			// A chunk still open is replaced without being ended, so it never reaches chunks.
			currentChunk = chunk;
			// The next id follows the given one, so getCurrentChunkId between chunks gives the
			// last started id.
			nextChunkId = chunkId + 1;

			this.encUrl = encUrl;
			this.encRepeaterBytes = encRepeaterBytes;
			this.originRepeaterContext = originRepeaterContext;

			addRepeaterItem(new SanJoseRepeaterHolder(nextSequence++, chunkId, streamMode, videoCodec, audioCodec, encUrl, timecode, encRepeaterBytes, originRepeaterContext));
		}
	}

	public void addToChunkTS(SanJoseTSHolder holder)
	{
		synchronized (lock)
		{
			// A tag between chunks is dropped and no repeater item is made for it.
			if (currentChunk == null)
				return;
			addTag(currentChunk, holder);
			addRepeaterItem(new SanJoseRepeaterHolder(nextSequence++, (int)currentChunk.getChunkIndex(), holder));
		}
	}

	public void setMetaData(SanJoseTSHolder holder)
	{
		synchronized (lock)
		{
			// Metadata between chunks still reaches edges, tagged with the last chunk id.
			if (currentChunk != null)
				addTag(currentChunk, holder);
			SanJoseRepeaterHolder item = new SanJoseRepeaterHolder(nextSequence++, getCurrentChunkId(), holder);
			item.setRepeaterType(SanJoseRepeaterHolder.REPEATER_METADATA);
			addRepeaterItem(item);
		}
	}

	// an ended chunk gets its duration and mdat header, is encrypted when the stream has a key, and is kept
	public void endChunkTS(long timecode)
	{
		synchronized (lock)
		{
			LiveStreamPacketizerSanJoseChunk chunk = currentChunk;
			if (chunk == null)
				return;
			// Cleared first, so a second end call for the same chunk does nothing.
			currentChunk = null;

			// A timecode that went back gives duration 0. Example: start 10000, end 12000 gives
			// 2000.
			long duration = timecode - chunk.getStartTimecode();
			chunk.setDuration(duration > 0 ? duration : 0);
			// The header goes in after all tags and before encryption.
			chunk.addMDATHeader();
			if (encInfo != null)
				LiveStreamPacketizerSanJoseUtils.encryptChunk(chunk, encInfo);

			chunks.add(chunk);
			// With the default of 10, ending chunk 11 drops chunk 1.
			while (chunks.size() > maxChunkCount)
				chunks.remove(0);
			// Grows by one per ended chunk and becomes the bootstrap version.
			abstBootstrapVersion++;

			int chunkId = (int)chunk.getChunkIndex();
			addRepeaterItem(new SanJoseRepeaterHolder(nextSequence++, chunkId, timecode));

			// repeater items go with their chunk
			int firstChunkId = (int)chunks.get(0).getChunkIndex();
			// Items are held in sequence order, so trimming stops at the first item whose chunk is
			// still kept.
			while (repeaterItems.size() > 0 && repeaterItems.get(0).getChunkId() < firstChunkId)
				repeaterItems.remove(0);
		}
	}

	/**
	 * Items with sequence >= lastSequence are appended to outputItems, which is not cleared. A
	 * caller that has seen n asks for n + 1, and 0 asks for all kept items.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> outputItems, long lastSequence)
	{
		synchronized (lock)
		{
			for (SanJoseRepeaterHolder item : repeaterItems)
			{
				if (item.getSequence() >= lastSequence)
					outputItems.add(item);
			}
		}
	}

	// fragments for the HTTP side
	public boolean isPlaylistReady()
	{
		synchronized (lock)
		{
			return chunks.size() >= playlistChunkCount;
		}
	}

	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		synchronized (lock)
		{
			// Only ended chunks are listed, so the chunk being filled and trimmed chunks give
			// null.
			for (LiveStreamPacketizerSanJoseChunk chunk : chunks)
			{
				if (chunk.getChunkIndex() == chunkIndex)
					return chunk;
			}
		}
		return null;
	}

	// first and last fragment number held, -1 when there is none
	public long[] getChunkRange()
	{
		synchronized (lock)
		{
			if (chunks.isEmpty())
				return new long[] {-1, -1};
			return new long[] {chunks.get(0).getChunkIndex(), chunks.get(chunks.size() - 1).getChunkIndex()};
		}
	}

	public int getABSTBoostrapVersion()
	{
		synchronized (lock)
		{
			return abstBootstrapVersion;
		}
	}

	// the bootstrap over all kept chunks
	public byte[] getABSTFullData()
	{
		return getABSTData(maxChunkCount);
	}

	// a first request's bootstrap: only the newest chunks, so that the player starts near the live point
	public byte[] getABSTStartData()
	{
		return getABSTData(startChunkCount);
	}

	private byte[] getABSTData(int chunkCount)
	{
		synchronized (lock)
		{
			List<long[]> fragments = new ArrayList<long[]>();
			// Example: 10 kept and chunkCount 3 give the newest 3. A count above the size gives
			// all.
			for (LiveStreamPacketizerSanJoseChunk chunk : chunks.subList(Math.max(0, chunks.size() - chunkCount), chunks.size()))
				fragments.add(new long[] {chunk.getChunkIndex(), chunk.getStartTimecode(), chunk.getDuration()});
			try
			{
				// Always live, with the version from endChunkTS.
				return writeABST(abstBootstrapVersion, true, fragments);
			}
			catch (IOException e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error("live packetizer " + packetizerId + " for " + streamName + ": bootstrap", e);
				return null;
			}
		}
	}

	public String getPlaylistStr()
	{
		// One entry with bitrate 0, so no bitrate attribute is written.
		return writeF4M(streamName, "live", getMediaUrlTemplate(), LiveStreamPacketizerSanJoseUtils.PLAYLISTPLACHOLDER, Collections.singletonList(0L));
	}

	// one entry per listed stream, its bitrate as the live index (SMIL list) gives it
	public static String getMultibitratePlaylistF4M(String streamName, IHTTPStreamerSanJoseIndex liveIndex, List<String> streamNames, Map packetizers)
	{
		List<String> mediaUrls = new ArrayList<String>();
		List<Long> bitrates = new ArrayList<Long>();
		for (String name : streamNames)
		{
			long bitrate = 0;
			for (Long indexBitrate : liveIndex.getBitrates())
			{
				// Each index bitrate is mapped back to a name; the last match wins. With none, 0
				// is used and no bitrate attribute is written.
				if (name.equals(liveIndex.bitrateStrToStreamName(indexBitrate + "")))
					bitrate = indexBitrate;
			}
			LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)packetizers.get(name);
			// A stream without a packetizer gets the media URL with an empty random part.
			mediaUrls.add(packetizer != null ? packetizer.getMediaUrlTemplate() : LiveStreamPacketizerSanJoseUtils.MEDIAPLACHOLDER.replace(LiveStreamPacketizerSanJoseUtils.RANDOMPLACHOLDER, ""));
			bitrates.add(bitrate);
		}
		return writeF4M(streamName, "live", mediaUrls, LiveStreamPacketizerSanJoseUtils.PLAYLISTPLACHOLDER, bitrates);
	}

	private String getMediaUrlTemplate()
	{
		return LiveStreamPacketizerSanJoseUtils.MEDIAPLACHOLDER.replace(LiveStreamPacketizerSanJoseUtils.RANDOMPLACHOLDER, randomId);
	}

	/**
	 * Each fragment is {number, start ms, duration ms}, listed in the given order. The media time
	 * is the end of the last one. Example: {14, 52000, 4000} gives 56000. An empty list gives 0
	 * for both the last number and the media time.
	 */
	public static byte[] writeABST(int bootstrapVersion, boolean live, List<long[]> fragments) throws IOException
	{
		int count = fragments.size();
		long lastIndex = count > 0 ? fragments.get(count - 1)[0] : 0;
		long currentMediaTime = count > 0 ? fragments.get(count - 1)[1] + fragments.get(count - 1)[2] : 0;

		// Each fragment entry takes 16 bytes (4 + 8 + 4), plus room for the fixed fields.
		SanJoseRandomAccessBuffer buffer = new SanJoseRandomAccessBuffer(100 + count * 16);
		byte[] bytes8 = new byte[8];

		long abstPos = buffer.getFilePointer();
		writeNumber(buffer, bytes8, 0, 4);		// box size, set at the end
		buffer.write("abst".getBytes());
		writeNumber(buffer, bytes8, 1 << 24, 4);	// version 1, flags 0, as the on-demand bootstrap has them
		writeNumber(buffer, bytes8, bootstrapVersion, 4);
		buffer.write(live ? 32 : 0);			// profile 0, live, no update
		writeNumber(buffer, bytes8, 1000, 4);	// time scale
		writeNumber(buffer, bytes8, currentMediaTime, 8);
		writeNumber(buffer, bytes8, 0, 8);		// smpte time code offset
		buffer.write(0);						// movie identifier
		buffer.write(1);						// server entry count, one empty entry
		buffer.write(0);
		buffer.write(1);						// quality entry count, one empty entry
		buffer.write(0);
		buffer.write(0);						// drm data
		buffer.write(0);						// metadata

		buffer.write(1);						// segment run table count
		long asrtPos = buffer.getFilePointer();
		writeNumber(buffer, bytes8, 0, 4);
		buffer.write("asrt".getBytes());
		writeNumber(buffer, bytes8, 1 << 24, 4);
		buffer.write(1);						// quality entry count, one empty entry
		buffer.write(0);
		writeNumber(buffer, bytes8, 1, 4);		// one entry: segment 1 holds fragments up to the last one
		writeNumber(buffer, bytes8, 1, 4);
		writeNumber(buffer, bytes8, lastIndex, 4);
		buffer.writeAtomSize(asrtPos);

		buffer.write(1);						// fragment run table count
		long afrtPos = buffer.getFilePointer();
		writeNumber(buffer, bytes8, 0, 4);
		buffer.write("afrt".getBytes());
		writeNumber(buffer, bytes8, 1 << 24, 4);
		writeNumber(buffer, bytes8, 1000, 4);	// time scale
		buffer.write(1);						// quality entry count, one empty entry
		buffer.write(0);
		// Must equal the number of entries written below.
		writeNumber(buffer, bytes8, count, 4);
		for (long[] fragment : fragments)
		{
			writeNumber(buffer, bytes8, fragment[0], 4);
			writeNumber(buffer, bytes8, fragment[1], 8);
			writeNumber(buffer, bytes8, fragment[2], 4);
		}
		// Inner boxes are sized before the outer one, so abst covers their final bytes.
		buffer.writeAtomSize(afrtPos);
		buffer.writeAtomSize(abstPos);
		buffer.close();
		return buffer.toArray();
	}

	// F4M text with one bootstrap and one media entry per bitrate (bit/s, 0 when unknown); {bitrate} and {kbitrate}
	// in the URL templates are filled here, the session and query placeholders are left for the adapter
	public static String writeF4M(String streamName, String streamType, String mediaUrlTemplate, String bootstrapUrlTemplate, List<Long> bitrates)
	{
		// Every bitrate shares the one media URL template.
		return writeF4M(streamName, streamType, Collections.nCopies(bitrates.size(), mediaUrlTemplate), bootstrapUrlTemplate, bitrates);
	}

	private static String writeF4M(String streamName, String streamType, List<String> mediaUrlTemplates, String bootstrapUrlTemplate, List<Long> bitrates)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<manifest>\n");
		sb.append("<id>" + xmlStr(streamName) + "</id>\n");
		sb.append("<streamType>" + streamType + "</streamType>\n");
		for (int i = 0; i < bitrates.size(); i++)
		{
			long bitrate = bitrates.get(i);
			// Example: 800000 gives 781. Below 1024 it gives 0, and the bitrate attribute is left
			// out.
			long kbitrate = bitrate / 1024;
			// These ids pair each media element with its own bootstrap element.
			String id = "bootstrap" + (i + 1);
			sb.append("<bootstrapInfo profile=\"named\" id=\"" + id + "\" url=\"" + xmlStr(fillBitrate(bootstrapUrlTemplate, bitrate)) + "\"/>\n");
			sb.append("<media url=\"" + xmlStr(fillBitrate(mediaUrlTemplates.get(i), bitrate)) + "\"" + (kbitrate > 0 ? " bitrate=\"" + kbitrate + "\"" : "") + " bootstrapInfoId=\"" + id + "\"/>\n");
		}
		sb.append("</manifest>\n");
		return sb.toString();
	}

	private static String fillBitrate(String template, long bitrate)
	{
		return template.replace(LiveStreamPacketizerSanJoseUtils.BITRATEPLACHOLDER, bitrate + "").replace(LiveStreamPacketizerSanJoseUtils.KBITRATEPLACHOLDER, (bitrate / 1024) + "");
	}

	private static String xmlStr(String str)
	{
		// The ampersand is replaced first, so the entities added after it are not escaped twice.
		// Null gives an empty string.
		return str == null ? "" : str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void writeNumber(SanJoseRandomAccessBuffer buffer, byte[] bytes8, long value, int len) throws IOException
	{
		// bytes8 is reused across calls, and only its first len bytes are written.
		BufferUtils.longToByteArray(value, bytes8, 0, len);
		buffer.write(bytes8, 0, len);
	}

	/**
	 * Callers hold the lock. Before any chunk this gives 0.
	 */
	private int getCurrentChunkId()
	{
		if (currentChunk != null)
			return (int)currentChunk.getChunkIndex();
		return nextChunkId - 1;
	}

	private void addTag(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		chunk.addRTMPHeader(holder.getType(), holder.getLen(), holder.getTimecode());
		chunk.addBlock(holder.getBlock(), holder.getOffset(), holder.getLen());
		chunk.addRTMPFooter(holder.getLen());
	}

	/**
	 * Callers hold the lock. The list grows until endChunkTS trims it.
	 */
	private void addRepeaterItem(SanJoseRepeaterHolder item)
	{
		repeaterItems.add(item);
	}

	private SanJoseTSHolder toTSHolder(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		// The packet's data is passed on at offset 0 with its size.
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), packet.getData(), 0, packet.getSize(), holder.getTimecode());
		tsHolder.setKey(holder.isKey());
		// The duration is narrowed to int.
		tsHolder.setDuration((int)holder.getDuration());
		return tsHolder;
	}
}
