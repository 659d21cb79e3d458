/*
 * Drives HTTPStreamerSessionSanJose against a temporary folder holding one generated MP3. One test
 * attaches a transcoder session with two audio destinations and checks the renditions the index
 * lists. The other follows a session from creation, through the module notice, index use, chunk
 * logging and the first-ABST flag, to its end by timeout. Host exposes the adapter's session steps
 * with explicit times, so the timeout is reached without waiting.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderMP3SanJose;
import com.lanteza.wms.stream.MediaReaders;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPStreamerSessionSanJoseTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ApplicationInstance appInstance;
	private HTTPStreamerApplicationContextSanJoseStreamer appContext;

	// a module the application loaded
	public static class Module
	{
		public List<IHTTPStreamerSession> created = new ArrayList<IHTTPStreamerSession>();
		public List<IHTTPStreamerSession> destroyed = new ArrayList<IHTTPStreamerSession>();

		public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose session)
		{
			created.add(session);
		}

		public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose session)
		{
			destroyed.add(session);
		}
	}

	// the host's session steps, as it takes them around a request
	static class Host extends HTTPStreamerAdapterSanJoseStreamer
	{
		IHTTPStreamerSession session(HTTPStreamerApplicationContextSanJoseStreamer appContext, long now)
		{
			// now is the request time; a later call with now past the session timeout ends the
			// earlier session.
			return getOrCreateSession(null, this, appContext, null, null, false, false, now).httpStreamerSession;
		}

		void play(HTTPStreamerApplicationContextSanJoseStreamer appContext, IHTTPStreamerSession session, long now)
		{
			markSessionValid(appContext.getAppInstance(), "sample.mp3", "mp3:", null, "sanjose", session, null, now, false, false);
			// Modules are notified only when the session reports a pending create notice.
			if (session.getAndClearNotifyCreate())
				notifySessionCreate(session, appContext.getAppInstance());
		}
	}

	@Before
	public void setUp() throws Exception
	{
		// 1000 MPEG-1 Layer III frames, 128 kbit/s at 44.1 kHz (417 bytes each): 26 s, three 10 s fragments
		File dir = folder.getRoot();
		FileOutputStream out = new FileOutputStream(new File(dir, "sample.mp3"));
		for (int i = 0; i < 1000; i++)
		{
			byte[] frame = new byte[417];
			frame[0] = (byte)0xFF;
			frame[1] = (byte)0xFB;
			// Bitrate index 9 in the top four bits and 0 in bits 2-3; the size 144 × 128000 /
			// 44100 = 417.9 is truncated to 417 bytes.
			frame[2] = (byte)0x90;
			out.write(frame);
		}
		out.close();

		final MediaReaders readers = new MediaReaders();
		readers.put("mp3", MediaReaderMP3SanJose.class.getName());
		IVHost vhost = new IVHost()
		{
			public String getName() { return "vhost"; }
			public String getHomePath() { return folder.getRoot().getPath(); }
			public WMSProperties getProperties() { return new WMSProperties(); }
			public HTTPStreamerContext getHTTPStreamerContext() { return null; }
			public MediaReaders getMediaReaders() { return readers; }
		};
		appInstance = new ApplicationInstance(new Application("vod"), "_definst_");
		appInstance.setStreamStoragePath(dir.getPath());
		appInstance.setStreams(new MediaStreamMap(appInstance, vhost));
		appContext = new HTTPStreamerApplicationContextSanJoseStreamer();
		appContext.init(appInstance, new HTTPStreamerItem());
	}

	private IHTTPStreamerSanJoseIndex index(HTTPStreamerSessionSanJose session)
	{
		// Looks the file up by name with the mp3: prefix, starting at 0, with no end or bitrate
		// limits given.
		return session.getIndex(appContext, session, "sample.mp3", "mp3:", "sample.mp3", 0, -1, -1, new TimedTextRequest(), null);
	}

	@Test
	public void transcodedRenditionsOfAnMP3FileAreListedInTheManifest()
	{
		HTTPStreamerSessionSanJose session = (HTTPStreamerSessionSanJose)new HTTPStreamerAdapterSanJoseStreamer().createHTTPSessionInstance();
		// The first destination has bitrate 0 and the second 96000; the index lists the first
		// under the source bitrate the reader measured.
		List<TranscoderVODDestination> destinations = Arrays.asList(
			new TranscoderVODDestination(new TranscoderStreamDestination(new TranscoderStreamDestinationAudio(0, 0, true, false), null), null, true),
			new TranscoderVODDestination(new TranscoderStreamDestination(new TranscoderStreamDestinationAudio(10, 96000, false, false), null), null, true));
		session.setTranscoderVODSession(new TranscoderVODSession(session, destinations));

		String manifest = index(session).getPlaylistStr();

		// the pass-through rendition carries the source bitrate that the MP3 reader measured
		String source = String.valueOf(session.getTranscoderVODSession().getAudioBitrate());
		// The measured bitrate only has to come within 1000 of the 128 kbit/s the frames were
		// written at.
		assertTrue(Math.abs(Integer.parseInt(source) - 128000) < 1000);
		// Renditions are listed in destination order.
		assertEquals(Arrays.asList(source, "96000"), session.getTranscoderVODIndexDestinationsOrder());
		HTTPStreamerSanJoseTranscoderVODDestinationIndex aac = (HTTPStreamerSanJoseTranscoderVODDestinationIndex)session.getTranscoderVODIndexDestinationsMap().get("96000");
		assertTrue(aac.isAudio && aac.isAudioTranscode && !aac.isVideo);
		assertTrue(manifest.contains(source) && manifest.contains("96000"));
	}

	@Test
	public void sessionLifeReachesTheModulesAndClosesItsIndexes()
	{
		// Modules added to the app instance receive the session create and destroy calls that
		// follow.
		Module module = new Module();
		appInstance.getModFunctions().addModule(module);
		Host host = new Host();

		HTTPStreamerSessionSanJose session = (HTTPStreamerSessionSanJose)host.session(appContext, 1000);
		host.play(appContext, session, 1000);
		// The create notice reaches the module exactly once, for this session.
		assertEquals(Arrays.asList(session), module.created);

		IHTTPStreamerSanJoseIndex index = index(session);
		assertTrue(session.containsIndex("sample.mp3"));
		// stderr is captured so the log lines can be counted, and it is restored in finally so a
		// failing getChunk cannot leave it redirected.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try
		{
			session.logVODChunk(index.getChunk(0, 1));
			session.logVODChunk(index.getChunk(0, 2));
			session.logVODChunk(index.getChunk(0, 1));
		}
		finally
		{
			System.setErr(err);
		}
		// Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of occurrences. Of the requests 1, 2, 1, only the jump back from 2 to 1 is
		// expected to log a seek.
		assertEquals(1, log.toString().split(" seek ", -1).length - 1);

		// The flag is kept per stream name and stays set once added.
		assertTrue(session.isFirstABSTRequest("sample.mp3"));
		session.addFirstABSTRequest("sample.mp3");
		assertFalse(session.isFirstABSTRequest("sample.mp3"));

		// the next request after the session's 20 s timeout ends it
		host.session(appContext, 1000 + 20001);
		// 1000 + 20001 is more than 20000 ms after the last activity at 1000, so that lookup ended
		// the old session: modules hear the destroy and its indexes are dropped.
		assertEquals(Arrays.asList(session), module.destroyed);
		assertFalse(session.containsIndex("sample.mp3"));
	}
}
