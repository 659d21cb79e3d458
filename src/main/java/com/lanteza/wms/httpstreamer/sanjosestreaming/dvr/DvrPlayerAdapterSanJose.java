package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrPlayerAdapterBase;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// DVR playback in this format: manifest, bootstrap and fragments read from the host's DVR store
public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	/**
	 * The random placeholder is emptied, as the live side does for a stream that has no
	 * packetizer; DVR fragments carry no packetizer id.
	 */
	private static final String MEDIA_URL = LiveStreamPacketizerSanJoseUtils.MEDIAPLACHOLDER.replace(LiveStreamPacketizerSanJoseUtils.RANDOMPLACHOLDER, "");

	public DvrPlayerAdapterSanJose()
	{
		super();
	}

	// manifest of one recording: its bootstrap and fragments are fetched by URL, the adapter fills in session and query
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		// A single entry with bitrate 0, so the media element gets no bitrate attribute.
		return LiveStreamPacketizerSanJose.writeF4M(store.getStreamName(), getStreamType(playlistRequest), MEDIA_URL, LiveStreamPacketizerSanJoseUtils.PLAYLISTPLACHOLDER, Collections.singletonList(0L));
	}

	// bootstrap of one recording: fragment n is store index n-1
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		return getPlaylistAbst(appContext, store, playlistRequest, null);
	}

	// manifest of the renditions of a media list, one entry per bitrate of the index
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appContext, String urlHeader, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String streamName, IHTTPStreamerSanJoseIndex streamIndex, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		return LiveStreamPacketizerSanJose.writeF4M(streamName, getStreamType(playlistRequest), MEDIA_URL, LiveStreamPacketizerSanJoseUtils.PLAYLISTPLACHOLDER, streamIndex.getBitrates());
	}

	// bootstrap of one rendition on the aligned timeline: fragment n is where the alignment puts index n-1 in this store
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		return getPlaylistAbst(appContext, store, playlistRequest, mbrAlignment);
	}

	/**
	 * Without an alignment, store indexes are walked from 0 until the store has no entry. With
	 * one, the walk also ends at the first index the alignment cannot place. Returns null when no
	 * request can be built, no entry overlaps the window, or writing fails.
	 */
	private byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		if (playlistRequest == null)
		{
			// A missing request is built from the store. If that fails too, there is no bootstrap
			// to give.
			playlistRequest = getDvrPlaylistRequest(appContext, store, null);
			if (playlistRequest == null)
			{
				return null;
			}
		}

		DvrPlayerAdapterContextSanJose settings = new DvrPlayerAdapterContextSanJose(appContext.getProperties(), appContext);
		List<long[]> fragments = new ArrayList<long[]>();
		for (int index = 0; ; index++)
		{
			IDvrStreamStore entryStore = store;
			long entryIndex = index;
			long delta = 0;
			if (mbrAlignment != null)
			{
				DvrMbrAlignedEntry alignedEntry = mbrAlignment.getAlignedEntryByIndex(store, index);
				if (alignedEntry == null)
				{
					break;
				}
				entryStore = alignedEntry.actualStore;
				entryIndex = alignedEntry.actualStoreIndex;
				delta = alignedEntry.delta;
			}
			DvrManifestEntry entry = entryStore.getRecordedEntryByIndex(entryStore.hasVideo() ? 9 : 8, (int)entryIndex);
			if (entry == null)
			{
				break;
			}

			// entries that overlap the requested window; the newest ones when there are more than the setting allows
			long start = entry.getStartTimecode() + delta;
			// An entry is kept when [start, start + duration) overlaps the window, and an end
			// below 0 leaves the window open. Example: window start 10000, entry 8000 + 4000 ends
			// at 12000 > 10000, so it is kept.
			if (start + entry.getDuration() > playlistRequest.getStartTime() && (playlistRequest.getEndTime() < 0 || start < playlistRequest.getEndTime()))
			{
				// The fragment number comes from the loop index, not the actual store index, so
				// every rendition numbers the aligned timeline alike. It starts at 1, matching
				// storeIndex + 1 in convertDvrChunks.
				fragments.add(new long[] {index + 1, start, entry.getDuration()});
				// The oldest listed entry is dropped, but the walk still reads the whole store.
				if (fragments.size() > settings.maxFragmentCount)
				{
					fragments.remove(0);
				}
			}
		}
		if (fragments.isEmpty())
		{
			return null;
		}

		try
		{
			// the version grows with the recording: the last fragment listed
			int version = (int)fragments.get(fragments.size() - 1)[0];
			// A window open at its end is written as live.
			return LiveStreamPacketizerSanJose.writeABST(version, playlistRequest.getEndTime() < 0, fragments);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(DvrPlayerAdapterSanJose.class).error("DvrPlayerAdapterSanJose.getPlaylistAbst", e);
			return null;
		}
	}

	// a window open at its end runs up to the live edge of the recording
	private static String getStreamType(DvrPlaylistRequest playlistRequest)
	{
		// A null request counts as live.
		return playlistRequest != null && playlistRequest.getEndTime() >= 0 ? "recorded" : "live";
	}

	// one fragment from a store index: the recorded packets as FLV tags in timecode order, moved by startOffset, in an mdat box
	public LiveStreamPacketizerSanJoseChunk convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, int storeIndex, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry dataEntry, DvrChunk dataChunk, long startOffset)
	{
		// Timing comes from the video entry, falling back to audio. There is nothing to build
		// without an entry or without a media chunk.
		DvrManifestEntry entry = videoEntry != null ? videoEntry : audioEntry;
		if (entry == null || (videoChunk == null && audioChunk == null))
		{
			return null;
		}

		// data first, so that a data packet goes ahead of media packets with the same timecode
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		for (DvrChunk dvrChunk : new DvrChunk[] {dataChunk, videoChunk, audioChunk})
		{
			if (dvrChunk != null)
			{
				packets.addAll(dvrChunk.getPackets());
			}
		}
		// Collections.sort is stable, so packets with equal timecodes keep the data, video, audio
		// order they were added in.
		Collections.sort(packets, new Comparator<AMFPacket>()
		{
			public int compare(AMFPacket a, AMFPacket b)
			{
				return Long.compare(a.getAbsTimecode(), b.getAbsTimecode());
			}
		});

		// The fragment number is storeIndex + 1, the same numbering the bootstrap uses.
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(storeIndex + 1);
		chunk.setStartTimecode(entry.getStartTimecode() + startOffset);
		chunk.setDuration(entry.getDuration());
		// Bit 1 is video and bit 2 is audio, as in LiveStreamPacketizerSanJose.startChunk; both
		// give 3.
		chunk.setStreamMode((videoChunk != null ? 1 : 0) | (audioChunk != null ? 2 : 0));
		for (AMFPacket packet : packets)
		{
			// Tag timecodes move by the same startOffset as the fragment start, so they stay
			// inside it.
			chunk.addRTMPHeader(packet.getType(), packet.getSize(), packet.getAbsTimecode() + startOffset);
			chunk.addBlock(packet.getData(), 0, packet.getSize());
			chunk.addRTMPFooter(packet.getSize());
		}
		// The mdat header is added only once all tags are in, as endChunkTS does.
		chunk.addMDATHeader();
		return chunk;
	}
}
