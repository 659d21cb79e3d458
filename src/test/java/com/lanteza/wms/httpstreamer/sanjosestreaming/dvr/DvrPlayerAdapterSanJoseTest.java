/*
 * Tests DvrPlayerAdapterSanJose against in-memory DVR stores filled by record. One test checks the
 * F4M manifest, the ABST fragment table for the whole recording and for a time window, and the
 * tags of one converted fragment. The other aligns two stores with different start times for
 * multi-bitrate playback and checks that the later store is listed and cut on the first store's
 * timeline. The helpers parse raw bytes: assertFragments reads afrt entries, and assertTags walks
 * the FLV tags of an mdat box, checking each footer along the way.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrMemoryStreamStore;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndexItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DvrPlayerAdapterSanJoseTest
{
	/**
	 * JUnit creates a new test instance per test method, so each test gets its own context and
	 * adapter.
	 */
	private final IHTTPStreamerApplicationContext appContext = new HTTPStreamerApplicationContextSanJoseStreamer();
	private final DvrPlayerAdapterSanJose adapter = new DvrPlayerAdapterSanJose();

	@Test
	public void storeGivesManifestBootstrapAndFragments()
	{
		DvrMemoryStreamStore store = record("myStream", 0);
		DvrPlaylistRequest request = adapter.getDvrPlaylistRequest(appContext, store, null);

		String f4m = adapter.getPlaylistF4M(appContext, store, request);
		assertTrue(f4m, f4m.contains("<id>myStream</id>") && f4m.contains("<streamType>live</streamType>") && f4m.contains("<bootstrapInfo"));

		byte[] abst = adapter.getPlaylistAbst(appContext, store, request);
		// Bytes 4-7 hold the box type after the 4-byte size.
		assertEquals("abst", new String(abst, 4, 4));
		assertEquals(32, abst[16]);	// live
		// record's three 10 s entries give fragments 1-3 starting at 0, 10000 and 20000 ms, each
		// 10000 long.
		assertFragments(abst, 1, 0, 10000, 2, 10000, 10000, 3, 20000, 10000);
		// A 12000-18000 window lies inside the second entry only, so only fragment 2 is listed. In
		// the next check, store index 1 holds data at 10000, video at 10000 and 15000, and audio
		// at 10020 and 15020.
		assertFragments(adapter.getPlaylistAbst(appContext, store, new DvrPlaylistRequest(12000, 18000)), 2, 10000, 10000);

		// fragment 2 = store index 1: data, video, audio tags by timecode
		assertTags(fragment(store, 1, 0), 18, 10000, 9, 10000, 8, 10020, 9, 15000, 8, 15020);
	}

	@Test
	public void multiBitrateStoresShareOneTimeline()
	{
		IDvrStreamStore high = record("high", 0);
		// This store starts 300 ms later, so its entries begin at 300, 10300 and 20300.
		IDvrStreamStore low = record("low", 300);
		List<Long> bitrates = Arrays.asList(800000L, 400000L);
		List<IDvrStreamStore> stores = Arrays.asList(high, low);
		// The bitrate list and store list are given in the same order, high first.
		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, bitrates, stores);
		DvrPlaylistRequest request = adapter.getDvrPlaylistRequest(appContext, stores, null);

		// The instance initializer fills the inherited order list directly, one item per
		// rendition, in the same order as the bitrate list.
		HTTPStreamerSanJoseLiveIndex index = new HTTPStreamerSanJoseLiveIndex()
		{
			{
				for (int i = 0; i < 2; i++)
				{
					HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
					item.setStreamName(i == 0 ? "high" : "low");
					item.setBitrate(i == 0 ? 800000 : 400000);
					order.add(item);
				}
			}
		};
		String f4m = adapter.getMultibitratePlaylistF4M(appContext, "vod/_definst_/ngrp:both_all/manifest.f4m", null, null, "both_all", index, request, alignment);
		// Bitrates are listed in kbit/s using 1024 and truncated: 800000/1024 = 781.25 gives 781
		// and 400000/1024 = 390.6 gives 390. b400000 checks that the raw value also appears.
		assertTrue(f4m, f4m.contains("bitrate=\"781\"") && f4m.contains("bitrate=\"390\"") && f4m.contains("b400000"));

		// the later store is listed and cut on the first store's timeline
		assertFragments(adapter.getMultiBitratePlaylistAbst(appContext, low, request, alignment), 1, 0, 10000, 2, 10000, 10000, 3, 20000, 10000);
		// The aligned entry names the store and index that actually hold this slot and a delta
		// that moves its times onto the first store's timeline, so the tags come out at 10000
		// rather than 10300.
		DvrMbrAlignedEntry aligned = alignment.getAlignedEntryByIndex(low, 1);
		assertTags(fragment(aligned.actualStore, (int)aligned.actualStoreIndex, aligned.delta), 18, 10000, 9, 10000, 8, 10020, 9, 15000, 8, 15020);
	}

	// three entries of 10 s from start: video at +0 and +5000, audio 20 ms after each, data at the start of each entry
	private static DvrMemoryStreamStore record(String name, long start)
	{
		DvrMemoryStreamStore store = new DvrMemoryStreamStore(name);
		for (int i = 0; i < 3; i++)
		{
			// For example, start 300 and i = 1 give video at 10300 and 15300, audio at 10320 and
			// 15320, and data at 10300; data entries have duration 0.
			long t = start + i * 10000;
			store.addEntry(9, new DvrManifestEntry(t, 10000), chunk(9, t, t + 5000));
			store.addEntry(8, new DvrManifestEntry(t, 10000), chunk(8, t + 20, t + 5020));
			store.addEntry(18, new DvrManifestEntry(t, 0), chunk(18, t));
		}
		return store;
	}

	private static DvrChunk chunk(int type, long... timecodes)
	{
		DvrChunk chunk = new DvrChunk();
		for (long timecode : timecodes)
		{
			// Each type gets a short fixed body so that assertTags has real data sizes and footers
			// to check.
			byte[] body = type == 9 ? new byte[] {0x17, 1, 0, 0, 0, 5} : type == 8 ? new byte[] {(byte)0xAF, 1, 7} : new byte[] {2, 0, 1, 'x'};
			AMFPacket packet = new AMFPacket(type, 0, body.length);
			packet.addData(body, 0, body.length);
			// This absolute timecode is the one the fragment tags are expected to carry, after any
			// delta.
			packet.setAbsTimecode(timecode);
			chunk.addPacket(packet);
		}
		return chunk;
	}

	// what the adapter's createDvrChunk hands over for a store index
	private byte[] fragment(IDvrStreamStore store, int index, long delta)
	{
		// Converts the video, audio and data entries and chunks at one store index, shifted by
		// delta, into one chunk.
		LiveStreamPacketizerSanJoseChunk chunk = adapter.convertDvrChunks(appContext, store, index,
				store.getRecordedEntryByIndex(9, index), store.getDvrChunkByIndex(9, index),
				store.getRecordedEntryByIndex(8, index), store.getDvrChunkByIndex(8, index),
				store.getRecordedEntryByIndex(18, index), store.getDvrChunkByIndex(18, index), delta);
		// Concatenating the blocks in list order gives the mdat box as it would be sent.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
		{
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		}
		return out.toByteArray();
	}

	// {fragment, start, duration} triples of the afrt box
	private static void assertFragments(byte[] abst, long... expected)
	{
		ByteBuffer in = ByteBuffer.wrap(abst);
		// The bytes are decoded as ISO-8859-1, one char per byte, so the string index of afrt is
		// its byte offset. The fixed fields after the type are then skipped to reach the 4-byte
		// entry count.
		in.position(new String(abst, StandardCharsets.ISO_8859_1).indexOf("afrt") + 4 + 4 + 4 + 2);
		// Each entry is a 4-byte fragment number, an 8-byte start and a 4-byte duration, stored as
		// consecutive triples.
		long[] actual = new long[in.getInt() * 3];
		for (int i = 0; i < actual.length; i += 3)
		{
			actual[i] = in.getInt();
			actual[i + 1] = in.getLong();
			actual[i + 2] = in.getInt();
		}
		assertArrayEquals(expected, actual);
	}

	// {type, timecode} pairs of the FLV tags in the mdat box
	private static void assertTags(byte[] mdat, long... expected)
	{
		ByteBuffer in = ByteBuffer.wrap(mdat);
		// The box size must equal the whole array, because the fragment is exactly one mdat box.
		assertEquals(mdat.length, in.getInt());
		assertEquals("mdat", new String(mdat, 4, 4));
		List<Long> actual = new ArrayList<Long>();
		for (int pos = 8; pos < mdat.length; )
		{
			// The first int of a tag has the type in its top byte and the 24-bit data size below
			// it.
			int size = in.getInt(pos) & 0xFFFFFF;
			actual.add((long)mdat[pos]);
			// Shifting the int at pos + 4 right by 8 keeps bytes 4-6 as the low 24 bits, and byte
			// 7 supplies bits 24-31, the reverse of addRTMPHeader.
			actual.add((long)((in.getInt(pos + 4) >>> 8) | ((mdat[pos + 7] & 0xFF) << 24)));
			// The footer after header and data must hold 11 plus the data size.
			assertEquals(11 + size, in.getInt(pos + 11 + size));
			// The next tag starts after the 11-byte header, the data and the 4-byte footer.
			pos += 11 + size + 4;
		}
		assertArrayEquals(expected, actual.stream().mapToLong(Long::longValue).toArray());
	}
}
