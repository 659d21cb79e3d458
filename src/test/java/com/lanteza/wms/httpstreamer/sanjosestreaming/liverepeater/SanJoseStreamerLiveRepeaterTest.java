/*
 * Runs an origin packetizer, a repeater player that writes the origin's items as an RTMP chunk
 * stream into a byte array, and a receiver that feeds an edge stream. It checks that the edge
 * packetizer ends up with the origin's chunk range and bytes, and that a reset on the origin
 * reaches it. receive parses only what this output needs: a one-byte basic header, formats 0-3, a
 * fixed 128-byte chunk size, and video messages. A second test checks one packet's bytes when the
 * timecode needs an extended timestamp.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import static com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseTest.bytes;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseTest.packetizer;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseTest.publish;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseTest.stream;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SanJoseStreamerLiveRepeaterTest
{
	/**
	 * Must match the chunk size given to the player's Client and to packetOutput.
	 */
	static final int CHUNK_SIZE = 128;

	// the host's edge side: reads the RTMP chunk stream and hands each video message's pieces to the receiver
	static void receive(byte[] b, SanJoseStreamerLiveRepeaterReceiver receiver)
	{
		// Message length, message type and bytes left of the current message, kept across chunks
		// and shared by all chunk stream ids, since receive does not read the id.
		int[] lengthTypeLeft = new int[3];
		int pos = 0;
		while (pos < b.length)
		{
			// The top two bits of the basic header byte give the format.
			int fmt = (b[pos++] & 0xFF) >> 6;
			if (fmt <= 1)
			{
				// Formats 0 and 1 carry the message length in bytes 3-5 after the basic header and
				// the type in byte 6; formats 2 and 3 keep the previous values.
				lengthTypeLeft[0] = (b[pos + 3] & 0xFF) << 16 | (b[pos + 4] & 0xFF) << 8 | (b[pos + 5] & 0xFF);
				lengthTypeLeft[1] = b[pos + 6];
			}
			// The message header is 11, 7, 3 or 0 bytes by format; no extended timestamp is read
			// here.
			pos += fmt == 0 ? 11 : fmt == 1 ? 7 : fmt == 2 ? 3 : 0;
			// Nothing left means this chunk starts a new message.
			if (lengthTypeLeft[2] == 0)
				lengthTypeLeft[2] = lengthTypeLeft[0];
			// A chunk carries at most 128 bytes, so a 300-byte message arrives as 128, 128 and 44.
			int len = Math.min(CHUNK_SIZE, lengthTypeLeft[2]);
			// Only video messages reach the receiver, each piece with the full message length; all
			// other types are skipped.
			if (lengthTypeLeft[1] == 9)
				receiver.addVideoData(b, pos, len, lengthTypeLeft[0], 0);
			pos += len;
			lengthTypeLeft[2] -= len;
		}
	}

	@Test
	public void edgeHoldsTheOriginsFragments()
	{
		MediaStreamBase originStream = stream("myStream", 7, 10);
		LiveStreamPacketizerSanJose origin = packetizer(originStream);

		MediaStreamBase playerStream = stream("myStream", -1, -1);
		playerStream.init(originStream.getStreams(), 2, null);
		playerStream.setClient(new Client(CHUNK_SIZE));
		SanJoseStreamerLiveRepeaterPlayer player = new SanJoseStreamerLiveRepeaterPlayer();
		player.init(playerStream, originStream.getStreams());

		MediaStreamBase edgeStream = stream("myStream", -1, -1);
		SanJoseStreamerLiveRepeaterReceiver receiver = new SanJoseStreamerLiveRepeaterReceiver();
		receiver.init(edgeStream);

		// the player plays before the first packet, then again once the origin has three chunks
		AMFObj header = new AMFObj(5);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		player.play(out, null, header, null, null);
		publish(originStream, origin, 32000, 2000, true, true);
		player.play(out, null, header, null, null);
		receive(out.toByteArray(), receiver);

		// The edge's packetizer is looked up by stream name in the edge stream's map.
		LiveStreamPacketizerSanJose edge = (LiveStreamPacketizerSanJose)edgeStream.getStreams().getLiveStreamPacketizer("myStream", edgeStream.getLiveStreamPacketizer(), false);
		assertArrayEquals(new long[] {1, 3}, origin.getChunkRange());
		assertArrayEquals(origin.getChunkRange(), edge.getChunkRange());
		// Chunk 2 must match byte for byte after passing through the player and receiver.
		assertArrayEquals(bytes(origin.getChunkByIndex(2)), bytes(edge.getChunkByIndex(2)));

		// a reset on the origin reaches the edge's packetizer
		origin.resetStream(originStream);
		out.reset();
		player.play(out, null, header, null, null);
		receive(out.toByteArray(), receiver);
		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		edge.getRepeaterItemsSanJose(items, 0);
		// Reading items from 0 returns the whole list, and the reset must be the last one.
		assertEquals(SanJoseRepeaterHolder.REPEATER_RESET, items.get(items.size() - 1).getRepeaterType());
	}

	@Test
	public void timecodePast24BitsGoesInTheExtendedTimestamp()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0x1234567 does not fit in 24 bits, so the timestamp field is set to FF FF FF and the
		// full value follows the header; the stream id 1 is written as 1, 0, 0, 0, least
		// significant byte first.
		int sent = new SanJoseStreamerLiveRepeaterPlayer().packetOutput(out, new byte[] {1, 2, 3}, 0, 3, null, 0, 0, 0x1234567L, 9, new AMFObj(5), new byte[CHUNK_SIZE], CHUNK_SIZE);
		// chunk stream 5, timestamp field 0xFFFFFF, size 3, type 9, source 1, then the full timecode
		assertArrayEquals(new byte[] {5, -1, -1, -1, 0, 0, 3, 9, 1, 0, 0, 0, 1, 0x23, 0x45, 0x67, 1, 2, 3}, out.toByteArray());
		// The return value counts everything written: 12 header bytes, 4 extended-timestamp bytes
		// and 3 data bytes, 19 in all.
		assertEquals(out.size(), sent);
	}
}
