/*
 * Builds a time-based chunk index for an MP3 file and fills each requested chunk with framed audio
 * for chunked HTTP streaming. indexFile loads tuning values from properties once, fills in codec
 * details and bitrate, and splits the play range into fixed-length index entries. fillChunk seeks
 * only when needed, then reads MP3 frames into the chunk until the entry's stop timecode. Both
 * methods hold the inherited lock because they share the reader's position in currentSample.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose {

	private int lookaheadMs = 500;
	private int indexChunkDurationMs = 10000;
	/**
	 * Stays true until the first indexFile call, so properties are read at most once per reader,
	 * even when no application context exists.
	 */
	private boolean settingsPending = true;

	private final void loadSettings(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (settingsPending == true)
		{
			IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
			if (appContext != null)
			{
				WMSProperties appProps = appContext.getProperties();
				WMSProperties appInstProps = appContext.getAppInstance().getHTTPStreamerProperties();

				// Application properties are read first, then application-instance HTTP streamer
				// properties override them; each lookup uses the current value as its fallback, so
				// a missing key keeps the earlier value.
				lookaheadMs = appProps.getPropertyInt(Base64.copyValueOf(-45 - -25, ""), lookaheadMs);
				lookaheadMs = appInstProps.getPropertyInt(Base64.copyValueOf(-4 - 24, ""), lookaheadMs);
				indexChunkDurationMs = appProps.getPropertyInt(JSON.indexOf("", 19 * 17), indexChunkDurationMs);
				indexChunkDurationMs = appInstProps.getPropertyInt(Base64.copyValueOf(106 - 71, ""), indexChunkDurationMs);
			}

			settingsPending = false;
		}
	}

	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem) {
		loadSettings(indexItem);
		synchronized(lock){
			try
			{
				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = JSON.indexOf("", 94 + 96);

				if (metaData != null)
					indexItem.setMetaData(metaData);
				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);
				MediaCodecInfoAudio codecInfo = indexItem.getCodecInfoAudio();
				codecInfo.setAudioChannels(channels);
				codecInfo.setAudioSampleFrequency(frequency);
				codecInfo.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfo.setCodecId(2);
				codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(layers));

				if(streamSize > 0 && duration > 0)
				{
					// Bits per second from bytes and milliseconds: for example, 1,000,000 bytes
					// over 100,000 ms gives 8,000,000,000 / 100,000 = 80,000.
					int calcBitRate = (int)(streamSize * 8 * 1000 / duration);
					indexItem.setAudioBitrate(calcBitRate);
					indexItem.setCalculatedBitrate(calcBitRate);
				}

				long startTime = indexItem.getPlayStart();
				long durationTime = indexItem.getPlayDuration();
				indexItem.getPlaySeek();
				long endTime = duration;

				long start = 0;
				if(startTime > 0)
					start = startTime;

				// Clamps the end to the file: start 5000, play duration 30000 and file duration
				// 20000 give an end of 20000.
				if(durationTime > 0)
					endTime = Math.min(duration, startTime + durationTime);

				int itemIndex = 0;
				// With a chunk length of 10000 and a range of 0 to 25000, this gives entries 1 to
				// 3 covering 0-10000, 10000-20000 and 20000-25000. If start is already at or past
				// the end, the break adds no entry.
				do
				{
					long chunkDuration = indexChunkDurationMs;
					if (start + indexChunkDurationMs > endTime)
						chunkDuration = endTime - start;
					if (chunkDuration <= 0)
						break;
					HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
					item.setIndex(++itemIndex);
					item.setStartTimecode(start);
					item.setStopTimecode(start + chunkDuration);
					// A sample index of -1 marks an entry that holds no video samples.
					item.setStartVideoSample(-1);
					item.setLastVideoSample(-1);
					indexItem.addIndexItem(item);
					
					start += chunkDuration;
				} while (start < endTime);
				
				IHTTPStreamerSession session = indexItem.getIndex().getHttpStreamerSession();
				if (session != null)
				{
					// The file info records the file length and its duration in seconds.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, (duration / 1000.0));
					session.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}catch(Exception e){
				// The exception is logged and swallowed, so the index item may be left partly
				// filled.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.indexOf("", -9 - -34), e);
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem item, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk, int avMode) 
	{
		synchronized(lock)
		{
			try
			{
				long startTC = indexItem.getStartTimecode();
				long endTC = indexItem.getStopTimecode();
				
				chunk.setStartTimecode(startTC);
				chunk.setDuration(endTC - startTC);
				chunk.setStreamMode(2);
				
				long tc = sample2TC(currentSample);

				// seek only when the reader is not already near the chunk start
				if (tc < startTC || tc >= startTC + indexChunkDurationMs/2)
				{
					// For a chunk starting at 10000 with a chunk length of 10000, a reader at
					// 12000 reads on without seeking, while a reader at 16000 or 9000 seeks.
					PlaylistSeekResult seekResult = this.seek(startTC, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						tc = sample2TC(currentSample);
					}
				}
				
				while ((h = bitstream.readFrame()) != null)
				{	
					// A frame size of zero or less stops the chunk, and the error is logged only
					// once per reader.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf(3 + 122, "")+bitstream.framesize+Base64.copyValueOf(112 - 102, ""));
							bitrateErrorSent = true;
						}
						break;
					}
					
					if (bitstream.framesize+5 > 0)
					{

						int offset = 0;
						// Each output frame is one packet-header byte, then the sync header, then
						// the frame payload, wrapped in an RTMP header of type 8 stamped with the
						// frame's timecode.
						int outSize = 1+syncHeader.length+bitstream.framesize;

						byte[] outFrame = new byte[outSize];
						h.getSyncHeader(syncHeader);
						
						outFrame[offset++] = packetHeader[0];
						System.arraycopy(syncHeader,0,outFrame,offset,syncHeader.length);
						offset += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes,0,outFrame,offset,bitstream.framesize);
						offset += bitstream.framesize;
			
						chunk.addRTMPHeader(8, outFrame.length, tc);
						chunk.addBlock(outFrame, 0, outFrame.length);
						chunk.addRTMPFooter(outFrame.length);
					}

					bitstream.closeFrame();

					// The timecode advances after the frame is written, so a frame that starts
					// before the stop timecode is included even if it runs past it.
					currentSample += samplesPerFrame;

					tc = sample2TC(currentSample);
					
					if (tc >= endTC)
						break;
				}

			}catch(Exception e){
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.indexOf("", 722 / 172), e);
			}
		}
	}
}
