// Stand-in for the host's class Server: starts a vhost with its applications, serves HTTP through the adapter, publishes an FLV file live and repeats it to the edge.
package com.lanteza.wms.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoService;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.TransportType;
import org.apache.mina.common.support.BaseIoSession;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaders;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Server
{
	// the host's configuration: names and the class names it loads
	private static final String PROJECT = "com.lanteza.wms.httpstreamer.sanjosestreaming.";
	public static final String ADAPTER_NAME = "sanjosestreaming";
	public static final String ADAPTER_CLASS = PROJECT + "httpstreamer.HTTPStreamerAdapterSanJoseStreamer";
	public static final String APP_CONTEXT_CLASS = PROJECT + "httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer";
	public static final String MP3_READER_CLASS = PROJECT + "file.MediaReaderMP3SanJose";
	public static final String PACKETIZER_CLASS = PROJECT + "livestreampacketizer.LiveStreamPacketizerSanJose";
	public static final String REPEATER_PLAYER_CLASS = PROJECT + "liverepeater.SanJoseStreamerLiveRepeaterPlayer";
	public static final String REPEATER_RECEIVER_CLASS = PROJECT + "liverepeater.SanJoseStreamerLiveRepeaterReceiver";
	public static final String INSTANCE_NAME = "default";
	public static final String SESSION_INFO_ATTRIBUTE = "rtmpSessionInfo";

	private static final int REQUEST_TYPE = 1;
	private static final int CHUNK_SIZE = 4096;
	private static final int REPEAT_INTERVAL = 1000;

	private static final WMSLogger log = WMSLoggerFactory.getLogger(Server.class);

	private final VHost vhost;
	private final Map<String, ApplicationInstance> apps = new LinkedHashMap<String, ApplicationInstance>();
	private final Map<String, ConnectionSession> connections = new HashMap<String, ConnectionSession>();
	private HTTPStreamerAdapterBase adapter;

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("usage: Server <content folder> [port, default 1935] [file.flv to publish live]");
			System.exit(2);
		}
		File content = new File(args[0]).getCanonicalFile();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 1935;
		Server server = new Server(content);
		server.startHTTP(port);
		if (args.length > 2)
			server.startLive(new File(args[2]));
	}

	public Server(File content) throws Exception
	{
		vhost = new VHost("default", content.getPath());
		log.info("vhost " + vhost.getName() + ": content folder " + content);

		vhost.getMediaReaders().put("mp3", Class.forName(MP3_READER_CLASS).getName());
		log.info("media reader mp3: " + MP3_READER_CLASS);

		vhost.getHTTPStreamerContext().setAppContextClassName(ADAPTER_NAME, APP_CONTEXT_CLASS);
		addApplication("vod", "default", content);
		addApplication("live", "live", content);
		addApplication("liveedge", "live-edge", content);

		WMSProperties adapterProperties = new WMSProperties();
		adapterProperties.setProperty("liveStreamPacketizer", PACKETIZER_CLASS);
		adapterProperties.setProperty("liveStreamRepeater", REPEATER_PLAYER_CLASS);
		adapter = (HTTPStreamerAdapterBase)Class.forName(ADAPTER_CLASS).getDeclaredConstructor().newInstance();
		adapter.configure(vhost, ADAPTER_NAME, adapterProperties);
		adapter.init();
		log.info("HTTP adapter " + ADAPTER_NAME + ": " + ADAPTER_CLASS + " (init done)");
		if (adapter instanceof IHTTPSessionFactory)
			log.info("HTTP sessions: made by the adapter's session factory (" + ADAPTER_CLASS + ")");

		for (String appName : apps.keySet())
		{
			Object appContext = vhost.getHTTPStreamerContext().getAppContext(appName, INSTANCE_NAME, ADAPTER_NAME, true);
			log.info("application " + appName + "/" + INSTANCE_NAME + ": app context " + appContext.getClass().getName());
		}
	}

	private void addApplication(String appName, String streamType, File content)
	{
		ApplicationInstance appInstance = new ApplicationInstance(new Application(appName), INSTANCE_NAME);
		appInstance.setStreamStoragePath(content.getPath());
		appInstance.setStreamKeyPath(content.getPath());
		appInstance.setStreams(new MediaStreamMap(appInstance, vhost));
		appInstance.getHTTPStreamerProperties().setProperty("streamType", streamType);
		if (!streamType.equals("default"))
			appInstance.setLiveStreamPacketizers(PACKETIZER_CLASS);
		vhost.getHTTPStreamerContext().addAppInstance(appName, INSTANCE_NAME, appInstance);
		apps.put(appName, appInstance);
		log.info("application " + appName + "/" + INSTANCE_NAME + ": stream type " + streamType + ", storage " + content);
	}

	public void startHTTP(int port) throws IOException
	{
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.start();
		log.info("HTTP on http://127.0.0.1:" + port + "/");
	}

	// each request: the host's request message on its connection's session, handed to the adapter
	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String uri = exchange.getRequestURI().toString();
			String method = exchange.getRequestMethod();
			RtmpRequestMessage request = new RtmpRequestMessage(REQUEST_TYPE, uri, vhost);
			request.setMethod(method);
			request.setRemoteAddr(exchange.getRemoteAddress().getAddress().getHostAddress());
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
				request.setHeader(header.getKey(), String.join(", ", header.getValue()));
			request.setBody(exchange.getRequestBody().readAllBytes());

			RtmpResponseMessage response = new RtmpResponseMessage();
			if (adapter.canHandle(uri))
				adapter.service(getConnection(exchange), request, response);
			else
				response.setResponseCode(404);

			for (Map.Entry<String, String> header : response.getHeaders().entrySet())
			{
				if (header.getKey().length() > 0 && header.getValue() != null)
					exchange.getResponseHeaders().set(header.getKey(), header.getValue());
			}
			byte[] body = response.getBody();
			boolean noBody = body.length == 0 || method.equalsIgnoreCase("HEAD");
			exchange.sendResponseHeaders(response.getResponseCode(), noBody ? -1 : body.length);
			if (!noBody)
				exchange.getResponseBody().write(body);
			log.info("HTTP " + exchange.getRemoteAddress() + " " + method + " " + uri + " -> " + response.getResponseCode() + ", " + body.length + " bytes");
		}
		catch (Exception e)
		{
			log.error("HTTP request failed: " + exchange.getRequestURI(), e);
		}
		finally
		{
			exchange.close();
		}
	}

	private ConnectionSession getConnection(HttpExchange exchange)
	{
		String key = exchange.getRemoteAddress().toString();
		synchronized (connections)
		{
			ConnectionSession session = connections.get(key);
			if (session == null)
			{
				session = new ConnectionSession(exchange.getRemoteAddress(), exchange.getLocalAddress());
				session.setAttribute(SESSION_INFO_ATTRIBUTE, new RtmpSessionInfo());
				connections.put(key, session);
				log.info("connection " + key + ": new session");
			}
			return session;
		}
	}

	// the FLV file is published as live/<name>; the origin's repeater output is carried to liveedge/<name>
	public void startLive(File flv)
	{
		String name = flv.getName().replaceFirst("\\.[^.]*$", "");
		Thread publisher = new Thread(() -> publish(flv, name), "publish-" + name);
		Thread repeater = new Thread(() -> repeat(name), "repeat-" + name);
		repeater.setDaemon(true);
		publisher.start();
		repeater.start();
	}

	private void publish(File flv, String name)
	{
		ApplicationInstance live = apps.get("live");
		MediaStreamBase stream = new MediaStreamBase();
		stream.init(live.getStreams(), 1, new WMSProperties());
		stream.setName(name, null, "live", null, 0, -1, 1);
		stream.setLiveStreamPacketizer(PACKETIZER_CLASS);
		stream.setLiveStreamRepeater(REPEATER_PLAYER_CLASS);
		ILiveStreamPacketizer packetizer = live.getStreams().getLiveStreamPacketizer(name, PACKETIZER_CLASS, live.containsLiveStreamPacketizer(PACKETIZER_CLASS));
		if (packetizer == null)
		{
			log.error("live/" + name + ": no packetizer");
			return;
		}
		log.info("live/" + name + ": publishing " + flv + " in real time into packetizer " + packetizer.getClass().getName() + " #" + packetizer.getLiveStreamPacketizerId());
		packetizer.startStream(stream);

		int count = 0;
		long timecode = 0;
		long startTime = System.currentTimeMillis();
		try (DataInputStream in = new DataInputStream(new FileInputStream(flv)))
		{
			byte[] header = new byte[9];
			in.readFully(header);
			if (header[0] != 'F' || header[1] != 'L' || header[2] != 'V')
				throw new IOException("not an FLV file");
			int headerSize = readInt(header, 5, 4);
			in.skipBytes(headerSize - 9 + 4);
			byte[] tagHeader = new byte[11];
			while (readTag(in, tagHeader))
			{
				int type = tagHeader[0] & 0x1F;
				int size = readInt(tagHeader, 1, 3);
				timecode = readInt(tagHeader, 4, 3) | ((tagHeader[7] & 0xFFL) << 24);
				byte[] data = new byte[size];
				in.readFully(data);
				in.skipBytes(4);

				if (size > 0 && type == 9 && stream.getPublishVideoCodecId() == -1)
				{
					stream.setPublishVideoCodecId(FLVUtils.getVideoCodec(data[0] & 0xFF));
					log.info("live/" + name + ": video codec " + FLVUtils.videoCodecToString(stream.getPublishVideoCodecId()));
				}
				if (size > 0 && type == 8 && stream.getPublishAudioCodecId() == -1)
				{
					stream.setPublishAudioCodecId(FLVUtils.getAudioCodec(data[0] & 0xFF));
					log.info("live/" + name + ": audio codec " + FLVUtils.audioCodecToString(stream.getPublishAudioCodecId()));
				}

				AMFPacket packet = new AMFPacket(type, 1, size);
				packet.addData(data, 0, size);
				packet.setAbsTimecode(timecode);
				long wait = startTime + timecode - System.currentTimeMillis();
				if (wait > 0)
					Thread.sleep(wait);
				packetizer.handlePacket(stream, packet);
				count++;
			}
			log.info("live/" + name + ": published " + count + " packets, last timecode " + timecode + " ms");
		}
		catch (Exception e)
		{
			log.error("live/" + name + ": publishing stopped after " + count + " packets", e);
		}
	}

	private static boolean readTag(DataInputStream in, byte[] tagHeader) throws IOException
	{
		try
		{
			in.readFully(tagHeader);
			return true;
		}
		catch (EOFException e)
		{
			return false;
		}
	}

	private static int readInt(byte[] buffer, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buffer[offset + i] & 0xFF);
		return value;
	}

	// the host's repeater connection: the origin's player writes RTMP chunks, the edge reads them back and hands each message to its receiver
	private void repeat(String name)
	{
		ApplicationInstance live = apps.get("live");
		ApplicationInstance edge = apps.get("liveedge");
		Client client = new Client(CHUNK_SIZE);
		try
		{
			MediaStreamBase originStream = new MediaStreamBase();
			originStream.init(live.getStreams(), 2, new WMSProperties());
			originStream.setName(name, null, "liverepeater", null, 0, -1, 1);
			originStream.setClient(client);
			originStream.setLiveStreamPacketizer(PACKETIZER_CLASS);
			originStream.setLiveStreamRepeater(REPEATER_PLAYER_CLASS);
			NullLivePlayer player = (NullLivePlayer)Class.forName(REPEATER_PLAYER_CLASS).getDeclaredConstructor().newInstance();
			player.init(originStream, live.getStreams());
			log.info("live/" + name + ": repeater player " + REPEATER_PLAYER_CLASS + ", chunk size " + client.getSendChunkSize());

			MediaStreamBase edgeStream = new MediaStreamBase();
			edgeStream.init(edge.getStreams(), 1, new WMSProperties());
			edgeStream.setName(name, null, "live", null, 0, -1, 1);
			edgeStream.setClient(client);
			edgeStream.setLiveStreamPacketizer(PACKETIZER_CLASS);
			NullLiveReceiver receiver = (NullLiveReceiver)Class.forName(REPEATER_RECEIVER_CLASS).getDeclaredConstructor().newInstance();
			receiver.init(edgeStream);
			log.info("liveedge/" + name + ": repeater receiver " + REPEATER_RECEIVER_CLASS);

			RtmpChunkReader reader = new RtmpChunkReader(client.getSendChunkSize());
			AMFObj commandObj = new AMFObj(3);
			AMFObj mediaObj = new AMFObj(4);
			AMFObj mediaObj2 = new AMFObj(5);
			long[] seqAndTime = new long[2];
			while (true)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				player.play(out, commandObj, mediaObj, mediaObj2, seqAndTime);
				byte[] bytes = out.toByteArray();
				if (bytes.length > 0)
				{
					int[] counts = new int[3];
					for (RtmpChunkReader.Message message : reader.read(bytes))
					{
						int len = message.data.length;
						if (message.type == 9)
							receiver.addVideoData(message.data, 0, len, len, message.timecode);
						else if (message.type == 8)
							receiver.addAudioData(message.data, 0, len, len, message.timecode);
						else if (message.type == 18)
							receiver.addDataData(message.data, 0, len, len, message.timecode);
						else
							log.warn("liveedge/" + name + ": repeater message of type " + message.type + " dropped");
						counts[message.type == 9 ? 0 : message.type == 8 ? 1 : 2]++;
					}
					log.info("live/" + name + " -> liveedge/" + name + ": " + bytes.length + " bytes, messages video " + counts[0] + ", audio " + counts[1] + ", other " + counts[2]);
				}
				Thread.sleep(REPEAT_INTERVAL);
			}
		}
		catch (Exception e)
		{
			log.error("live/" + name + ": repeater stopped", e);
		}
	}

	// reads an RTMP chunk stream back into messages: basic header (fmt 0-3, chunk stream id in 1-3 bytes),
	// message header (11, 7, 3 or 0 bytes), extended timestamp, payload cut into chunks of the chunk size
	static class RtmpChunkReader
	{
		static class Message
		{
			int type;
			long timecode;
			byte[] data;
		}

		private static class ChunkStream
		{
			long timecode;
			long delta;
			int length;
			int type;
			boolean extended;
			ByteArrayOutputStream payload;
		}

		private final int chunkSize;
		private final Map<Integer, ChunkStream> chunkStreams = new HashMap<Integer, ChunkStream>();

		RtmpChunkReader(int chunkSize)
		{
			this.chunkSize = chunkSize;
		}

		List<Message> read(byte[] bytes) throws IOException
		{
			List<Message> messages = new ArrayList<Message>();
			InputStream stream = new ByteArrayInputStream(bytes);
			DataInputStream in = new DataInputStream(stream);
			while (stream.available() > 0)
			{
				int first = in.readUnsignedByte();
				int fmt = first >> 6;
				int csid = first & 0x3F;
				if (csid == 0)
					csid = 64 + in.readUnsignedByte();
				else if (csid == 1)
					csid = 64 + in.readUnsignedByte() + (in.readUnsignedByte() << 8);
				ChunkStream cs = chunkStreams.computeIfAbsent(csid, id -> new ChunkStream());

				long field = 0;
				if (fmt <= 2)
				{
					field = readU24(in);
					cs.extended = field == 0xFFFFFF;
				}
				if (fmt <= 1)
				{
					cs.length = (int)readU24(in);
					cs.type = in.readUnsignedByte();
				}
				if (fmt == 0)
					in.skipBytes(4); // message stream id
				if (cs.extended)
				{
					long extendedField = in.readInt() & 0xFFFFFFFFL;
					if (fmt <= 2)
						field = extendedField;
				}

				if (fmt == 0)
				{
					cs.timecode = field;
					cs.delta = field;
				}
				else if (fmt <= 2)
				{
					cs.delta = field;
					cs.timecode += field;
				}
				else if (cs.payload == null)
					cs.timecode += cs.delta;

				if (cs.payload == null)
					cs.payload = new ByteArrayOutputStream(cs.length);
				byte[] piece = new byte[Math.min(chunkSize, cs.length - cs.payload.size())];
				in.readFully(piece);
				cs.payload.write(piece);
				if (cs.payload.size() >= cs.length)
				{
					Message message = new Message();
					message.type = cs.type;
					message.timecode = cs.timecode;
					message.data = cs.payload.toByteArray();
					messages.add(message);
					cs.payload = null;
				}
			}
			return messages;
		}

		private static long readU24(DataInputStream in) throws IOException
		{
			return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
		}
	}

	// a virtual host over the content folder
	static class VHost implements IVHost
	{
		private final String name;
		private final String homePath;
		private final WMSProperties properties = new WMSProperties();
		private final HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext();
		private final MediaReaders mediaReaders = new MediaReaders();

		VHost(String name, String homePath)
		{
			this.name = name;
			this.homePath = homePath;
		}

		public String getName()
		{
			return name;
		}

		public String getHomePath()
		{
			return homePath;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}

		public HTTPStreamerContext getHTTPStreamerContext()
		{
			return httpStreamerContext;
		}

		public MediaReaders getMediaReaders()
		{
			return mediaReaders;
		}
	}

	// one HTTP connection as the host's session: it carries the connection's RtmpSessionInfo
	static class ConnectionSession extends BaseIoSession
	{
		private final SocketAddress remoteAddress;
		private final SocketAddress localAddress;

		ConnectionSession(SocketAddress remoteAddress, SocketAddress localAddress)
		{
			this.remoteAddress = remoteAddress;
			this.localAddress = localAddress;
		}

		protected void updateTrafficMask()
		{
		}

		/**
		 * The service, service config, handler, session config and filter chain all come back null
		 * in this stub session, unlike a MINA session opened by an acceptor or connector, which
		 * returns the service, handler, config and filter chain it runs under; only the addresses,
		 * the transport type and what BaseIoSession itself keeps, such as attributes, carry data
		 * here.
		 */
		public IoService getService()
		{
			return null;
		}

		public IoServiceConfig getServiceConfig()
		{
			return null;
		}

		public IoHandler getHandler()
		{
			return null;
		}

		public IoSessionConfig getConfig()
		{
			return null;
		}

		public IoFilterChain getFilterChain()
		{
			return null;
		}

		public TransportType getTransportType()
		{
			return TransportType.SOCKET;
		}

		public SocketAddress getRemoteAddress()
		{
			return remoteAddress;
		}

		public SocketAddress getLocalAddress()
		{
			return localAddress;
		}

		public SocketAddress getServiceAddress()
		{
			return localAddress;
		}

		// responses are written before the exchange ends: nothing is left scheduled
		public int getScheduledWriteRequests()
		{
			return 0;
		}

		public int getScheduledWriteBytes()
		{
			return 0;
		}
	}
}
