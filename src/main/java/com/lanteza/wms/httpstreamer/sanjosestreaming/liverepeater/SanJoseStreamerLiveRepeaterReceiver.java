/*
 * Rebuilds SanJose repeater items from incoming live data and feeds them into a local packetizer
 * marked as a repeater edge. addVideoData joins incoming pieces into one buffer per message of
 * totalSize bytes. Each complete buffer is deserialized into a SanJoseRepeaterHolder and
 * dispatched by its type to the packetizer, which is created on demand. Audio and data pieces are
 * only counted, never kept. A reset flag, set at start, on timecode reset and on close, makes the
 * next video piece discard any partial message and recreate the packetizer before it is used.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> logClass = SanJoseStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream stream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int chunkCount = 0;
	/**
	 * Starts true so the first video data recreates the packetizer as a repeater edge.
	 */
	private boolean resetPending = true;
	/**
	 * Guards videoBuffer, the video level and resetPending between the reset calls and
	 * addVideoData.
	 */
	private Object videoLock = new Object();
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		
		streamName = this.stream.getName();
		// The packetizer key is the base name from the id string; when it contains the character
		// checked here it is decoded as a URL form, and if decoding returns null the full stream
		// name is kept.
		String baseName = MediaCasterItem.parseIdString(streamName).getName();
		if (baseName.indexOf(JSON.indexOf("", 32+83)) >= 0)
		{
			String name = LiveMediaStreamURL.decodeURLToStreamName(baseName);
			if (name != null)
				streamName = name;
		}
		else
		{
			streamName = baseName;
		}

		packetizerName = this.stream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		return contextStr;
	}

	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", -29 - 34) + getContextStr() + "" + packetizerName + "");
		synchronized (videoLock)
		{
			resetPending = true;
		}
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", 766 / 113) + getContextStr() + "" + packetizerName + "");
		// Removes this stream's packetizer and flags a reset, so a later video message starts from
		// a new packetizer.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	/**
	 * Replaces the packetizer under the map's packetizer lock: the old one is removed, and a new
	 * one is created (third argument true) and marked as a repeater edge.
	 */
	private final void resetRepeaterEdge()
	{
		MediaStreamMap mediaStreams = stream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf(35 * 57, "") + getContextStr() + "" + packetizerName + "");
		synchronized (mediaStreams.getLiveStreamPacketizerLock())
		{
			mediaStreams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Bytes still expected for the current message; totalSize 500 with 200 received gives 300.
	 */
	public int getAudioMissing(int totalSize)
	{
		return totalSize - super.audioLevel;
	}

	public int getDataMissing(int totalSize)
	{
		return totalSize - super.dataLevel;
	}

	public int getVideoMissing(int totalSize)
	{
		synchronized (videoLock)
		{
			return totalSize - super.videoLevel;
		}
	}

	/**
	 * Audio bytes are dropped; only the level moves, and it wraps to 0 once a message of totalSize
	 * is complete.
	 */
	public void addAudioData(byte[] b, int offset, int size, int totalSize, long timecode)
	{
		super.audioLevel = super.audioLevel + size;
		if (super.audioLevel >= totalSize)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] b, int offset, int size, int totalSize, long timecode)
	{
		super.dataLevel = super.dataLevel + size;
		if (super.dataLevel >= totalSize)
			super.dataLevel = 0;
	}

	public void addVideoData(byte[] b, int offset, int size, int totalSize, long timecode)
	{
		boolean resetEdge = false;
		byte[] outputVideo=null;
		synchronized (videoLock)
		{
			if (resetPending)
			{
				resetEdge = true;
				videoBuffer = null;
				chunkCount = 0;
				resetPending = false;
			}

			if (videoBuffer == null)
			{
				// The buffer is sized for the whole message on its first piece; each piece is
				// copied in at the current level.
				videoBuffer = new byte[totalSize];
				super.videoLevel = 0;
			}
			
			try
			{
				System.arraycopy(b, offset, videoBuffer, super.videoLevel, size);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 649/212) + getContextStr() + "" + packetizerName + Base64.copyValueOf(42 - 10, "") + e.toString());
			}

			// The level advances by size even when the copy fails.
			super.videoLevel = super.videoLevel + size;
			if (super.videoLevel >= totalSize)
			{
				// A complete buffer is handed out and the fields are cleared inside the lock, so
				// the decode below runs without holding videoLock.
				outputVideo = videoBuffer;
				super.videoLevel = 0;
				videoBuffer = null;
			}
		}

		// Runs after videoLock is released, so the packetizer lock is never taken while videoLock
		// is held.
		if (resetEdge)
			resetRepeaterEdge();

		int repeaterType=-1;
		try
		{
			if (outputVideo != null)
			{
				MediaStreamMap mediaStreams = stream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (liveStreamPacketizer != null)
				{
					if (liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
					{
						LiveStreamPacketizerSanJose liveStreamPacketizerWMS = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
						// Each complete message touches the packetizer with the current time.
						liveStreamPacketizerWMS.touch(System.currentTimeMillis());
		
						SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(outputVideo, 0, outputVideo.length);

						if (holder != null)
						{
							repeaterType = holder.getRepeaterType();
							
							// Chunk start, data, end, reset, codec info and metadata items each go
							// to the matching packetizer call; chunkCount counts data and metadata
							// items since the last chunk end.
							switch(repeaterType)
							{	
								case SanJoseRepeaterHolder.REPEATER_START:
									liveStreamPacketizerWMS.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(),
											holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getOriginRepeaterContext());
									break;
										
								case SanJoseRepeaterHolder.REPEATER_END:
									this.chunkCount = 0;
									liveStreamPacketizerWMS.endChunkTS(holder.getTimecode());
									break;

								case SanJoseRepeaterHolder.REPEATER_TS:
									this.chunkCount++;
									liveStreamPacketizerWMS.addToChunkTS(holder.getHolder());
									break;
									
								case SanJoseRepeaterHolder.REPEATER_RESET:
									liveStreamPacketizerWMS.resetStream();
									break;
									
								case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
									liveStreamPacketizerWMS.setCodecInfoVideo(holder.getCodecInfoVideo());
									break;
									
								case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
									liveStreamPacketizerWMS.setCodecInfoAudio(holder.getCodecInfoAudio());
									break;

								case SanJoseRepeaterHolder.REPEATER_METADATA:
									this.chunkCount++;
									liveStreamPacketizerWMS.setMetaData(holder.getHolder());
									break;
																											
								case SanJoseRepeaterHolder.REPEATER_MSG:
									String repeaterMsg = holder.getRepeaterMessage();
									// One message text makes the packetizer be replaced by a fresh
									// repeater edge, as in resetRepeaterEdge.
									if (repeaterMsg.equals(Base64.copyValueOf(55 + 22, "")))
									{
										synchronized (mediaStreams.getLiveStreamPacketizerLock())
										{
											mediaStreams.removeLiveStreamPacketizer(streamName, packetizerName);
											ILiveStreamPacketizer lsrp = mediaStreams.getLiveStreamPacketizer(streamName, packetizerName, true);
											lsrp.setRepeaterEdge(true);
											LiveStreamPacketizerSanJose lsrpwmss = (LiveStreamPacketizerSanJose)lsrp;
										}
									}
									break;
									
								default:
									WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf(90 + 76, "") + repeaterType + "" + getContextStr() + "" + packetizerName + "");
									break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Decode or dispatch failures are logged with the repeater type, which is -1 if none
			// was read.
			WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 26-16) + repeaterType + "" + getContextStr() + "" + packetizerName + Base64.copyValueOf(-30 - -56, ""), e);
		}
	}
}
