/*
 * Turns a live stream's audio (type 8), video (type 9) and data (type 18) packets into numbered
 * chunks handed to an ISanJoseChunkWriter. handlePacket can route packets through a time-window
 * sorter first. handlePacketSorted then reads codec config and metadata, drops late or
 * pre-key-frame packets and wraps the rest in SanJosePacketHolder objects. handleHolder runs each
 * holder through handleHolderInternal, which either writes it to the current chunk, holds it back
 * in pendingHolders, or decides a chunk break that replays the held-back holders. Where a chunk
 * breaks depends on which codec ids the stream published: video key frames, summed audio duration,
 * or elapsed time. Ending a chunk is deferred to the next holder processed.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	/**
	 * Outcome of one handleHolderInternal call. shouldQueue keeps the holder in the pending list
	 * instead of writing it. shouldFlush makes handleHolder replay every pending holder through
	 * handleHolderInternal again.
	 */
	class HandlerHolderResult
	{
		boolean shouldQueue = false;
		boolean shouldFlush = false;
	}
	
	// For sorted packets
	private boolean forceBreak = false;
	/**
	 * While true, video packets are dropped until one is a key frame; audio and data packets still
	 * pass. resetState and resetStream set it again.
	 */
	private boolean awaitingFirstKey = true;
	/**
	 * Highest accepted timecode per packet type, with -1 meaning none yet; a later packet of that
	 * type with a lower timecode is rejected as out of order.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean awaitingVideoConfig = true;
	private boolean awaitingAudioConfig = true;	
	/**
	 * Decoded from the latest AAC codec config packet and used to follow AAC timing by sample
	 * count.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	/**
	 * Running AAC position in samples at audioSampleRate, rebuilt from the millisecond timecode
	 * whenever the derived position drifts.
	 */
	private long audioTimecodeBase = -1;
	private SanJosePacketHolder pendingHolder = null;
	
	// Chunk state
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean initialized = false;
	private long firstTimecode = -1;
	private int chunkIndex = 1;
	/**
	 * Holders kept back by handleHolderInternal, either while waiting for codec ids or while a
	 * chunk break is pending, until a flush replays them in arrival order.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
	
	// Configurable state
	private int waitForCodecTime = 9000;
	/**
	 * Target chunk length in timecode milliseconds; video breaks also fall on multiples of this
	 * value.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Once more holders than this are pending, waiting for codecs or for a pending break is given
	 * up and a flush is forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Most key frames allowed in one chunk before a break is forced; videoFrameCount only counts
	 * key frames.
	 */
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	/**
	 * Sorting window passed to the packet sorter; zero or less sends packets straight through.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;

	// Chunk timecode state
	private long lastAudioEndTime = -1;
	/**
	 * Timecode of the key frame that set chunkBreakPending; audio keeps going to the old chunk
	 * until lastAudioEndTime reaches it.
	 */
	private long chunkBreakTimecode = -1;
	private boolean chunkBreakPending = false;
	private long chunkStartTimecode = -1;
	private long chunkStartPTS = -1;
	private long keyFrameStartPTS = -1;
	/**
	 * First multiple of chunkDurationTarget above the chunk's first key-frame PTS; a key frame at
	 * or past it breaks the chunk.
	 */
	private long keyFrameEndPTS = -1;
	private long videoFrameCount = 0;
	private long audioDurationSum = 0;
	private long audioFrameCount = 0;
	private boolean chunkStarted = false;
	/**
	 * Set when a break was decided. The next holder processed ends the chunk at its own timecode
	 * and clears the per-chunk state.
	 */
	private boolean chunkEndRequested = false;
	private boolean chunkBreakRequested = false;
	
	// Chunk packet state
	private ISanJoseChunkWriter chunkWriter = null;
	private int chunkAudioCount = 0;
	private int chunkVideoCount = 0;
	private int chunkDataCount = 0;
	private boolean ready = true;
	private MediaCodecInfoAudio audioCodecInfo = null;	// the codec info object for the last audio codec config packet
	private MediaCodecInfoVideo videoCodecInfo = null;	// the codec info object for the last video config packet
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;	// the codec info part audio codec configure data for the segment
	/**
	 * These sent flags make the chunk's codec info and metadata go to the writer once; they are
	 * cleared when per-chunk state resets.
	 */
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;	// the codec info part video codec configure data for the segment
	private boolean videoCodecInfoSent = false;
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;

	// Out of order variables
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	private boolean warnAudioOutOfOrder = true;
	private boolean warnVideoOutOfOrder = true;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Clears ordering state and logs the stream path; chunk state and pending holders are left as
	 * they are.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).info(Base64.copyValueOf(13 * 53, "")+getStreamPath(stream)+"");	
	}
	
	/**
	 * Does the same as resetState but also sets forceBreak. The next key frame then ends the
	 * current chunk, or, with no video codec id, the next holder does.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		
		warnAudioOutOfOrder = true;
		warnVideoOutOfOrder = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		awaitingFirstKey = true;
		
		// flush out any inflight segments
		forceBreak = true;

		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetState()
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		
		warnAudioOutOfOrder = true;
		warnVideoOutOfOrder = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		awaitingFirstKey = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins the application name, the application instance name and the stream name for log
	 * messages.
	 */
	private final String getStreamPath(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	/**
	 * With sorting on, each packet is added to the sorter stamped with wall-clock time. Only the
	 * packets the sorter releases for the current window are processed, so a packet may be handled
	 * during a later call.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean reset)
	{
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet, reset);
		else
		{
			long currentTime = System.currentTimeMillis();
			packetSorter.addPacket(packet,currentTime);
			List<AMFPacket> packets = packetSorter.getPackets(currentTime, packetSortTime);
			
			// send the ready to process packets to the packetizer
			if (packets.size() > 0)
			{
				for(AMFPacket p : packets)
					handlePacketSorted(stream, p, reset);
			}
		}
	}
	
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet, boolean reset)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();
			// Packets with no payload are skipped; only the out-of-order reset check at the end
			// still runs for them.
			if (packet.getSize() > 0)
			{
				// 18: data packet
				if (type == 18)
				{
					try
					{
						byte[] data = packet.getData();
	
						if (data != null && data.length > 0)
						{
							// A leading zero byte before the AMF list is skipped, so parsing
							// starts at offset 1.
							int offs = 0;
							if (data[0] == 0)
								offs++;
	
							AMFDataList dataList = new AMFDataList(data, offs, data.length - offs);
							
							// 2: string item
							if (dataList.size() > 1 && dataList.get(0).getType() == AMFData.STRING)
							{
								// A fixed leading string item is stripped so that the name check
								// below sees the next item.
								if (dataList.getString(0).equals(JSON.indexOf("", -36 - -2)))
									dataList.remove(0);
	
								if (dataList.size() > 1 && dataList.get(0).getType() == AMFData.STRING)
								{
									// When the first remaining string matches a fixed name, this
									// packet becomes the stream metadata attached to later
									// holders.
									if (dataList.getString(0).equalsIgnoreCase(Base64.copyValueOf(838 / 162, "")))
										metaDataPacket = packet;
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(JSON.indexOf("", 81 + 68), e);
					}
				}
				
				// Without metadata from the stream itself, the stream's metadata provider is asked
				// on each packet until it supplies one; only the first entry of its list is used.
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
						
						metaDataProvider.onStreamStart(metaDataList, timecode);
		
						if (metaDataList.size() > 0)
						{
							AMFPacket metaData = metaDataList.get(0);
		
							if (metaData != null)
							{
								metaDataPacket = metaData;
							}
						}
					}
				}
				
				// Codec ids are taken from the publisher only until initialization. After that,
				// the chunking mode is fixed: audio and video, video only, or neither.
				if (!initialized)
				{
					if (videoCodecId == -1)
					{
						int videoCodecId = stream.getPublishVideoCodecId();
						if (videoCodecId != -1)
						{
							this.videoCodecId = videoCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf(1063 / 154, "")+getStreamPath(stream)+JSON.indexOf("", 746 / 211)+FLVUtils.videoCodecToString(videoCodecId));
						}
					}

					if (audioCodecId == -1)
					{
						int audioCodecId = stream.getPublishAudioCodecId();
						if (audioCodecId != -1)
						{
							this.audioCodecId = audioCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf(85 + 2, "")+getStreamPath(stream)+JSON.indexOf("", 65 + 92)+FLVUtils.audioCodecToString(audioCodecId));
						}
					}

				}
				
				boolean codecConfig = false;
				boolean keyFrame = false;
				int videoCodec = -1;
				int audioCodec = -1;
				
				boolean addHolder = true;
				
				// 9: video packet
				if (type == 9)
				{
					codecConfig = FLVUtils.isVideoCodecConfig(packet);
					keyFrame = FLVUtils.isVideoKeyFrame(packet);
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

					if (codecConfig)
					{    
						switch(videoCodecId)
						{
							case 7:	// H.264
								// The switch is on the published codec id, so only a stream
								// published as H.264 (7) builds video codec info. The AVC config
								// starts after the 5-byte video header, so the copied config is
								// the size minus 5.
								H264CodecConfigInfo codecInfo = (packet.getSize() > 5) ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								if (codecInfo !=  null)
								{
									byte codecConfigBytes[] = new byte[packet.getSize()-5];
									System.arraycopy(packet.getData(), 5, codecConfigBytes, 0, codecConfigBytes.length);
									
									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(codecInfo.levelIDC);
									videoCodecInfo.setVideoProfile(codecInfo.profileIDC);
									videoCodecInfo.setVideoWidth(codecInfo.width);
									videoCodecInfo.setVideoHeight(codecInfo.height);
									videoCodecInfo.setDisplayWidth(codecInfo.displayWidth);
									videoCodecInfo.setDisplayHeight(codecInfo.displayHeight);
									videoCodecInfo.setFrameRate(codecInfo.frameRate);
									videoCodecInfo.setCodecConfig(codecConfigBytes);
									
									if (awaitingVideoConfig)
										awaitingVideoConfig = false;
								}
								break;
						}
					}
					
					if (awaitingFirstKey)
					{
						// Non-key video before the first key frame is not turned into a holder.
						if (keyFrame)
							awaitingFirstKey = false;
						else
							addHolder = false;
					}
				}
				// 8: audio packet
				else if (type == 8)
				{
					codecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

					// 10: AAC
					if (codecConfig && audioCodec == 10)
					{
						// The AAC config follows the 2-byte audio header, and at least 4 bytes are
						// needed to decode it.
						aacFrame = (packet.getSize() >= 4) ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (aacFrame != null)
						{
							byte codecConfigBytes[] = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, codecConfigBytes, 0, codecConfigBytes.length);
							
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(codecConfigBytes);

							if (awaitingAudioConfig)
								awaitingAudioConfig = false;
						}
					}
					
					// 2: MP3
					if (audioCodec == 2 && audioCodecInfo == null && packet.getSize() >= 5)
					{
						// MP3 codec info is built once, from the 4 frame-header bytes that follow
						// the 1-byte audio header.
						byte[] mp3Header = new byte[4];
						MP3HeaderData headerData = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, mp3Header, 0, 4);
						int res = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, headerData);
						if (res != 0)
						{
							MP3BufferedDecoder.decodeHeader(res, 0, headerData);
					    	// Only mode 3 yields one channel; every other mode, including an
					    	// unlisted one, stays at two.
					    	int channelCount = 2;
					    	switch(headerData.h_mode)
					    	{
					    		case 0:
					    			channelCount = 2;	// stereo
					    			break;
					    		case 1:
					    			channelCount = 2;	// joint stereo (two channels, the encoding may inpace low-frequency components across the two channels)
					    			break;
					    		case 2:
					    			channelCount = 2;	// dual channel (the 2 mono channels of an audio file are coded separetly)
					    			break;
					    		case 3:
					    			channelCount = 1;	// single channel
					    			break;
					    	}
							
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
							audioCodecInfo.setAudioChannels(channelCount);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));

							if (awaitingAudioConfig)
							{
								String codecStr = audioCodecInfo.toCodecsStr();
								// Logs a warning when the derived object type is anything but 34;
								// awaitingAudioConfig is cleared either way.
								if (audioCodecInfo.getAudioObjectType() != 34)
									WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.copyValueOf(38 + 53, "")+getStreamPath(stream)+JSON.indexOf("", 32 + 115)+codecStr+Base64.copyValueOf(-36 - 27, ""));								
								
								awaitingAudioConfig = false;
							}
						}
						
					}

					
				}
				else if (type != 18)
				{
					// Packet types other than 8, 9 and 18 are not turned into holders.
					addHolder = false;
				}
				
				
				if (addHolder)
				{
					if (type == 9)
					{
						// A video packet older than the last accepted one is dropped. The warning
						// is logged once until a reset, and the count feeds the reset check at the
						// end.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (warnVideoOutOfOrder)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.indexOf("", 56 - -20)+getStreamPath(stream)+JSON.indexOf("", 5 * 11)+timecode+""+lastVideoTimecode);
								warnVideoOutOfOrder = false;
							}

							videoOutOfOrderCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							// Any in-order video packet clears the count, so only an unbroken run
							// of late packets leads to a reset.
							videoOutOfOrderCount = 0;
							if (addHolder)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 9, videoCodec, codecConfig, timecode);
								holder.setKey(keyFrame);
								holder.setCodecInfo(videoCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(stream, holder);
							}
						}
					}
					else if (type == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (warnAudioOutOfOrder)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.indexOf("", 30 - 25)+getStreamPath(stream)+JSON.indexOf("", 53 + 42)+timecode+""+lastAudioTimecode);
								warnAudioOutOfOrder = false;
							}
							
							audioOutOfOrderCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							audioOutOfOrderCount = 0;
							
							long timecode2 = timecode * 90;

							// The first AAC frame, or a change of sample rate, sets
							// audioTimecodeBase to the timecode in samples. Each later frame adds
							// one frame of samples and keeps the result if it lands within 1 ms of
							// the real timecode. At 44100 Hz, timecode 1000 gives a base of 44100.
							// Adding 1024 samples gives 45124, which is 1023 ms. A next timecode
							// of 1023 or 1024 keeps that position, while 1030 resyncs to 45423.
							if (!codecConfig && audioCodec == 10 && aacFrame != null)
							{
								if (audioSampleRate == -1 || (audioSampleRate != aacFrame.getSampleRate()))
								{
									audioSampleRate = aacFrame.getSampleRate();
									audioTimecodeBase = Math.round(timecode * audioSampleRate / 1000.00);
								}
								else
								{
									long samplePos = audioTimecodeBase + aacFrame.getSampleCount();
									long newBase = Math.round(samplePos * 1000.00 / audioSampleRate);
									
									int tDiff = (int)Math.abs(newBase - timecode);
									if (debugAACTimecodes)
										System.out.println(JSON.indexOf("", 48 - -14)+tDiff+JSON.indexOf("", 12 + 68)+newBase+""+timecode+""+audioSampleRate);
									
									// Pass threshold
									if (tDiff <= 1)
									{					
										// Within the threshold, the 90 kHz value comes from the
										// sample position; in the example, 45124*90000/44100
										// rounds to 92090.
										timecode2 = Math.round((double)(samplePos * 90000L) / audioSampleRate);
										audioTimecodeBase = samplePos;
									}
									else
									{
										audioTimecodeBase = Math.round(timecode * audioSampleRate / 1000.00);
										
										if (debugAACTimecodes)
											System.out.println(Base64.copyValueOf(-13 - 9, "")+audioTimecodeBase);
									}
								}
							}
							
							if (addHolder)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 8, audioCodec, codecConfig, timecode);
								holder.setCodecInfo(audioCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								
								handleHolder(stream, holder);
							}
						}
					}
					else if (type == 18)
					{
						// Late data packets are dropped without a warning and without counting.
						if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
							addHolder = false;
						else
						{
							lastDataTimecode = timecode;
							if (addHolder)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 18, -1, false, timecode);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(stream, holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.indexOf("", 45 * 17), e);
		}
		
		// More than 10 consecutive late audio packets, or more than 10 late video packets, reset
		// ordering state and force a chunk break through resetStream.
		if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
		{
 			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.copyValueOf(1225 / 246, "")+getStreamPath(stream) + Base64.copyValueOf(-10 - 50, "") + audioOutOfOrderCount + "" + videoOutOfOrderCount + Base64.copyValueOf(68 + 46, ""));
 			audioOutOfOrderCount = 0;
 			videoOutOfOrderCount = 0;
 			resetStream(stream);
		}
	}

    /**
     * A queued holder joins pendingHolders. On a flush, the list is taken over and replayed from
     * the front with a pending count of 0. Replayed holders that queue again collect in tempQueue.
     * If a replayed holder flushes, tempQueue goes back to the front so those holders are retried
     * under the new chunk state. Whatever is still queued at the end becomes the new pending list.
     */
    public void handleHolder(IMediaStream stream, SanJosePacketHolder holder)
    {
    	try
    	{
	    	HandlerHolderResult handlerHolderResult = handleHolderInternal(holder, false, pendingHolders.size());
			
	    	if (handlerHolderResult.shouldQueue)
	    		pendingHolders.add(holder);
	    	
			if (handlerHolderResult.shouldFlush)
			{
				List<SanJosePacketHolder> pendingHoldersCopy = new ArrayList<SanJosePacketHolder>();
				pendingHoldersCopy.addAll(pendingHolders);
				pendingHolders.clear();
				
				List<SanJosePacketHolder> tempQueue = new ArrayList<SanJosePacketHolder>();
				int flushLoopCount = 0;
				// Caps the number of flush rounds at ten times the replayed count; for example, 4
				// replayed holders allow 40 rounds. When the cap is passed, the loop logs chunk
				// state and stops, and the holders still in the copy are neither written nor kept.
				int flushMaxCount = pendingHoldersCopy.size() * 10;
				
				while (pendingHoldersCopy.size() > 0)
				{
					holder = pendingHoldersCopy.remove(0);
					handlerHolderResult = handleHolderInternal(holder, true, 0);
					
					if (handlerHolderResult.shouldQueue)
			    		tempQueue.add(holder);
					
					if (handlerHolderResult.shouldFlush)
					{
						// Holders re-queued before this flush are put back ahead of the rest, so
						// arrival order is kept.
						pendingHoldersCopy.addAll(0, tempQueue);
						tempQueue.clear();
						
						// no more holders to process
						if (pendingHoldersCopy.size() <= 0)
							break;
						
						// safety valve to prevent infinite loop
						if (++flushLoopCount > flushMaxCount)
						{
							tempQueue.clear();
							String state = "";
							state += Base64.copyValueOf(-42 - -27, "") + lastAudioEndTime;
							state += Base64.copyValueOf(31 * 43, "") + chunkBreakTimecode;
							state += JSON.indexOf("", -2 - 38) + chunkStartTimecode;
							state += JSON.indexOf("", 10 - 12) + chunkStartPTS;
							state += Base64.copyValueOf(85 + 67, "") + keyFrameStartPTS;
							state += JSON.indexOf("", 39 - 14) + keyFrameEndPTS;
							state += Base64.copyValueOf(351 / 51, "") + chunkBreakPending;
							state += JSON.indexOf("", 47 * 51) + chunkAudioCodecInfo;
							state += Base64.copyValueOf(59 * 3, "") + audioCodecInfoSent;
							state += JSON.indexOf("", 65 + 77) + chunkVideoCodecInfo;
							state += JSON.indexOf("", 53 * 21) + videoCodecInfoSent;
							
							state += Base64.copyValueOf(38 - 6, "") + videoFrameCount;
							state += JSON.indexOf("", 125 + 90) + audioFrameCount;
							state += JSON.indexOf("", 33 * 63) + audioDurationSum;

							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(Base64.copyValueOf(81 + 44, "") + getStreamPath(stream) + Base64.copyValueOf(123 + 63, "") + holder.getType() + JSON.indexOf("", 53 * 7) + holder.getCodec() + JSON.indexOf("", 31 * 35) + holder.getTimecode());
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(Base64.copyValueOf(3 * 11, "") + getStreamPath(stream) + Base64.copyValueOf(1273 / 228, "") + state);
							break;
						}
					}
				}
				pendingHolders.addAll(tempQueue);
			}
			return;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.indexOf("", 630 / 156), e);
    	}
    	
    }

    /**
     * Decides one holder's fate from chunk state. A break does not end the chunk here. It sets
     * chunkEndRequested and chunkBreakRequested, and the next call ends the chunk at that holder's
     * timecode before doing anything else.
     */
    public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean ignoreReset, int pendingHolderCount)
    {
    	HandlerHolderResult result = new HandlerHolderResult();
    	
		long timecode = holder.getTimecode();
		long timecodeFinish = timecode + holder.getDuration();
		int type = holder.getType();
		int codec = holder.getCodec();
		long pts = holder.getTimecode();
		long offset = 0;
		// When chunkBreakOnPTS is on, pts includes the composition offset of video packets; audio
		// and data pts equal their timecode.
		if (type == 9 && holder.getPacket() != null)
			offset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		if (chunkBreakOnPTS)
			pts += offset;

		// intial setup and wait for codecs
		if (!initialized)
		{
			// Holders queue until both codec ids are known, more than maxSaveHolderSize are
			// pending, or more than waitForCodecTime ms have passed since the first holder. With
			// the defaults, a first holder at 0 and no audio codec id, a holder at 9001 ends the
			// wait. The triggering holder is queued too, so the flush replays all of them under
			// the chosen mode.
			if (firstTimecode == -1)
				firstTimecode = timecode;
			
			if ((videoCodecId != -1 && audioCodecId != -1))
			{
				initialized = true;
				
				result.shouldQueue = true;
				result.shouldFlush = true;

				return result;
			}
			else if (pendingHolderCount > maxSaveHolderSize || (timecode-firstTimecode) > waitForCodecTime)
			{
				initialized = true;

				result.shouldQueue = true;
				result.shouldFlush = true;

				return result;
			}
			else
			{
				result.shouldQueue = true;
				return result;
			}
		}
		
		// Deferred end of the previous chunk. It closes at this holder's timecode, and all
		// per-chunk counters and sent flags reset so that this holder opens the next chunk.
		if (chunkEndRequested || chunkBreakRequested)
		{
			if (chunkEndRequested)
				endChunk(timecode);

			lastAudioEndTime = -1;
			chunkBreakTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPTS = -1;
			keyFrameStartPTS = -1;
			keyFrameEndPTS = -1;
			chunkBreakPending = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			
			metaDataSent = false;

			audioDurationSum = 0;
			audioFrameCount = 0;
			videoFrameCount = 0;

			chunkBreakRequested = false;
			chunkEndRequested = false;
		}
		
		
		// The chunk's start timecode and PTS come from the first holder seen after per-chunk state
		// was reset, whether or not that holder is queued.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartPTS = pts;
		}
		
		boolean breakChunk = false;
		
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			boolean videoIsKey = false;
			
			if (type == 9)
			{
				// make sure we start a new audio fragment as soon as the first video frame is processes
				audioFrameCount = 0;

				// While a break is pending, every video holder is queued for the next chunk; audio
				// keeps going to the current one.
				if (chunkBreakPending)
				{
					result.shouldQueue = true;
					videoIsKey = holder.isKey();
				}
				else
				{
					if (holder.isKey())
					{
						boolean codecChanged = false;
						MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (codecInfo != null)
						{ 
							// A change in codec info between key frames forces a break; the first
							// codec info seen becomes the chunk's.
							if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfo))
								codecChanged = true;
							
							if (chunkVideoCodecInfo == null)
								chunkVideoCodecInfo = codecInfo;
						}
						
						if (forceBreak)
						{
							forceBreak = false;
							codecChanged = true;
						}
						
						videoFrameCount++;
						
						// With a target of 10000, a first key frame at PTS 23400 gives
						// keyFrameEndPTS 30000. The first key frame at PTS 30000 or more then
						// breaks the chunk, and so does a PTS below chunkStartPTS.
						if (keyFrameStartPTS < 0)
						{
							keyFrameStartPTS = pts;
							keyFrameEndPTS = ((pts/chunkDurationTarget)+1) * chunkDurationTarget;
						}
						
						// if the codec changed, there are more than maxChunkKeyCount key frames or the chunk boundary is crossed set a chunk break flag
						if (codecChanged || videoFrameCount > maxChunkKeyCount || pts < chunkStartPTS || pts >= keyFrameEndPTS)
						{
							// The breaking key frame is queued rather than written, so it will
							// start the next chunk.
							chunkBreakTimecode = timecode;
							chunkBreakPending = true;
							result.shouldQueue = true;
						}
					}					
				}
			}
			else if (type == 8)
			{
				// Audio duration is measured from one frame's end to the next frame's end. The
				// first frame after a reset counts as 0, and a backward step counts as 47.
				audioFrameCount++;
				
				long thisAudioDuration = 0;

				if (lastAudioEndTime >= 0)
					thisAudioDuration = timecodeFinish - lastAudioEndTime;
			
				if (thisAudioDuration < 0)
				{
					thisAudioDuration = 47;
				}
				
				audioDurationSum += thisAudioDuration;

				if (this.chunkAudioCodecInfo == null)
					this.chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
					
				lastAudioEndTime = timecodeFinish;
			}
			
			// if we have 100 audio frames and more than the threshold break the chunk - frame aligned
			if ((audioFrameCount >= 100 && audioDurationSum >= chunkDurationTarget) || (chunkBreakPending && (pendingHolderCount > maxSaveHolderSize || videoIsKey || lastAudioEndTime >= chunkBreakTimecode)))
			{
				// Flushes when 100 audio frames with no video between them reach the target
				// duration. It also flushes when a pending break is due: too many holders are
				// pending, a key frame arrives, or audio has caught up to chunkBreakTimecode. An
				// audio holder that triggers the flush is queued for the next chunk.
				result.shouldFlush = true;
				breakChunk = true;
				// if this packet is marked as break point indicator accumulate the packet in pending holders
				if (type == 8)
				{
					result.shouldQueue = true;
				}
			}			
		}
		else if (videoCodecId != -1)
		{
			// Video-only mode uses the same key-frame rules, but a break flushes at once because
			// no audio needs to catch up. Non-key frames are written to the current chunk.
			if (holder.isKey())
			{
				boolean codecChanged = false;
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (codecInfo != null)
				{ 
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfo))
						codecChanged = true;
					
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = codecInfo;
				}
				
				if (forceBreak)
				{
					forceBreak = false;
					codecChanged = true;
				}
				
				videoFrameCount++;
				
				if (keyFrameStartPTS < 0)
				{
					keyFrameStartPTS = pts;
					keyFrameEndPTS = ((pts/chunkDurationTarget)+1) * chunkDurationTarget;
				}

				if (codecChanged || videoFrameCount > maxChunkKeyCount || (pts < chunkStartPTS || pts >= keyFrameEndPTS))
				{
	    			chunkBreakTimecode = timecode;
	    			chunkBreakPending = true;
	    			result.shouldFlush = true;
	    			result.shouldQueue = true;
		    		breakChunk = true;
	    		}
			}
		}
		else
		{	
    		// Without a video codec id, breaks are time based. With chunkStartTimecode 20000 and a
    		// target of 10000, a holder ending at 30000 is written and then ends the chunk; a
    		// holder ending before 20000 also breaks it.
    		boolean breakChunkNow = false;

    		if (forceBreak)
    		{
    			breakChunkNow = true;
    			forceBreak = false;
    		}
    		
    		if (breakChunkNow || pendingHolderCount > maxSaveHolderSize || timecodeFinish < chunkStartTimecode || (timecodeFinish - chunkStartTimecode) >= chunkDurationTarget)
    		{
    			result.shouldFlush = true;
	    		breakChunk = true;
    		}
    	}

		// not queued: write the packet to the current chunk, starting the chunk if needed
		if (!result.shouldQueue)
		{
			// A chunk is started by the first holder written to it, at chunkStartTimecode;
			// chunkIndex runs 1, 2, 3 across chunks.
			if (!chunkStarted)
			{
				startChunk(chunkStartTimecode);
				chunkStarted = true;
			}
			
			// write the metadata packet
			if (!metaDataSent)
			{
				// Metadata is written once per chunk. It comes from the first written holder that
				// carries it, stamped with that holder's timecode.
				AMFPacket metaDataPacket = holder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataSent = true;
				}
			}
			
			
			// Codec info goes to the writer once per chunk, before the first packet. Video info
			// exists here only if a key frame supplied it.
			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

			if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
    			chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
    			audioCodecInfoSent = true;
			}
				
			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
	    		chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}
				
			// The writer decides per type whether packets are kept; any other type defaults to
			// kept.
			boolean addPacketToChunk = true;
			switch(holder.getType())
			{
				case 8:
					addPacketToChunk = chunkWriter.isPacketizeAudio();
					break;
				case 9:
					addPacketToChunk = chunkWriter.isPacketizeVideo();
					break;
				case 18:
					addPacketToChunk = chunkWriter.isPacketizeData();
					break;
			}
			if (addPacketToChunk)
				addHolderToChunk(holder);
		}

		// breakChunk only requests the end. If no chunk was started, nothing is ended, but
		// per-chunk state is still reset on the next call.
		if (breakChunk)
		{
			if (chunkStarted)
			{
				chunkEndRequested = true;
				chunkStarted = false;
			}
			chunkBreakRequested = true;
			result.shouldFlush = true;
		}

		return result;
	}
    
	/**
	 * Opens chunk number chunkIndex, then increments it, with the fixed codec ids. Also clears the
	 * per-chunk packet counts that addHolderToChunk relies on.
	 */
	private final void startChunk(long timecode)
	{
		chunkWriter.startChunk(chunkIndex++, videoCodecId, audioCodecId, timecode);

		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}

	/**
	 * Closes the current chunk at the given timecode and clears the per-chunk packet counts.
	 */
	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);

		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}

	/**
	 * Writes a holder. Before the chunk's first H.264 video or first AAC audio holder, it first
	 * inserts a synthesized sequence-header packet, so each chunk carries its own decoder config.
	 * Counts advance even when no writer is set.
	 */
	private final void addHolderToChunk(SanJosePacketHolder holder)
	{
		int type = holder.getType();

		if (chunkWriter != null)
		{
			long timecode = holder.getTimecode();
			if (type == 9 && chunkVideoCount == 0 && holder.getCodec() == 7)
			{
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (codecInfo != null)
				{
					byte[] codecConfig = codecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// Byte 0 is 23, which is (1<<4)|7. Bytes 2 to 4 stay zero as the
						// composition time, and the stored AVC config follows from byte 5.
						byte[] h264ConfigData = new byte[5+codecConfig.length];
						
						h264ConfigData[0] = 23;	// key frame, AVC
						h264ConfigData[1] = 0;	// sequence header
						System.arraycopy(codecConfig, 0, h264ConfigData, 5, codecConfig.length);
					
						AMFPacket codecConfigPkt = new AMFPacket(9, 0, h264ConfigData.length);
						codecConfigPkt.setAbsTimecode(timecode);
						codecConfigPkt.addData(h264ConfigData, 0, h264ConfigData.length);
						SanJosePacketHolder codecConfigHolder = new SanJosePacketHolder(codecConfigPkt, 9, 7, false, timecode);
						chunkWriter.addToChunk(codecConfigHolder);
					}
				}
			}
			
			if (type == 8 && chunkAudioCount == 0 && holder.getCodec() == 10)
			{
				MediaCodecInfoAudio codecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				if (codecInfo != null)
				{
					byte[] codecConfig = codecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// The header byte evaluates to 0xAF, and the stored AAC config follows
						// from byte 2.
						byte[] aacConfigData = new byte[2+codecConfig.length];
						
						aacConfigData[0] = (byte)(10<<4 | (3<<2) | 1<<1 | 1);	// AAC, 44kHz, 16-bit, stereo
						aacConfigData[1] = 0;	// sequence header
						System.arraycopy(codecConfig, 0, aacConfigData, 2, codecConfig.length);
						
						AMFPacket codecConfigPkt = new AMFPacket(8, 0, aacConfigData.length);
						codecConfigPkt.setAbsTimecode(timecode);
						codecConfigPkt.addData(aacConfigData, 0, aacConfigData.length);
						SanJosePacketHolder codecConfigHolder = new SanJosePacketHolder(codecConfigPkt, 8, 10, false, timecode);
						chunkWriter.addToChunk(codecConfigHolder);
					}
				}
			}
			
			chunkWriter.addToChunk(holder);
		}
		
		if (type == 9)
			chunkVideoCount++;
		else if (type == 8)
			chunkAudioCount++;
		else
			chunkDataCount++;
	}
    
	// Properties
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}


	/**
	 * Milliseconds of timecode to wait for both codec ids before initializing with whatever is
	 * known.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}


	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}


	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		// Read whenever a break is checked; keyFrameEndPTS keeps the old grid until per-chunk
		// state resets.
		this.chunkDurationTarget = chunkDurationTarget;
	}


	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}


	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}
	
	/**
	 * Must be set before holders are written, because starting and ending chunks and sending codec
	 * info or metadata call it directly.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}	

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		// Compared against pending-list sizes, so it bounds both the codec wait and a pending
		// break.
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Zero or less routes later packets straight to handlePacketSorted.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * When off, video key frames are compared to chunk boundaries by their timecode alone, without
	 * the composition offset.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

}
