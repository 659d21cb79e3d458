package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveStreamPacketizerSanJoseTest
{
	static final byte[] AVC_CONFIG = {0x17, 0, 0, 0, 0, 1, 77, 0, 30, (byte)0xFF, (byte)0xE0, 0};
	static final byte[] AAC_CONFIG = {(byte)0xAF, 0, 0x12, 0x10};

	// a stream published into an application instance, its packetizer created by the host's stream map
	public static MediaStreamBase stream(String name, int videoCodec, int audioCodec)
	{
		ApplicationInstance appInstance = new ApplicationInstance(new Application("live"), "_definst_");
		appInstance.setStreams(new MediaStreamMap(appInstance, null));
		MediaStreamBase stream = new MediaStreamBase();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName(name, null, "live", null, 0, -1, 1);
		stream.setLiveStreamPacketizer(LiveStreamPacketizerSanJose.class.getName());
		stream.setPublishVideoCodecId(videoCodec);
		stream.setPublishAudioCodecId(audioCodec);
		return stream;
	}

	public static LiveStreamPacketizerSanJose packetizer(MediaStreamBase stream)
	{
		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)stream.getStreams().getLiveStreamPacketizer(stream.getName(), stream.getLiveStreamPacketizer(), true);
		packetizer.startStream(stream);
		return packetizer;
	}

	static AMFPacket packet(int type, long timecode, int... body)
	{
		byte[] data = new byte[body.length];
		for (int i = 0; i < body.length; i++)
			data[i] = (byte)body[i];
		return packet(type, timecode, data);
	}

	static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// audio frames every 23 ms (1024 samples at 44.1 kHz) and video frames every 40 ms with a key frame every keyInterval ms
	public static void publish(MediaStreamBase stream, LiveStreamPacketizerSanJose packetizer, long until, long keyInterval, boolean audio, boolean video)
	{
		if (video)
			packetizer.handlePacket(stream, packet(9, 0, AVC_CONFIG));
		if (audio)
			packetizer.handlePacket(stream, packet(8, 0, AAC_CONFIG));
		long a = audio ? 0 : Long.MAX_VALUE;
		long v = video ? 0 : Long.MAX_VALUE;
		while (Math.min(a, v) <= until)
		{
			if (a <= v)
			{
				packetizer.handlePacket(stream, packet(8, a, 0xAF, 1, 33));
				a += 23;
			}
			else
			{
				packetizer.handlePacket(stream, packet(9, v, v % keyInterval == 0 ? 0x17 : 0x27, 1, 0, 0, 0, 44));
				v += 40;
			}
		}
	}

	public static byte[] bytes(LiveStreamPacketizerSanJoseChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	// the FLV tags of a fragment as {type, timecode, first two body bytes}
	static List<long[]> tags(LiveStreamPacketizerSanJoseChunk chunk)
	{
		ByteBuffer in = ByteBuffer.wrap(bytes(chunk));
		assertEquals(in.limit(), in.getInt());
		assertEquals(0x6d646174, in.getInt());
		List<long[]> tags = new ArrayList<long[]>();
		while (in.hasRemaining())
		{
			int type = in.get();
			int size = (in.getShort() & 0xFFFF) << 8 | (in.get() & 0xFF);
			long timecode = (in.getShort() & 0xFFFF) << 8 | (in.get() & 0xFF) | (in.get() & 0xFF) << 24;
			in.position(in.position() + 3);
			tags.add(new long[] {type, timecode, in.get(in.position()) & 0xFF, in.get(in.position() + 1)});
			in.position(in.position() + size);
			assertEquals(11 + size, in.getInt());
		}
		return tags;
	}

	@Test
	public void publishedPacketsBecomeFragments() throws Exception
	{
		MediaStreamBase stream = stream("myStream", 7, 10);
		LiveStreamPacketizerSanJose packetizer = packetizer(stream);
		publish(stream, packetizer, 25000, 2000, true, true);

		assertArrayEquals(new long[] {1, 2}, packetizer.getChunkRange());
		for (int i = 1; i <= 2; i++)
		{
			LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(i);
			assertEquals((i - 1) * 10000, chunk.getStartTimecode());
			assertEquals(10000, chunk.getDuration());
		}
		// chunk 2 opens with the video codec config and its key frame, and its first audio with the audio config
		List<long[]> tags = tags(packetizer.getChunkByIndex(2));
		assertArrayEquals(new long[] {9, 10000, 0x17, 0}, tags.get(0));
		assertArrayEquals(new long[] {9, 10000, 0x17, 1}, tags.get(1));
		assertArrayEquals(new long[] {8, 10005, 0xAF, 0}, tags.get(2));

		// the bootstrap's fragment run table: fragment, start, duration
		ByteBuffer abst = ByteBuffer.wrap(packetizer.getABSTFullData());
		abst.position(abst.limit() - 36);
		assertEquals(2, abst.getInt());
		assertArrayEquals(new long[] {1, 0, 10000, 2, 10000, 10000}, new long[] {abst.getInt(), abst.getLong(), abst.getInt(), abst.getInt(), abst.getLong(), abst.getInt()});
	}

	@Test
	public void videoChunkBreaksAtFirstKeyFramePastTarget()
	{
		MediaStreamBase stream = stream("videoOnly", 7, -1);
		LiveStreamPacketizerSanJose packetizer = packetizer(stream);
		publish(stream, packetizer, 25000, 3000, false, true);

		assertEquals(12000, packetizer.getChunkByIndex(1).getDuration());
		assertEquals(12000, packetizer.getChunkByIndex(2).getStartTimecode());
	}

	@Test
	public void outOfOrderPacketIsDropped()
	{
		MediaStreamBase stream = stream("myStream", 7, 10);
		LiveStreamPacketizerSanJose packetizer = packetizer(stream);
		packetizer.handlePacket(stream, packet(9, 0, AVC_CONFIG));
		packetizer.handlePacket(stream, packet(9, 0, 0x17, 1, 0, 0, 0, 44));
		packetizer.handlePacket(stream, packet(9, 400, 0x27, 1, 0, 0, 0, 44));
		packetizer.handlePacket(stream, packet(9, 360, 0x27, 1, 0, 0, 0, 99));
		packetizer.handlePacket(stream, packet(8, 0, AAC_CONFIG));
		publish(stream, packetizer, 12000, 2000, true, false);
		packetizer.handlePacket(stream, packet(9, 10000, 0x17, 1, 0, 0, 0, 44));
		packetizer.handlePacket(stream, packet(8, 12023, 0xAF, 1, 33));

		int videoTags = 0;
		for (long[] tag : tags(packetizer.getChunkByIndex(1)))
			videoTags += tag[0] == 9 ? 1 : 0;
		assertEquals("two configs, the key frame and the frame at 400; not the one at 360", 4, videoTags);
	}

	@Test
	public void afterAResetDataOfTheNewTimelineIsKept()
	{
		MediaStreamBase stream = stream("myStream", 7, 10);
		LiveStreamPacketizerSanJose packetizer = packetizer(stream);
		publish(stream, packetizer, 12000, 2000, true, true);
		packetizer.handlePacket(stream, packet(18, 12000, 2, 0, 1, 'x'));
		// eleven video packets behind the last one reset the stream
		for (int i = 0; i < 11; i++)
			packetizer.handlePacket(stream, packet(9, 0, 0x27, 1, 0, 0, 0, 44));
		packetizer.handlePacket(stream, packet(18, 0, 2, 0, 1, 'y'));
		publish(stream, packetizer, 25000, 2000, true, true);

		int dataTags = 0;
		long[] range = packetizer.getChunkRange();
		for (long i = range[0]; i <= range[1]; i++)
			for (long[] tag : tags(packetizer.getChunkByIndex(i)))
				dataTags += tag[0] == 18 ? 1 : 0;
		assertEquals(2, dataTags);
	}

	@Test
	public void chunkThatFailsToEncryptKeepsNoPlainBytes()
	{
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(1);
		chunk.addBlock(new byte[] {8, 0, 0, 1}, 0, 4);
		chunk.addMDATHeader();
		// a 5-byte key fits no AES key size
		LiveStreamPacketizerSanJoseUtils.encryptChunk(chunk, new SanJoseEncInfo("0102030405", new byte[] {1, 2, 3, 4, 5}, "key1"));
		assertEquals(0, bytes(chunk).length);
	}

	@Test
	public void audioOnlyChunkBreaksByDuration()
	{
		MediaStreamBase stream = stream("audioOnly", -1, 10);
		LiveStreamPacketizerSanJose packetizer = packetizer(stream);
		publish(stream, packetizer, 25000, 2000, true, false);

		assertArrayEquals(new long[] {1, 2}, packetizer.getChunkRange());
		// 435 frames of 23 ms: the first that ends 10 s past the start closes the chunk
		assertEquals(10005, packetizer.getChunkByIndex(1).getDuration());
		assertEquals(10005, packetizer.getChunkByIndex(2).getStartTimecode());
	}
}
