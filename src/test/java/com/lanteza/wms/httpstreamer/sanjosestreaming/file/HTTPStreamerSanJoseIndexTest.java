/*
 * Writes generated MP3 files, and a SMIL list of two of them, into a temporary folder that serves
 * as the application's content and home path. It then has the session build an index for them and
 * checks the bootstrap fragment table and the bytes of single fragments. setUp maps mp3 to
 * MediaReaderMP3SanJose through the host's reader table. tearDown shuts the session down and
 * deletes the folder's files and then the folder, which works because the tests create only plain
 * files there.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.stream.MediaReaders;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

// on-demand MP3 files and SMIL lists, run from the session's getIndex as the adapter's onPlaylist calls it
public class HTTPStreamerSanJoseIndexTest
{
	/**
	 * Set anew by setUp for each test.
	 */
	File dir;
	HTTPStreamerApplicationContextSanJoseStreamer appContext = new HTTPStreamerApplicationContextSanJoseStreamer();
	HTTPStreamerSessionSanJose session = new HTTPStreamerSessionSanJose();

	// MPEG-1 layer III, 48 kHz, stereo: 1152 samples (24 ms) a frame, behind a small ID3v2 tag
	static void writeMP3(File file, int bitrateKbps, int frames) throws IOException
	{
		// The list position is the bitrate index, so 64 gives 5 and 128 gives 9; any rate not
		// listed gives -1.
		int bitrateIndex = Arrays.asList(0, 32, 40, 48, 56, 64, 80, 96, 112, 128).indexOf(bitrateKbps);
		// 144 × bitrate / 48000 bytes: 128 kbit/s gives 384 and 64 gives 192, the data sizes the
		// tests later expect.
		byte[] frame = new byte[144 * bitrateKbps * 1000 / 48000];
		frame[0] = (byte)0xFF;
		frame[1] = (byte)0xFB;
		// The bitrate index goes in the top four bits and 1 in bits 2-3, so 128 kbit/s gives 0x94;
		// the other header bytes stay zero.
		frame[2] = (byte)((bitrateIndex << 4) | (1 << 2));
		OutputStream out = new FileOutputStream(file);
		// A 10-byte ID3 header whose size field says 6, followed by 6 zero bytes, so the reader
		// has to skip 16 bytes before the first frame.
		out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0});
		for (int i = 0; i < frames; i++)
			out.write(frame);
		out.close();
	}

	@Before
	public void setUp() throws IOException
	{
		dir = Files.createTempDirectory("vod").toFile();
		final MediaReaders readers = new MediaReaders();
		readers.put("mp3", MediaReaderMP3SanJose.class.getName());
		IVHost vhost = new IVHost()
		{
			public String getName() { return "vhost"; }
			public String getHomePath() { return dir.getPath(); }
			public WMSProperties getProperties() { return new WMSProperties(); }
			public HTTPStreamerContext getHTTPStreamerContext() { return null; }
			public MediaReaders getMediaReaders() { return readers; }
		};
		ApplicationInstance appInstance = new ApplicationInstance(new Application("vod"), "_definst_");
		appInstance.setStreamStoragePath(dir.getPath());
		appInstance.setStreams(new MediaStreamMap(appInstance, vhost));
		// No HTTP streamer item is given here, unlike the session test.
		appContext.init(appInstance, null);
	}

	@After
	public void tearDown()
	{
		session.shutdown();
		for (File file : dir.listFiles())
			file.delete();
		dir.delete();
	}

	static byte[] bytes(LiveStreamPacketizerSanJoseChunk chunk)
	{
		// A 1 MiB scratch buffer; a larger chunk would overflow it and throw.
		ByteBuffer buf = ByteBuffer.allocate(1 << 20);
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			buf.put(block.getBuffer(), block.getOffset(), block.getLen());
		// Trims the result to the bytes actually written.
		return Arrays.copyOf(buf.array(), buf.position());
	}

	@Test
	public void mp3FileGivesThreeFragmentsOfFLVAudioTags() throws IOException
	{
		// 1250 frames of 24 ms last 30000 ms, which makes exactly three 10 s fragments.
		writeMP3(new File(dir, "song.mp3"), 128, 1250);
		IHTTPStreamerSanJoseIndex index = session.getIndex(appContext, session, "mp3:song.mp3", "mp3:", "song.mp3", 0, -1, -1, new TimedTextRequest(), null);

		// the fragment run table ends the bootstrap: count, then (first fragment, start, duration) per fragment
		ByteBuffer abst = ByteBuffer.wrap(index.getABSTData(null));
		// Each run entry is 4 + 8 + 4 = 16 bytes, so the count sits 3 × 16 + 4 bytes before the
		// end.
		abst.position(abst.limit() - 3 * 16 - 4);
		assertEquals(3, abst.getInt());
		for (int i = 0; i < 3; i++)
		{
			assertEquals(i + 1, abst.getInt());
			assertEquals(i * 10000L, abst.getLong());
			assertEquals(10000, abst.getInt());
		}

		// The first argument is the bitrate (0 for a single file); fragment 2 starts at 10000 ms.
		ByteBuffer fragment = ByteBuffer.wrap(bytes(index.getChunk(0, 2)));
		assertEquals(fragment.limit(), fragment.getInt());
		assertEquals(0x6d646174, fragment.getInt());
		// The tag type sits in the top byte; the size is one FLV audio byte plus the 384-byte
		// frame.
		int tagHeader = fragment.getInt();
		assertEquals(8, tagHeader >>> 24);
		assertEquals(1 + 384, tagHeader & 0xFFFFFF);
		// Fragment cuts fall on frame boundaries and 10000 is no multiple of 24 (416 × 24 = 9984,
		// 417 × 24 = 10008), so one frame's tolerance is allowed.
		int timecode = fragment.getInt() >>> 8;
		assertTrue("timecode " + timecode, Math.abs(timecode - 10000) < 24);
		// Skips the 3-byte stream id.
		fragment.position(fragment.position() + 3);
		assertEquals(0x2F, fragment.get());
		// The frame header writeMP3 wrote for 128 kbit/s: 0xFF, 0xFB, 0x94 and 0.
		assertEquals(0xFFFB9400, fragment.getInt());
	}

	@Test
	public void smilListIndexesEachRenditionByBitrate() throws IOException
	{
		writeMP3(new File(dir, "low.mp3"), 64, 500);
		writeMP3(new File(dir, "high.mp3"), 128, 500);
		Files.write(new File(dir, "list.smil").toPath(), ("<smil><body><switch>"
			+ "<video src=\"mp3:low.mp3\" system-bitrate=\"64000\"/><video src=\"mp3:high.mp3\" system-bitrate=\"128000\"/>"
			+ "</switch></body></smil>").getBytes());
		IHTTPStreamerSanJoseIndex index = session.getIndex(appContext, session, "smil:list.smil", "smil:", "list.smil", 0, -1, -1, new TimedTextRequest(), null);

		// Each system-bitrate string maps back to the file its entry names.
		assertEquals("low.mp3", index.bitrateStrToStreamName("64000"));
		assertEquals("high.mp3", index.bitrateStrToStreamName("128000"));
		// the first tag's data size tells which file was read: a 192- or a 384-byte frame behind the FLV audio byte
		ByteBuffer low = ByteBuffer.wrap(bytes(index.getChunk(64000, 1)));
		// Offset 8 is the first tag's header, right after the 8-byte box header.
		assertEquals(1 + 192, low.getInt(8) & 0xFFFFFF);
		ByteBuffer high = ByteBuffer.wrap(bytes(index.getChunk(128000, 1)));
		assertEquals(1 + 384, high.getInt(8) & 0xFFFFFF);

		// A live index built from the same list keeps SMIL order for both names and bitrates.
		IHTTPStreamerSanJoseIndex live = HTTPStreamerSessionSanJose.createIndexLive(appContext, session, "smil:list.smil", "smil:", "list.smil");
		assertEquals(Arrays.asList("low.mp3", "high.mp3"), live.getStreamNames());
		assertEquals(Arrays.asList(64000L, 128000L), live.getBitrates());
	}
}
